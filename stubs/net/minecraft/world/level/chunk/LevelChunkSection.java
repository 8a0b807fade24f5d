// Stand-in for Minecraft's LevelChunkSection (net.minecraft.world.level.chunk): a 16^3 view onto the level's block map.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
  private final Level level;
  private final int baseX, baseY, baseZ;

  public LevelChunkSection(Level level, int baseX, int baseY, int baseZ) { this.level = level; this.baseX = baseX; this.baseY = baseY; this.baseZ = baseZ; }

  public BlockState getBlockState(int x, int y, int z) { return level.getBlockState(new BlockPos(baseX + x, baseY + y, baseZ + z)); }
  public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }
  /**
   * useLocks is ignored; Minecraft locks the container with it.
   */
  public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
    BlockPos p = new BlockPos(baseX + x, baseY + y, baseZ + z);
    BlockState was = level.getBlockState(p);
    level.setBlock(p, state, 0);
    return was;
  }
  /**
   * Scans 4096 positions, where Minecraft reads a kept count.
   */
  public boolean hasOnlyAir() {
    for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) if (!getBlockState(x, y, z).isAir()) return false;
    return true;
  }
}
