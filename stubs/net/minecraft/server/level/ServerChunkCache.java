// Stand-in for Minecraft's ServerChunkCache (net.minecraft.server.level): the server level's chunk source with its chunk map and light engine.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
  public final ChunkMap chunkMap;

  public ServerChunkCache(ServerLevel level) {
    super(level, new ThreadedLevelLightEngine());
    this.chunkMap = new ChunkMap(level);
  }
  @Override public ThreadedLevelLightEngine getLightEngine() { return (ThreadedLevelLightEngine) super.getLightEngine(); }
}
