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
  public void setPersistenceRequired() { persistenceRequired = true; }
  private final net.minecraft.world.entity.ai.navigation.PathNavigation navigation = new net.minecraft.world.entity.ai.navigation.PathNavigation(this);
  public net.minecraft.world.entity.ai.navigation.PathNavigation getNavigation() { return navigation; }

  /** Melee hit on the target (mixin target "doHurtTarget"). */
  @Override public boolean doHurtTarget(Entity target) { return super.doHurtTarget(target); }
}
