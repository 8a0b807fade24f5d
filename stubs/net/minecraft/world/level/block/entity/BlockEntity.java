// Stand-in for Minecraft's BlockEntity (net.minecraft.world.level.block.entity): data attached to a block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
  protected final BlockPos worldPosition;
  private BlockState blockState;
  private boolean remove;

  protected BlockEntity(BlockPos pos, BlockState state) { this.worldPosition = pos.immutable(); this.blockState = state; }
  public BlockPos getBlockPos() { return worldPosition; }
  public BlockState getBlockState() { return blockState; }
  public boolean isRemoved() { return remove; }
  public void setRemoved() { remove = true; }
  public void clearRemoved() { remove = false; }
  /**
   * Does nothing here; Minecraft marks the chunk as unsaved.
   */
  public void setChanged() { }
  protected void saveAdditional(CompoundTag tag) { }
  public void load(CompoundTag tag) { }
  /**
   * Omits the id tag that Minecraft writes beside x, y and z.
   */
  public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
    CompoundTag t = new CompoundTag();
    saveAdditional(t);
    t.putInt("x", worldPosition.getX()); t.putInt("y", worldPosition.getY()); t.putInt("z", worldPosition.getZ());
    return t;
  }
  /** 1.21 name of load (B files). */
  public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) { load(tag); }
}
