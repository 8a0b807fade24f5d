// Stand-in for Minecraft's Vec3 (net.minecraft.world.phys): immutable 3D vector math.
package net.minecraft.world.phys;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import org.joml.Vector3f;

public class Vec3 implements Position {
  public static final Vec3 ZERO = new Vec3(0, 0, 0);
  public static final Vec3 f_82478_ = ZERO;

  public final double x, y, z;
  public final double f_82479_, f_82480_, f_82481_;

  public Vec3(double x, double y, double z) {
    this.x = x; this.y = y; this.z = z;
    this.f_82479_ = x; this.f_82480_ = y; this.f_82481_ = z;
  }

  public Vec3(Vector3f v) { this(v.x(), v.y(), v.z()); }

  public static Vec3 atCenterOf(Vec3i p) { return new Vec3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5); }
  public static Vec3 m_82512_(Vec3i p) { return atCenterOf(p); }

  /**
   * Exact Math.cos and Math.sin are used here, while vanilla uses Mth's table-based sine, so low
   * digits can differ.
   */
  public static Vec3 directionFromRotation(float xRot, float yRot) {
    float f = (float) Math.cos(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
    float f1 = (float) Math.sin(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
    float f2 = (float) -Math.cos(-xRot * ((float) Math.PI / 180F));
    float f3 = (float) Math.sin(-xRot * ((float) Math.PI / 180F));
    return new Vec3(f1 * f2, f3, f * f2);
  }

  @Override public double x() { return x; }
  @Override public double y() { return y; }
  @Override public double z() { return z; }

  public Vec3 add(Vec3 o) { return new Vec3(x + o.x, y + o.y, z + o.z); }
  public Vec3 m_82549_(Vec3 o) { return add(o); }
  public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
  public Vec3 m_82520_(double dx, double dy, double dz) { return add(dx, dy, dz); }
  public Vec3 subtract(Vec3 o) { return new Vec3(x - o.x, y - o.y, z - o.z); }
  public Vec3 m_82546_(Vec3 o) { return subtract(o); }
  public Vec3 subtract(double dx, double dy, double dz) { return new Vec3(x - dx, y - dy, z - dz); }
  public Vec3 scale(double f) { return new Vec3(x * f, y * f, z * f); }
  public Vec3 m_82490_(double f) { return scale(f); }
  public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
  public Vec3 multiply(Vec3 o) { return multiply(o.x, o.y, o.z); }
  public Vec3 reverse() { return scale(-1); }
  public Vec3 normalize() {
    double d = Math.sqrt(x * x + y * y + z * z);
    return d < 1.0E-4 ? ZERO : new Vec3(x / d, y / d, z / d);
  }
  public Vec3 m_82541_() { return normalize(); }
  public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
  public double m_82526_(Vec3 o) { return dot(o); }
  public Vec3 cross(Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
  public Vec3 m_82537_(Vec3 o) { return cross(o); }
  public double length() { return Math.sqrt(lengthSqr()); }
  public double m_82553_() { return length(); }
  public double lengthSqr() { return x * x + y * y + z * z; }
  public double m_82556_() { return lengthSqr(); }
  public double horizontalDistance() { return Math.sqrt(x * x + z * z); }
  public double horizontalDistanceSqr() { return x * x + z * z; }
  public double m_165925_() { return horizontalDistanceSqr(); }
  public double distanceTo(Vec3 o) { return Math.sqrt(distanceToSqr(o)); }
  public double m_82554_(Vec3 o) { return distanceTo(o); }
  public double distanceToSqr(Vec3 o) { double a = o.x - x, b = o.y - y, c = o.z - z; return a * a + b * b + c * c; }
  public double m_82557_(Vec3 o) { return distanceToSqr(o); }
  public double distanceToSqr(double ox, double oy, double oz) { return distanceToSqr(new Vec3(ox, oy, oz)); }
  public Vec3 lerp(Vec3 to, double t) { return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t); }
  public Vec3 m_165921_(Vec3 to, double t) { return lerp(to, t); }
  /**
   * The same holds for all three rotations here: exact trigonometry is used where vanilla uses
   * Mth's table-based cos and sin.
   */
  public Vec3 xRot(float a) {
    double c = Math.cos(a), s = Math.sin(a);
    return new Vec3(x, y * c + z * s, z * c - y * s);
  }
  public Vec3 yRot(float a) {
    double c = Math.cos(a), s = Math.sin(a);
    return new Vec3(x * c + z * s, y, z * c - x * s);
  }
  public Vec3 zRot(float a) {
    double c = Math.cos(a), s = Math.sin(a);
    return new Vec3(x * c + y * s, y * c - x * s, z);
  }
  public Vector3f toVector3f() { return new Vector3f((float) x, (float) y, (float) z); }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Vec3 v)) return false;
    return Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
  }
  @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
  @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
