// Stand-in for Minecraft's BlockStateProperties (net.minecraft.world.level.block.state.properties): the shared property constants the mod names.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Holds only four of Minecraft's shared property constants.
 */
public class BlockStateProperties {
  public static final BooleanProperty HANGING = BooleanProperty.create("hanging");
  public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
  public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
  public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);
}
