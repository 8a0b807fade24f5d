// Stand-in for Minecraft's EnderMan (net.minecraft.world.entity.monster): a vanilla monster (identity only).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class EnderMan extends PathfinderMob {
  public EnderMan(EntityType<? extends EnderMan> type, Level level) { super(type, level); }
}
