// Stand-in for Minecraft's AbstractArrow (net.minecraft.world.entity.projectile): flies with gravity, hurts the first entity it meets (after Forge's ProjectileImpactEvent).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public abstract class AbstractArrow extends Projectile {
  public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

  private double baseDamage = 2.0;
  public Pickup pickup = Pickup.DISALLOWED, f_36705_ = Pickup.DISALLOWED;
  protected boolean inGround;

  protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
  protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
    this(type, level);
    setPos(x, y, z);
  }

  private boolean crit;
  public void setCritArrow(boolean c) { crit = c; }
  public void setBaseDamage(double d) { baseDamage = d; }
  public void m_36781_(double d) { setBaseDamage(d); }
  public double getBaseDamage() { return baseDamage; }

  @Override
  public void m_8119_() {
    super.m_8119_();
    if (inGround || level().isClientSide()) return;
    Vec3 from = position(), motion = getDeltaMovement(), to = from.add(motion);
    BlockHitResult wall = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
    if (wall.getType() != HitResult.Type.MISS) to = wall.getLocation();
    Entity hit = null;
    Vec3 hitAt = null;
    AABB sweep = getBoundingBox().expandTowards(motion).inflate(1.0);
    for (Entity e : level().getEntities(this, sweep, e -> e instanceof LivingEntity && e.isAlive() && e != getOwner())) {
      var at = e.getBoundingBox().inflate(0.3).clip(from, to);
      if (at.isPresent() && (hitAt == null || from.distanceToSqr(at.get()) < from.distanceToSqr(hitAt))) { hitAt = at.get(); hit = e; }
    }
    // Forge's ProjectileImpactEvent first: cancelled, the arrow flies on as if it had missed.
    if (hit != null && !MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(this, new EntityHitResult(hit, hitAt)))) {
      // The crit flag adds nothing here; vanilla adds a random bonus to critical arrows.
      int damage = (int) Math.ceil(Math.max(motion.length() * baseDamage, 0.0));
      hit.hurt(damageSources().arrow(this, getOwner()), damage);
      discard();
      return;
    }
    if (isRemoved()) return;
    setPos(to.x, to.y, to.z);
    if (wall.getType() != HitResult.Type.MISS) { inGround = true; setDeltaMovement(Vec3.ZERO); return; }
    setDeltaMovement(motion.scale(0.99).add(0, -0.05, 0));
    // Counts ticks in flight; vanilla instead removes an arrow 1200 ticks after it lands, while
    // this one never despawns once in the ground.
    if (tickCount > 1200) discard();
  }
}
