// Stand-in for Minecraft's Heightmap (net.minecraft.world.level.levelgen): height map kinds; heights are read from the level directly.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
  public enum Types { WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }

  /** Heights are not cached in the stand-in, so there is nothing to prime. */
  public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) { }
}
