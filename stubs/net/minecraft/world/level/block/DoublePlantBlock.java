// Stand-in for Minecraft's DoublePlantBlock (net.minecraft.world.level.block): a two-block-tall block with a HALF property.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Breaking one half here leaves the other, which Minecraft removes.
 */
public class DoublePlantBlock extends Block {
  public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

  public DoublePlantBlock(Properties p) { super(p, new Property<?>[] {HALF}); }
}
