// Stand-in for Minecraft's ThreadedLevelLightEngine (net.minecraft.server.level): the server's light engine (no light is computed).
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
  public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lit) { return CompletableFuture.completedFuture(chunk); }
}
