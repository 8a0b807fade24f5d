// Stand-in for Minecraft's ChunkSource (net.minecraft.world.level.chunk): every chunk counts as loaded; chunks are views kept per position.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ChunkSource {
  protected final Level level;
  private final Map<Long, LevelChunk> chunks = new HashMap<>();
  private final LevelLightEngine lightEngine;

  public ChunkSource(Level level) { this(level, new LevelLightEngine()); }
  protected ChunkSource(Level level, LevelLightEngine light) { this.level = level; this.lightEngine = light; }

  /**
   * Never returns null, where Minecraft gives null for an unloaded chunk.
   */
  public LevelChunk getChunkNow(int x, int z) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(level, new ChunkPos(x, z))); }
  public boolean hasChunk(int x, int z) { return true; }
  public LevelLightEngine getLightEngine() { return lightEngine; }
}
