// Stand-in for Minecraft's Explosion (net.minecraft.world.level): centre, radius, hurt entities, optionally removes blocks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Explosion {
  public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY }

  private final Level level;
  private final Entity source;
  private final double x, y, z;
  private final float radius;
  private final BlockInteraction blockInteraction;
  private final DamageSource damageSource;
  private final List<BlockPos> toBlow = new ArrayList<>();

  public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
    this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius;
    this.blockInteraction = interaction;
    this.damageSource = level.damageSources().explosion(source, source);
  }

  public Vec3 getPosition() { return new Vec3(x, y, z); }
  public float radius() { return radius; }
  public boolean interactsWithBlocks() { return blockInteraction != BlockInteraction.KEEP; }
  public List<BlockPos> getToBlow() { return toBlow; }
  public List<BlockPos> m_46081_() { return getToBlow(); }

  /** Picks the blocks in the radius that can break; returns the entities in reach (2 x radius). */
  public List<Entity> explodeBlocksAndCollect() {
    if (interactsWithBlocks()) {
      int r = (int) Math.ceil(radius);
      for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
        if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
        BlockPos p = BlockPos.containing(x + dx, y + dy, z + dz);
        var st = level.getBlockState(p);
        // Every breakable non-air block inside the sphere is picked whatever its resistance,
        // unlike Minecraft, which casts rays that block resistance weakens.
        if (!st.isAir() && st.getDestroySpeed(level, p) >= 0) toBlow.add(p);
      }
    }
    double reach = radius * 2.0;
    return level.getEntities(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach), e -> true);
  }

  /** Removes the chosen blocks and hurts the entities with vanilla's distance falloff (no occlusion). */
  public void finalizeExplosion(List<Entity> entities) {
    double reach = radius * 2.0;
    for (Entity e : entities) {
      double d = Math.sqrt(e.distanceToSqr(x, y, z)) / reach;
      if (d > 1.0) continue;
      // Exposure counts as full here, while Minecraft scales impact by the share of rays reaching
      // the entity.
      double impact = 1.0 - d;
      e.hurt(damageSource, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
      Vec3 push = e.position().subtract(x, y, z).normalize().scale(impact);
      e.setDeltaMovement(e.getDeltaMovement().add(push));
    }
    for (BlockPos p : toBlow) level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
  }
}
