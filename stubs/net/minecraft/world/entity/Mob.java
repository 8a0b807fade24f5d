// Stand-in for Minecraft's Mob (net.minecraft.world.entity): a living entity with an attack target.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
  private LivingEntity target;
  private boolean noAi, persistenceRequired;

  protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

  public LivingEntity getTarget() { return target; }
  public LivingEntity m_5448_() { return getTarget(); }
  public void setTarget(LivingEntity t) { target = t; }
  public void m_6710_(LivingEntity t) { setTarget(t); }
  public void setNoAi(boolean b) { noAi = b; }
  public boolean isNoAi() { return noAi; }
  public void setPersistenceRequired() { persistenceRequired = true; }
  private final net.minecraft.world.entity.ai.navigation.PathNavigation navigation = new net.minecraft.world.entity.ai.navigation.PathNavigation(this);
  public net.minecraft.world.entity.ai.navigation.PathNavigation getNavigation() { return navigation; }

  private int attackCooldown;
  /** Vanilla's melee attack goal, without pathing: a live target in reach is faced and hit once every 20 ticks. */
  @Override public void baseTick() {
    super.baseTick();
    if (noAi || level().isClientSide() || target == null || !target.isAlive() || isDeadOrDying()) return;
    if (attackCooldown > 0) { attackCooldown--; return; }
    double reach = getBbWidth() * 2.0F * getBbWidth() * 2.0F + target.getBbWidth();
    if (distanceToSqr(target.getX(), target.getY(), target.getZ()) > reach) return;
    net.minecraft.world.phys.Vec3 to = target.getEyePosition().subtract(getEyePosition());
    setYRot((float) (Math.atan2(-to.x, to.z) * 180.0 / Math.PI));
    setXRot((float) (-Math.atan2(to.y, to.horizontalDistance()) * 180.0 / Math.PI));
    setYHeadRot(getYRot());
    attackCooldown = 20;
    doHurtTarget(target);
  }

  /** Melee hit on the target (mixin target "doHurtTarget"). */
  @Override public boolean doHurtTarget(Entity target) { return super.doHurtTarget(target); }
}
