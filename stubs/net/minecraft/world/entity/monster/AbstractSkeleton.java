// Stand-in for Minecraft's AbstractSkeleton (net.minecraft.world.entity.monster): a vanilla monster (identity only).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends PathfinderMob {
  protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) { super(type, level); }
}
