// Stand-in for Minecraft's ProjectileUtil (net.minecraft.world.entity.projectile): finds the entity a segment hits first.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
  private ProjectileUtil() { }

  /** Nearest entity (within maxDistSqr of from) whose inflated box the segment from..to crosses. */
  public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistSqr) {
    double best = maxDistSqr;
    Entity hit = null;
    Vec3 at = null;
    for (Entity e : shooter.level().getEntities(shooter, area, filter)) {
      AABB box = e.getBoundingBox().inflate(e.getPickRadius());
      var clip = box.clip(from, to);
      if (box.contains(from)) {
        if (best >= 0) { hit = e; at = clip.orElse(from); best = 0; }
      } else if (clip.isPresent()) {
        double d = from.distanceToSqr(clip.get());
        if (d < best || best == 0 && hit == null) { hit = e; at = clip.get(); best = d; }
      }
    }
    return hit == null ? null : new EntityHitResult(hit, at);
  }
}
