/*
 * Carries only the player whose cooldowns were reset, fixed at construction, for listeners on the
 * Forge event bus.
 */
package com.alvevo.authcore.api;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** Posted when a player's cooldowns are reset. */
public class CooldownsResetEvent extends Event {

    private final Player player;

    public CooldownsResetEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
