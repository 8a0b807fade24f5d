// Stand-in for Minecraft's ChunkPos (net.minecraft.world.level): a 16x16 column position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
  public final int x, z;

  public ChunkPos(int x, int z) { this.x = x; this.z = z; }
  public ChunkPos(BlockPos p) { this(p.getX() >> 4, p.getZ() >> 4); }
  public ChunkPos(long packed) { this((int) packed, (int) (packed >> 32)); }
  public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
  public int getMinBlockX() { return x << 4; }
  public int getMinBlockZ() { return z << 4; }
  @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }
  /**
   * A simpler hash than vanilla's, so hash-based iteration order differs from the game's.
   */
  @Override public int hashCode() { return 31 * x + z; }
  @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
