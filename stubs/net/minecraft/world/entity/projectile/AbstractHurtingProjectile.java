// Stand-in for Minecraft's AbstractHurtingProjectile (net.minecraft.world.entity.projectile): a fireball-like projectile that accelerates.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractHurtingProjectile extends Projectile {
  /** Acceleration per tick along the motion (1.21 field name, used by the mod). */
  public double accelerationPower = 0.1;

  protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) { super(type, level); }

  @Override public void m_8119_() {
    super.m_8119_();
    if (level().isClientSide()) return;
    var v = getDeltaMovement();
    setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
    if (v.lengthSqr() > 0) setDeltaMovement(v.add(v.normalize().scale(accelerationPower)).scale(0.95));
  }
}
