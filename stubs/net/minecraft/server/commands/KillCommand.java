// Stand-in for Minecraft's KillCommand (net.minecraft.server.commands): /kill [target] kills the source's entity or the target.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class KillCommand {
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // Each form targets a single entity; Minecraft's /kill takes a selector that may match many.
    dispatcher.register(Commands.literal("kill").requires(s -> s.hasPermission(2))
        .executes(c -> kill(c.getSource(), c.getSource().getEntityOrException()))
        .then(Commands.argument("target", EntityArgument.entity())
            .executes(c -> kill(c.getSource(), EntityArgument.m_91452_(c, "target")))));
  }

  private static int kill(CommandSourceStack source, Entity target) {
    target.kill();
    source.sendSuccess(() -> Component.literal("Killed " + target.getDisplayName().getString()), true);
    return 1;
  }
}
