// Stand-in for Minecraft's FishingHook (net.minecraft.world.entity.projectile): a vanilla projectile (identity only).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
  public FishingHook(EntityType<? extends FishingHook> type, Level level) { super(type, level); }
}
