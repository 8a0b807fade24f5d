// Stand-in for Minecraft's Vec3i (net.minecraft.core): immutable integer vector.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
  public static final Vec3i ZERO = new Vec3i(0, 0, 0);
  private int x, y, z;

  public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

  public int getX() { return x; }
  public int getY() { return y; }
  public int getZ() { return z; }
  public int m_123341_() { return getX(); }
  public int m_123342_() { return getY(); }
  public int m_123343_() { return getZ(); }
  protected Vec3i setX(int v) { x = v; return this; }
  protected Vec3i setY(int v) { y = v; return this; }
  protected Vec3i setZ(int v) { z = v; return this; }

  public Vec3i offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz); }
  public double distSqr(Vec3i o) { double a = x - o.x, b = y - o.y, c = z - o.z; return a * a + b * b + c * c; }
  public double distToCenterSqr(double px, double py, double pz) {
    double a = x + 0.5 - px, b = y + 0.5 - py, c = z + 0.5 - pz;
    return a * a + b * b + c * c;
  }
  public double distToCenterSqr(Position p) { return distToCenterSqr(p.x(), p.y(), p.z()); }

  @Override public int compareTo(Vec3i o) {
    if (y != o.y) return y - o.y;
    if (z != o.z) return z - o.z;
    return x - o.x;
  }
  @Override public boolean equals(Object o) {
    return this == o || (o instanceof Vec3i v && v.x == x && v.y == y && v.z == z);
  }
  @Override public int hashCode() { return (y + z * 31) * 31 + x; }
  @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
