// Stand-in for Minecraft's Arrow (net.minecraft.world.entity.projectile): the plain arrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
  public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }
  public Arrow(Level level, double x, double y, double z) { super(EntityType.ARROW, x, y, z, level); }
  /** 1.21 form (shooter, pickup stack, weapon): shot from the shooter's eyes. */
  public Arrow(Level level, LivingEntity shooter, ItemStack pickup, ItemStack weapon) {
    super(EntityType.ARROW, shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ(), level);
    setOwner(shooter);
  }
}
