// Stand-in for Minecraft's BlockPos (net.minecraft.core): integer block coordinates, long packing, mutable variant.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
  public static final BlockPos ZERO = new BlockPos(0, 0, 0);
  private static final int XZ_BITS = 26, Y_BITS = 12, X_OFFSET = 38, Z_OFFSET = 12;
  private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;

  public BlockPos(int x, int y, int z) { super(x, y, z); }
  public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

  public static BlockPos containing(double x, double y, double z) { return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
  public static BlockPos containing(Position p) { return containing(p.x(), p.y(), p.z()); }
  public static BlockPos m_274561_(double x, double y, double z) { return containing(x, y, z); }
  public static BlockPos m_274446_(Position p) { return containing(p); }

  public static long asLong(int x, int y, int z) {
    return ((x & XZ_MASK) << X_OFFSET) | (y & Y_MASK) | ((z & XZ_MASK) << Z_OFFSET);
  }
  public static int getX(long l) { return (int) (l << (64 - X_OFFSET - XZ_BITS) >> (64 - XZ_BITS)); }
  public static int getY(long l) { return (int) (l << (64 - Y_BITS) >> (64 - Y_BITS)); }
  public static int getZ(long l) { return (int) (l << (64 - Z_OFFSET - XZ_BITS) >> (64 - XZ_BITS)); }
  public static BlockPos of(long l) { return new BlockPos(getX(l), getY(l), getZ(l)); }
  public long asLong() { return asLong(getX(), getY(), getZ()); }

  public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
    return betweenClosed(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
        Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
  }
  public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
    List<BlockPos> out = new ArrayList<>();
    // This stub builds a fresh BlockPos per position, with x fastest, then z, then y. Minecraft's
    // version hands back one reused mutable position at each step and advances y before z, so
    // callers that keep the yielded positions or depend on the order behave differently.
    for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) out.add(new BlockPos(x, y, z));
    return out;
  }

  @Override public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
  public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }
  public BlockPos subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }
  public BlockPos above() { return relative(Direction.UP); }
  public BlockPos above(int n) { return relative(Direction.UP, n); }
  public BlockPos below() { return relative(Direction.DOWN); }
  public BlockPos below(int n) { return relative(Direction.DOWN, n); }
  public BlockPos north() { return relative(Direction.NORTH); }
  public BlockPos south() { return relative(Direction.SOUTH); }
  public BlockPos east() { return relative(Direction.EAST); }
  public BlockPos west() { return relative(Direction.WEST); }
  public BlockPos relative(Direction d) { return offset(d.getStepX(), d.getStepY(), d.getStepZ()); }
  public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
  public BlockPos immutable() { return this; }
  public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }
  public Vec3 getCenter() { return Vec3.atCenterOf(this); }

  public BlockPos m_7494_() { return above(); }
  public BlockPos m_7495_() { return below(); }
  public BlockPos m_121945_(Direction d) { return relative(d); }
  public BlockPos m_7949_() { return immutable(); }
  public MutableBlockPos m_122032_() { return mutable(); }

  public static class MutableBlockPos extends BlockPos {
    public MutableBlockPos() { this(0, 0, 0); }
    public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
    public MutableBlockPos(double x, double y, double z) { this(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }

    public MutableBlockPos set(int x, int y, int z) { setX(x); setY(y); setZ(z); return this; }
    public MutableBlockPos set(double x, double y, double z) { return set(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
    public MutableBlockPos set(Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }
    public MutableBlockPos setWithOffset(Vec3i v, Direction d) { return set(v.getX() + d.getStepX(), v.getY() + d.getStepY(), v.getZ() + d.getStepZ()); }
    public MutableBlockPos setWithOffset(Vec3i v, int dx, int dy, int dz) { return set(v.getX() + dx, v.getY() + dy, v.getZ() + dz); }
    public MutableBlockPos move(Direction d) { return move(d, 1); }
    public MutableBlockPos move(Direction d, int n) { return set(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n); }
    public MutableBlockPos move(int dx, int dy, int dz) { return set(getX() + dx, getY() + dy, getZ() + dz); }
    public MutableBlockPos move(Vec3i v) { return move(v.getX(), v.getY(), v.getZ()); }
    @Override public MutableBlockPos setX(int v) { super.setX(v); return this; }
    @Override public MutableBlockPos setY(int v) { super.setY(v); return this; }
    @Override public MutableBlockPos setZ(int v) { super.setZ(v); return this; }
    @Override public BlockPos immutable() { return new BlockPos(this); }

    public MutableBlockPos m_122178_(int x, int y, int z) { return set(x, y, z); }
    public MutableBlockPos m_122173_(Direction d) { return move(d); }
    public MutableBlockPos m_122184_(int dx, int dy, int dz) { return move(dx, dy, dz); }
  }
}
