// Stand-in for Minecraft's BlockGetter (net.minecraft.world.level): block reads and block ray clips.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
  BlockState getBlockState(BlockPos pos);
  default BlockState m_8055_(BlockPos pos) { return getBlockState(pos); }

  /** Walks the blocks the segment crosses and returns the first face hit (vanilla clip, boxes only). */
  default BlockHitResult clip(ClipContext ctx) {
    Vec3 from = ctx.getFrom(), to = ctx.getTo();
    if (from.equals(to)) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
    int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
    double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
    int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
    double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
    double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (from.x - Math.floor(from.x)) : from.x - Math.floor(from.x));
    double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (from.y - Math.floor(from.y)) : from.y - Math.floor(from.y));
    double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (from.z - Math.floor(from.z)) : from.z - Math.floor(from.z));
    // Gives up after 4096 cells and returns a miss, whereas vanilla walks to the end of the
    // segment.
    for (int guard = 0; guard < 4096; guard++) {
      BlockPos pos = new BlockPos(x, y, z);
      // Only the block shape from the context is tested, so fluids are never hit whatever the
      // context's fluid mode, unlike vanilla.
      BlockHitResult hit = clipBlock(ctx, pos, from, to);
      if (hit != null) return hit;
      if (tx > 1 && ty > 1 && tz > 1) break;
      if (tx < ty && tx < tz) { x += sx; tx += tdx; }
      else if (ty < tz) { y += sy; ty += tdy; }
      else { z += sz; tz += tdz; }
    }
    Vec3 d = from.subtract(to);
    return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to.x, to.y, to.z));
  }
  default BlockHitResult m_45547_(ClipContext ctx) { return clip(ctx); }

  private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
    BlockState state = getBlockState(pos);
    VoxelShape shape = ctx.getBlockShape(state, this, pos);
    if (shape.isEmpty()) return null;
    BlockHitResult best = null;
    double bestD = Double.MAX_VALUE;
    for (AABB box : shape.toAabbs()) {
      AABB b = box.move(pos.getX(), pos.getY(), pos.getZ());
      // A start inside a box always reports UP here, whereas vanilla reports the face opposite the
      // direction of travel.
      if (b.contains(from)) return new BlockHitResult(from, Direction.UP, pos, true);
      var at = b.clip(from, to);
      if (at.isEmpty()) continue;
      double d = from.distanceToSqr(at.get());
      if (d < bestD) { bestD = d; best = new BlockHitResult(at.get(), faceOf(b, at.get()), pos, false); }
    }
    return best;
  }

  private static Direction faceOf(AABB b, Vec3 p) {
    double e = 1.0E-7;
    if (Math.abs(p.x - b.minX) < e) return Direction.WEST;
    if (Math.abs(p.x - b.maxX) < e) return Direction.EAST;
    if (Math.abs(p.y - b.minY) < e) return Direction.DOWN;
    if (Math.abs(p.y - b.maxY) < e) return Direction.UP;
    if (Math.abs(p.z - b.minZ) < e) return Direction.NORTH;
    return Direction.SOUTH;
  }
}
