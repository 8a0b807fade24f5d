package com.alvevo.authcore.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * A player reached the witch of a sin; {@link #returnByDeath()} tells whether
 * that happened through a return by death.
 */
public class WitchReachedEvent extends Event {

    private final ServerPlayer player;
    private final ResourceLocation sin;
    /**
     * The witch is a plain string, unlike the sin, which is a resource location.
     */
    private final String witch;
    private final boolean returnByDeath;

    public WitchReachedEvent(ServerPlayer player, ResourceLocation sin, String witch, boolean returnByDeath) {
        this.player = player;
        this.sin = sin;
        this.witch = witch;
        this.returnByDeath = returnByDeath;
    }

    public ServerPlayer player() { return player; }
    public ResourceLocation sin() { return sin; }
    public String witch() { return witch; }

    /**
     * False means the witch was reached some other way than through a return by death.
     */
    public boolean returnByDeath() { return returnByDeath; }
}
