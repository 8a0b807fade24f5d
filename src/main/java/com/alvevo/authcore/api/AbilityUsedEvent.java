/*
 * Holds one ability use for listeners on the Forge event bus: the server player, the ability and
 * the authority it belongs to, each set once in the constructor and read back through getters.
 */
package com.alvevo.authcore.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the server when a player uses an ability. */
public class AbilityUsedEvent extends Event {

    private final ServerPlayer player;
    private final Ability ability;
    private final Authority authority;

    /**
     * No argument is checked for null; each getter returns exactly what was passed here.
     */
    public AbilityUsedEvent(ServerPlayer player, Ability ability, Authority authority) {
        this.player = player;
        this.ability = ability;
        this.authority = authority;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Ability getAbility() {
        return ability;
    }

    public Authority getAuthority() {
        return authority;
    }
}
