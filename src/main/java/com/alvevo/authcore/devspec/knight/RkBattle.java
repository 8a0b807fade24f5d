package com.alvevo.authcore.devspec.knight;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * A bullet-board battle on the server. Only the lookup its callers use is here: the battle
 * engine itself (turns, the "st" broadcast, the battle messages) is not part of the mod yet.
 */
public final class RkBattle {
    /** The battle each participant (knight or target) is in. */
    static final Map<UUID, RkBattle> BY_PLAYER = new HashMap<>();

    private RkBattle() {}

    /** The battle this player is in, or null. */
    public static RkBattle of(ServerPlayer p) { return BY_PLAYER.get(p.getUUID()); }
}
