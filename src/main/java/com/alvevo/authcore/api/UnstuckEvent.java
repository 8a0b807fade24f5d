package com.alvevo.authcore.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted on the game bus when a player is unstuck.
 *
 * Listeners clear their own system&rsquo;s state tied to the player.
 */
public class UnstuckEvent extends Event {
    private final ServerPlayer player;

    /**
     * Unstuck.run posts this after the core's own clears and before re-syncing the player.
     */
    public UnstuckEvent(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
