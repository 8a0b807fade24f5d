// Stand-in for Minecraft's SectionPos (net.minecraft.core): 16x16x16 chunk-section coordinates and their long packing.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
  private SectionPos(int x, int y, int z) { super(x, y, z); }

  public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
  public static SectionPos of(BlockPos p) { return of(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4); }
  public static SectionPos of(ChunkPos c, int y) { return of(c.x, y, c.z); }
  public static SectionPos of(long l) { return of(x(l), y(l), z(l)); }

  public static long asLong(int x, int y, int z) {
    return ((long) (x & 0x3FFFFF) << 42) | (long) (y & 0xFFFFF) | ((long) (z & 0x3FFFFF) << 20);
  }
  public static long asLong(BlockPos p) { return asLong(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4); }
  public long asLong() { return asLong(getX(), getY(), getZ()); }

  public static int x(long l) { return (int) (l >> 42); }
  public static int y(long l) { return (int) (l << 44 >> 44); }
  public static int z(long l) { return (int) (l << 22 >> 42); }

  public BlockPos origin() { return new BlockPos(getX() << 4, getY() << 4, getZ() << 4); }
  public BlockPos center() { return origin().offset(8, 8, 8); }
}
