// Stand-in for Minecraft's WitherBoss (net.minecraft.world.entity.boss.wither): the wither (identity only).
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class WitherBoss extends PathfinderMob {
  public WitherBoss(EntityType<? extends WitherBoss> type, Level level) { super(type, level); }
}
