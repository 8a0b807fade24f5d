// Stand-in for Minecraft's ClipContext (net.minecraft.world.level): segment + which block shapes stop it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
  public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
  public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }

  private final Vec3 from, to;
  private final Block block;
  private final Fluid fluid;
  private final Entity entity;

  public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
    this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity;
  }
  public Vec3 getFrom() { return from; }
  public Vec3 getTo() { return to; }
  public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
    // Any mode but COLLIDER takes the outline shape here; Minecraft gives VISUAL the block's
    // visual shape.
    return block == Block.COLLIDER ? state.getCollisionShape(level, pos) : state.getShape(level, pos);
  }
}
