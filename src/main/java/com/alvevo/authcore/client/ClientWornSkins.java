package com.alvevo.authcore.client;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;

/**
 * Other players' worn skins, as the client has been told them.
 *
 * <p>Keyed by player, holding at most one {@link PlayerInfo} each.</p>
 */
public final class ClientWornSkins {

    private ClientWornSkins() {}

    /**
     * Holds one entry per player; an entry goes only when that player is sent an empty tag.
     */
    private static final Map<UUID, PlayerInfo> WORN = new HashMap<>();

    /** Take a worn profile; an empty tag clears it. */
    public static void accept(UUID wearer, CompoundTag profileTag) {
        // An empty tag, or one that yields no profile, removes the player's entry instead of
        // storing it.
        GameProfile gp = profileTag.m_128456_() ? null : NbtUtils.m_129228_(profileTag);
        if (gp == null) WORN.remove(wearer);
        else WORN.put(wearer, new PlayerInfo(gp, false));
    }

    /** The face this player is wearing over their own, or null when it is their own too. */
    public static PlayerInfo of(UUID player) {
        // Null when nothing is stored for this player.
        return WORN.get(player);
    }
}
