// Stand-in for Forge's ClientCommandHandler (net.minecraftforge.client): the client-only command tree; a typed line runs
// here first, and falls through to the server when its first word is no client command.
package net.minecraftforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;

public class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> commands;

    private ClientCommandHandler() {
    }

    /** Launcher: call when the client joins a world; posts RegisterClientCommandsEvent on the Forge bus. */
    public static void init() {
        commands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands, new CommandBuildContext()));
    }

    public static CommandDispatcher<CommandSourceStack> getDispatcher() {
        return commands;
    }

    /** The local player as a command source; replies go to its chat. */
    public static ClientCommandSourceStack getSource() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        CommandSource toChat = new CommandSource() {
            @Override
            public void sendSystemMessage(Component component) {
                player.sendSystemMessage(component);
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return true;
            }
        };
        return new ClientCommandSourceStack(toChat, player.position(), new Vec2(player.getXRot(), player.getYRot()), 0,
                player.getName().getString(), player.getDisplayName(), player);
    }

    /**
     * Runs a command line (without the leading '/') if its first word is a client command.
     * @return false when it is not one of them, or the client tree does not know the rest (the line then goes to the server)
     */
    public static boolean runCommand(String command) {
        if (commands == null) return false;
        StringReader reader = new StringReader(command);
        String root = command.split(" ", 2)[0];
        if (commands.getRoot().getChild(root) == null) return false;
        ClientCommandSourceStack source = getSource();
        try {
            commands.execute(reader, source);
        } catch (CommandSyntaxException e) {
            // As Forge: an unknown command or argument is left for the server to try.
            if (e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    || e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()) return false;
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal(e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        return true;
    }
}
