// Stand-in for Minecraft's ShulkerBullet (net.minecraft.world.entity.projectile): a vanilla projectile (identity only).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ShulkerBullet extends Projectile {
  public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) { super(type, level); }
}
