package com.alvevo.authcore.api;

import com.mojang.authlib.GameProfile;
import com.alvevo.authcore.AuthNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;

/**
 * Which player is <em>wearing</em> which skin, kept on the server and sent to clients.
 */
public final class WornSkins {

    /** Wearer's UUID to the worn profile, stored as NBT. */
    private static final Map<UUID, CompoundTag> WORN = new HashMap<>();

    private WornSkins() {
    }

    /** Puts {@code as}'s skin on {@code wearer}, and tells everyone. */
    public static void wear(ServerPlayer wearer, GameProfile as) {
        // The profile is written to NBT now, so later changes to the GameProfile are not seen.
        // Wearing again replaces the entry and resends it.
        CompoundTag profile = NbtUtils.m_129230_(new CompoundTag(), as);
        WORN.put(wearer.m_20148_(), profile);
        // A null viewer is the broadcast form, unlike sendAll's single viewer.
        AuthNetwork.sendWorn(null, wearer.m_20148_(), profile);
    }

    /** Takes the worn skin off, and tells everyone. No-op if they were not wearing one. */
    public static void clear(UUID wearer) {
        // The empty tag is what is sent in place of a profile to take a skin off. Nothing is sent
        // if no entry was removed.
        if (WORN.remove(wearer) != null) AuthNetwork.sendWorn(null, wearer, new CompoundTag());
    }

    /** Sends every worn skin to one viewer. */
    public static void sendAll(ServerPlayer viewer) {
        // HashMap order is unspecified, so viewers receive skins in no fixed order. The map is
        // plain in-memory state with no locking.
        for (Map.Entry<UUID, CompoundTag> e : WORN.entrySet()) {
            AuthNetwork.sendWorn(viewer, e.getKey(), e.getValue());
        }
    }
}
