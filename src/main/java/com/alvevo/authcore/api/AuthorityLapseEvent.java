/*
 * Carries the player and the authority that lapsed, both fixed at construction, for Forge event
 * bus listeners; it holds a general Player rather than a server player.
 */
package com.alvevo.authcore.api;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** Posted when a player's Authority lapses. */
public class AuthorityLapseEvent extends Event {

    private final Player player;
    private final Authority authority;

    public AuthorityLapseEvent(Player player, Authority authority) {
        this.player = player;
        this.authority = authority;
    }

    public Player getPlayer() {
        return player;
    }

    public Authority getAuthority() {
        return authority;
    }
}
