// Stand-in for Minecraft's BedBlock (net.minecraft.world.level.block): a two-block bed with FACING and PART.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class BedBlock extends Block {
  public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
  public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;

  /**
   * No OCCUPIED property, unlike Minecraft's bed, whose states also record whether someone sleeps
   * in it.
   */
  public BedBlock(Properties p) { super(p, new Property<?>[] {FACING, PART}); }
}
