// Stand-in for Minecraft's BlockPosArgument (net.minecraft.commands.arguments.coordinates): a block position argument "x y z" with ~ relative parts.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<WorldCoordinates> {
  public static final SimpleCommandExceptionType ERROR_OUT_OF_WORLD = new SimpleCommandExceptionType(new LiteralMessage("That position is out of this world!"));

  public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

  /** The position, which must lie inside the source level's build height (every chunk is loaded in the stand-in). */
  public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
    BlockPos pos = context.getArgument(name, WorldCoordinates.class).getBlockPos(context.getSource());
    if (context.getSource().getLevel().isOutsideBuildHeight(pos.getY())) throw ERROR_OUT_OF_WORLD.create();
    return pos;
  }

  @Override public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException { return WorldCoordinates.parse(reader, true); }
}
