// Stand-in for Minecraft's GameRuleCommand (net.minecraft.server.commands): /gamerule <rule> [value] reads or sets a game rule.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public class GameRuleCommand {
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // Rule and value are free words checked only inside run; Minecraft gives each rule its own
    // literal with a boolean or integer argument, so a bad name or value fails while parsing.
    dispatcher.register(Commands.literal("gamerule").requires(s -> s.hasPermission(2))
        .then(Commands.argument("rule", StringArgumentType.word())
            .executes(c -> run(c.getSource(), StringArgumentType.getString(c, "rule"), null))
            .then(Commands.argument("value", StringArgumentType.word())
                .executes(c -> run(c.getSource(), StringArgumentType.getString(c, "rule"),
                    StringArgumentType.getString(c, "value"))))));
  }

  private static int run(CommandSourceStack source, String name, String value) {
    GameRules.Value<?> rule = source.getServer().getGameRules().byName(name);
    if (rule == null) {
      source.sendFailure(Component.literal("Unknown game rule: " + name));
      return 0;
    }
    if (value == null) {
      source.sendSuccess(() -> Component.literal("Gamerule " + name + " is currently set to: " + rule), false);
      return 1;
    }
    try {
      if (rule instanceof GameRules.BooleanValue b) {
        if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException();
        b.set(Boolean.parseBoolean(value), source.getServer());
      } else if (rule instanceof GameRules.IntegerValue i) {
        i.set(Integer.parseInt(value), source.getServer());
      }
    } catch (IllegalArgumentException e) {
      source.sendFailure(Component.literal("Invalid value for " + name + ": " + value));
      return 0;
    }
    source.sendSuccess(() -> Component.literal("Gamerule " + name + " is now set to: " + rule), true);
    return 1;
  }
}
