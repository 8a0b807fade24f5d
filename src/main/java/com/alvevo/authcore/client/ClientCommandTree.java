/*
 * On client command registration, copies the dispatcher's commands with a filter that admits every
 * source, then registers the copied children again under a new rezero literal. Lowest priority
 * makes this handler run after higher-priority handlers of the same event.
 */
package com.alvevo.authcore.client;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.alvevo.authcore.api.CommandCopy;
import com.alvevo.authcore.api.CommandTree;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;

/**
 * Registers a client-side {@code /rezero} root built from a copy of the
 * dispatcher's command tree, so it can be completed on the client.
 */
@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class ClientCommandTree {
    private ClientCommandTree() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCommands(RegisterClientCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        CommandCopy<CommandSourceStack> c = CommandTree.copy(dispatcher, source -> true);
        // With nothing copied, no empty rezero root is registered.
        if (c.children().isEmpty()) return;

        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("rezero");
        // Each copied child becomes a branch of rezero, so a copied node named foo is reached as
        // /rezero foo.
        c.children().forEach(root::then);
        dispatcher.register(root);
    }
}
