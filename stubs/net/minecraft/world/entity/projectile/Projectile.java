// Stand-in for Minecraft's Projectile (net.minecraft.world.entity.projectile): an entity with an owner that is shot.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
  private UUID ownerUUID;
  private Entity cachedOwner;

  protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

  public void setOwner(Entity owner) {
    cachedOwner = owner;
    ownerUUID = owner == null ? null : owner.getUUID();
  }
  public Entity getOwner() { return cachedOwner; }

  /** Sets motion along (x, y, z) with the given speed (inaccuracy ignored) and faces that way. */
  public void shoot(double x, double y, double z, float speed, float inaccuracy) {
    Vec3 v = new Vec3(x, y, z).normalize().scale(speed);
    setDeltaMovement(v);
    double h = v.horizontalDistance();
    setYRot((float) (Math.atan2(v.x, v.z) * 180F / Math.PI));
    setXRot((float) (Math.atan2(v.y, h) * 180F / Math.PI));
    yRotO = f_19859_ = getYRot();
    xRotO = f_19860_ = getXRot();
  }
  public void m_6686_(double x, double y, double z, float speed, float inaccuracy) { shoot(x, y, z, speed, inaccuracy); }
}
