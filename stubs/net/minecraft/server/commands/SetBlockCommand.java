// Stand-in for Minecraft's SetBlockCommand (net.minecraft.server.commands): /setblock <pos> <block> places a block's default state.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class SetBlockCommand {
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // The block is a bare id placed in its default state, with no properties, block-entity data or
    // destroy, keep and replace modes, which Minecraft's /setblock accepts.
    dispatcher.register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
        .then(Commands.argument("pos", BlockPosArgument.blockPos())
            .then(Commands.argument("block", ResourceLocationArgument.id())
                .executes(c -> set(c.getSource(), BlockPosArgument.getLoadedBlockPos(c, "pos"), ResourceLocationArgument.m_107011_(c, "block"))))));
  }

  /** The default state of a registered block, or null after telling the source it is unknown (shared with /fill). */
  static BlockState block(CommandSourceStack source, ResourceLocation id) {
    if (BuiltInRegistries.BLOCK.containsKey(id)) return BuiltInRegistries.BLOCK.get(id).defaultBlockState();
    source.sendFailure(Component.literal("Unknown block type '" + id + "'"));
    return null;
  }

  private static int set(CommandSourceStack source, BlockPos pos, ResourceLocation id) {
    BlockState state = block(source, id);
    if (state == null) return 0;
    ServerLevel level = source.getLevel();
    if (level.getBlockState(pos) == state) {
      source.sendFailure(Component.literal("Could not set the block"));
      return 0;
    }
    level.removeBlockEntity(pos);
    level.setBlock(pos, state, 2);
    source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
    return 1;
  }
}
