// Stand-in for Minecraft's Skeleton (net.minecraft.world.entity.monster): the plain skeleton; with a bow in hand it shoots its target.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Skeleton extends AbstractSkeleton {
  private int drawn;

  public Skeleton(EntityType<? extends Skeleton> type, Level level) { super(type, level); }

  /** Vanilla's bow attack, without pathing: a live target within 15 blocks is shot an arrow each 40 ticks the bow is drawn, aimed up for its drop. */
  @Override public void baseTick() {
    super.baseTick();
    LivingEntity target = getTarget();
    if (isNoAi() || level().isClientSide() || target == null || !target.isAlive() || isDeadOrDying()
        || !getMainHandItem().is(Items.BOW) || distanceToSqr(target.getX(), target.getY(), target.getZ()) > 225) {
      drawn = 0;
      return;
    }
    if (++drawn < 40) return;
    drawn = 0;
    Arrow arrow = new Arrow(level(), this, new ItemStack(Items.ARROW), getMainHandItem());
    double dx = target.getX() - getX(), dz = target.getZ() - getZ();
    double dy = target.getY() + target.getBbHeight() / 3 - arrow.getY();
    arrow.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.6f, 0f);
    level().addFreshEntity(arrow);
  }
}
