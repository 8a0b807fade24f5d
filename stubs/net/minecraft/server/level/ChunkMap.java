// Stand-in for Minecraft's ChunkMap (net.minecraft.server.level): which players see a chunk (every player in the level here).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
  private final ServerLevel level;

  ChunkMap(ServerLevel level) { this.level = level; }
  public List<ServerPlayer> getPlayers(ChunkPos pos, boolean edgeOnly) { return edgeOnly ? List.of() : new ArrayList<>(level.players()); }
}
