// Stand-in for Minecraft's NoiseColumn (net.minecraft.world.level): a generated column of block states.
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;

public final class NoiseColumn {
  private final int minY;
  private final BlockState[] column;

  public NoiseColumn(int minY, BlockState[] column) { this.minY = minY; this.column = column; }
  public BlockState getBlock(int y) { int i = y - minY; return column[i]; }
}
