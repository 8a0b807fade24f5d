// Stand-in for Minecraft's Commands (net.minecraft.commands): the server's brigadier dispatcher, builder helpers, and running a typed line.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;

public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Built once by the server; as in Forge, this posts RegisterCommandsEvent so mods add their commands. */
    public Commands(CommandSelection selection, CommandBuildContext context) {
        // Only these eight vanilla commands are registered here, where the game registers its full
        // set before the mods' event.
        net.minecraft.server.commands.DamageCommand.register(dispatcher, context);
        net.minecraft.server.commands.GameRuleCommand.register(dispatcher);
        net.minecraft.server.commands.KillCommand.register(dispatcher);
        net.minecraft.server.commands.SummonCommand.register(dispatcher);
        net.minecraft.server.commands.SetBlockCommand.register(dispatcher);
        net.minecraft.server.commands.FillCommand.register(dispatcher);
        net.minecraft.server.commands.TeleportCommand.register(dispatcher);
        net.minecraft.server.commands.GiveCommand.register(dispatcher);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, selection, context));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
    public CommandDispatcher<CommandSourceStack> m_82094_() { return getDispatcher(); }

    /** Runs a line as typed in chat (a leading '/' is dropped); errors go to the source as failure messages. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        return performCommand(dispatcher.parse(command, source), command);
    }

    public int m_230957_(CommandSourceStack source, String command) { return performPrefixedCommand(source, command); }

    public int performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            // This executes directly. Forge first posts a cancellable CommandEvent that may
            // replace the parse or stop the command, and this stub skips that step.
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(fromMessage(e));
            if (e.getInput() != null && e.getCursor() >= 0) {
                // The game's second line: up to ten characters before the error, the rest, then <--[HERE].
                int at = Math.min(e.getInput().length(), e.getCursor());
                // The line is plain text here. The game greys it, underlines the rest in red,
                // makes it clickable to refill the command, and ends it with a translated marker.
                StringBuilder context = new StringBuilder();
                if (at > 10) context.append("...");
                context.append(e.getInput(), Math.max(0, at - 10), at);
                if (at < e.getInput().length()) context.append(e.getInput().substring(at));
                context.append("<--[HERE]");
                source.sendFailure(Component.literal(context.toString()));
            }
            return 0;
        } catch (Exception e) {
            System.err.println("Command exception: /" + command);
            e.printStackTrace();
            // The game sends a translated message with the exception's text shown on hover. Here
            // the text is literal, and the stack trace always goes to standard error.
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
            return 0;
        }
    }

    private static Component fromMessage(CommandSyntaxException e) {
        return e.getRawMessage() instanceof Component component ? component : Component.literal(e.getRawMessage().getString());
    }

    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }
}
