// Stand-in for Minecraft's Zombie (net.minecraft.world.entity.monster): a vanilla monster that targets the nearest player and hits it in reach.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Zombie extends PathfinderMob {
  public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }

  /** Vanilla's nearest-attackable-target goal: the nearest player within 16 blocks who can be hurt. */
  @Override public void baseTick() {
    if (!level().isClientSide() && (getTarget() == null || !getTarget().isAlive())) {
      net.minecraft.world.entity.player.Player nearest = null;
      for (net.minecraft.world.entity.player.Player p : level().players()) {
        if (p.isAlive() && !p.isCreative() && !p.isSpectator() && distanceToSqr(p.getX(), p.getY(), p.getZ()) < 256
            && (nearest == null || distanceToSqr(p.getX(), p.getY(), p.getZ()) < distanceToSqr(nearest.getX(), nearest.getY(), nearest.getZ()))) nearest = p;
      }
      setTarget(nearest);
    }
    super.baseTick();
  }
}
