// Stand-in for Forge's ForgeHooks (net.minecraftforge.common): game hooks that post Forge events (the chat one, a mixin target).
package net.minecraftforge.common;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;

public class ForgeHooks {
    private ForgeHooks() {
    }

    /** Host: call for each chat line a player sends; null means it is not broadcast. */
    public static Component onServerChatSubmittedEvent(ServerPlayer player, String plain, Component decorated) {
        ServerChatEvent event = new ServerChatEvent(player, plain, decorated);
        return MinecraftForge.EVENT_BUS.post(event) ? null : event.getMessage();
    }
}
