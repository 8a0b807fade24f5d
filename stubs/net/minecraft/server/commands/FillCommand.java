// Stand-in for Minecraft's FillCommand (net.minecraft.server.commands): /fill <from> <to> <block> sets every block of a box (at most 32768).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class FillCommand {
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // The block is a bare id placed in its default state, with no properties, block-entity data or
    // destroy, hollow, keep, outline and replace modes, all of which Minecraft's /fill accepts.
    dispatcher.register(Commands.literal("fill").requires(s -> s.hasPermission(2))
        .then(Commands.argument("from", BlockPosArgument.blockPos())
            .then(Commands.argument("to", BlockPosArgument.blockPos())
                .then(Commands.argument("block", ResourceLocationArgument.id())
                    .executes(c -> fill(c.getSource(), BlockPosArgument.getLoadedBlockPos(c, "from"),
                        BlockPosArgument.getLoadedBlockPos(c, "to"), ResourceLocationArgument.m_107011_(c, "block")))))));
  }

  private static int fill(CommandSourceStack source, BlockPos a, BlockPos b, ResourceLocation id) {
    BlockState state = SetBlockCommand.block(source, id);
    if (state == null) return 0;
    int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
    int x1 = Math.max(a.getX(), b.getX()), y1 = Math.max(a.getY(), b.getY()), z1 = Math.max(a.getZ(), b.getZ());
    long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
    if (volume > 32768) {
      source.sendFailure(Component.literal("Too many blocks in the specified area (maximum 32768, specified " + volume + ")"));
      return 0;
    }
    ServerLevel level = source.getLevel();
    int changed = 0;
    for (BlockPos p : BlockPos.betweenClosed(x0, y0, z0, x1, y1, z1)) {
      if (level.getBlockState(p) == state) continue;
      level.removeBlockEntity(p);
      level.setBlock(p, state, 2);
      changed++;
    }
    if (changed == 0) {
      source.sendFailure(Component.literal("No blocks were filled"));
      return 0;
    }
    int n = changed;
    source.sendSuccess(() -> Component.literal("Successfully filled " + n + " block(s)"), true);
    return n;
  }
}
