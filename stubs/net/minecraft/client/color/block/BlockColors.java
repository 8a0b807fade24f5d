// Stand-in for Minecraft's BlockColors (net.minecraft.client.color.block): no tints registered, so every colour is white.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
  public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tint) { return -1; }
  public int m_92577_(BlockState state, BlockAndTintGetter level, BlockPos pos, int tint) { return getColor(state, level, pos, tint); }
}
