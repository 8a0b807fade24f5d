// Stand-in for Minecraft's EntityDimensions (net.minecraft.world.entity): width/height -> bounding box.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityDimensions {
  public final float width, height;
  public final float f_20377_, f_20378_;
  public final boolean fixed;

  public EntityDimensions(float width, float height, boolean fixed) {
    this.width = width; this.height = height; this.fixed = fixed;
    this.f_20377_ = width; this.f_20378_ = height;
  }
  public static EntityDimensions scalable(float w, float h) { return new EntityDimensions(w, h, false); }
  public static EntityDimensions fixed(float w, float h) { return new EntityDimensions(w, h, true); }
  public AABB makeBoundingBox(double x, double y, double z) {
    float r = width / 2.0F;
    return new AABB(x - r, y, z - r, x + r, y + height, z + r);
  }
  public AABB m_20393_(Vec3 v) { return makeBoundingBox(v.x, v.y, v.z); }
  public AABB makeBoundingBox(Vec3 v) { return makeBoundingBox(v.x, v.y, v.z); }
}
