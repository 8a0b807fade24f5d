// Stand-in for Minecraft's AABB (net.minecraft.world.phys): axis-aligned box math.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;

/**
 * No equals or hashCode is defined here, so two boxes with equal bounds compare unequal, unlike
 * vanilla AABB, which compares bounds.
 */
public class AABB {
  public final double minX, minY, minZ, maxX, maxY, maxZ;
  public final double f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_;

  public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
    minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
    maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    f_82288_ = minX; f_82289_ = minY; f_82290_ = minZ; f_82291_ = maxX; f_82292_ = maxY; f_82293_ = maxZ;
  }
  public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }
  public AABB(BlockPos p) { this(p.getX(), p.getY(), p.getZ(), p.getX() + 1, p.getY() + 1, p.getZ() + 1); }

  public static AABB ofSize(Vec3 c, double w, double h, double d) {
    return new AABB(c.x - w / 2, c.y - h / 2, c.z - d / 2, c.x + w / 2, c.y + h / 2, c.z + d / 2);
  }
  public static AABB m_165882_(Vec3 c, double w, double h, double d) { return ofSize(c, w, h, d); }

  public AABB inflate(double dx, double dy, double dz) { return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz); }
  public AABB m_82377_(double dx, double dy, double dz) { return inflate(dx, dy, dz); }
  public AABB inflate(double d) { return inflate(d, d, d); }
  public AABB m_82400_(double d) { return inflate(d); }
  public AABB move(double dx, double dy, double dz) { return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz); }
  public AABB move(Vec3 v) { return move(v.x, v.y, v.z); }
  public AABB expandTowards(double dx, double dy, double dz) {
    return new AABB(dx < 0 ? minX + dx : minX, dy < 0 ? minY + dy : minY, dz < 0 ? minZ + dz : minZ,
        dx > 0 ? maxX + dx : maxX, dy > 0 ? maxY + dy : maxY, dz > 0 ? maxZ + dz : maxZ);
  }
  public AABB expandTowards(Vec3 v) { return expandTowards(v.x, v.y, v.z); }
  public AABB minmax(AABB o) {
    return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
        Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
  }
  public AABB m_82367_(AABB o) { return minmax(o); }
  public AABB intersect(AABB o) {
    return new AABB(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ),
        Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ));
  }
  public boolean intersects(AABB o) {
    return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
  }
  public boolean m_82381_(AABB o) { return intersects(o); }
  public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) { return intersects(new AABB(x1, y1, z1, x2, y2, z2)); }
  public boolean contains(double x, double y, double z) { return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ; }
  public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }
  public boolean m_82390_(Vec3 v) { return contains(v); }
  public Vec3 getCenter() { return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }
  public Vec3 m_82399_() { return getCenter(); }

  /** Slab-method segment clip; returns the entry point. */
  public Optional<Vec3> clip(Vec3 from, Vec3 to) {
    // A start point inside the box gives that start point here, since t0 stays 0; vanilla clip
    // only reports a face crossed after the start and gives empty then.
    double t0 = 0, t1 = 1;
    double[] s = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
    double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
    for (int i = 0; i < 3; i++) {
      if (Math.abs(d[i]) < 1e-12) {
        if (s[i] < lo[i] || s[i] > hi[i]) return Optional.empty();
      } else {
        double a = (lo[i] - s[i]) / d[i], b = (hi[i] - s[i]) / d[i];
        if (a > b) { double t = a; a = b; b = t; }
        t0 = Math.max(t0, a); t1 = Math.min(t1, b);
        if (t0 > t1) return Optional.empty();
      }
    }
    return Optional.of(from.add(to.subtract(from).scale(t0)));
  }
  public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) { return clip(from, to); }

  @Override public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
