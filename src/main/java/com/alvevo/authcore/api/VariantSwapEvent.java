/*
 * Carries a server player and the variant they switched to through the Forge event bus; both
 * values are fixed at construction and only read back.
 */
package com.alvevo.authcore.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** A player has switched to another variant. */
public class VariantSwapEvent extends Event {
    private final ServerPlayer player;
    private final Variant variant;

    public VariantSwapEvent(ServerPlayer player, Variant variant) {
        this.player = player;
        this.variant = variant;
    }

    public ServerPlayer getPlayer() { return player; }
    public Variant getVariant() { return variant; }
}
