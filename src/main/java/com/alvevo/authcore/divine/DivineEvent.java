package com.alvevo.authcore.divine;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired around divine-protection ownership. Each event carries the player
 * and, where there is one, the protection concerned.
 *
 * These are {@code Event}s but not cancellable: they report what already
 * happened rather than asking permission.
 */
public class DivineEvent extends Event {

    private final ServerPlayer player;
    private final DivineProtection protection;

    /**
     * Only subclasses construct events. Blessed passes a null protection.
     */
    protected DivineEvent(ServerPlayer player, DivineProtection protection) {
        this.player = player;
        this.protection = protection;
    }

    public ServerPlayer player() {
        return player;
    }

    /** The protection concerned; null for events without one (e.g. Blessed). */
    public DivineProtection protection() {
        return protection;
    }

    /** A protection was granted. */
    public static class Granted extends DivineEvent {
        /**
         * Holds the flag supplied by whoever fired the grant.
         */
        private final boolean awakening;

        public Granted(ServerPlayer player, DivineProtection protection, boolean awakening) {
            super(player, protection);
            this.awakening = awakening;
        }

        /** True when the grant is an awakening. */
        public boolean awakening() {
            return awakening;
        }
    }

    /** A protection became known to the player. */
    public static class Discovered extends DivineEvent {
        public Discovered(ServerPlayer player, DivineProtection protection) {
            super(player, protection);
        }
    }

    /** A protection was stripped from the player. */
    public static class Revoked extends DivineEvent {
        public Revoked(ServerPlayer player, DivineProtection protection) {
            super(player, protection);
        }
    }

    /** The player was blessed. A listener may {@link #setBornWith} to grant them a protection. */
    public static class Blessed extends DivineEvent {
        /**
         * Mutable so listeners can set it. If several listeners set it, the last one wins, because
         * the poster reads it only after posting returns.
         */
        private DivineProtection bornWith;

        public Blessed(ServerPlayer player) {
            super(player, null);
        }

        /** The protection to grant on the spot, or null for none. */
        public DivineProtection bornWith() {
            return bornWith;
        }

        public void setBornWith(DivineProtection protection) {
            this.bornWith = protection;
        }
    }
}
