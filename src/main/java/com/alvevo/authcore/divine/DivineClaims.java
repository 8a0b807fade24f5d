package com.alvevo.authcore.divine;

import com.alvevo.authcore.CoreConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-world ledger of who holds each one-of-a-kind divine protection.
 *
 * A protection governed by this ledger (see {@link #governs(DivineProtection)})
 * may be held by only one player at a time.
 */
public final class DivineClaims extends SavedData {

    private static final String NAME = "reauthcore_divine_claims";

    /** protection id -> the player who nominally holds it. */
    private final Map<ResourceLocation, UUID> holders = new HashMap<>();

    /**
     * One ledger per server, stored under NAME. load is used when saved data exists, and new when
     * it does not.
     */
    public static DivineClaims of(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(DivineClaims::load, DivineClaims::new, NAME);
    }

    /**
     * A key that does not parse as an id, or a value that is not a UUID, is dropped. A damaged
     * entry loses only that claim.
     */
    private static DivineClaims load(CompoundTag tag) {
        DivineClaims claims = new DivineClaims();
        for (String key : tag.m_128431_()) {
            ResourceLocation id = ResourceLocation.m_135820_(key);
            if (id != null && tag.m_128403_(key)) {
                claims.holders.put(id, tag.m_128342_(key));
            }
        }
        return claims;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Keys are written in the same string form that load parses back. There is one entry per
        // held protection.
        holders.forEach((id, uuid) -> tag.m_128362_(id.toString(), uuid));
        return tag;
    }

    /** Who nominally holds the protection, or null when it is free. */
    public UUID holderOf(ResourceLocation id) {
        return holders.get(id);
    }

    /** Snapshot of every held claim, for the operator command. */
    public java.util.Map<ResourceLocation, UUID> all() {
        // The copy cannot be modified, and later claims or releases do not change it.
        return java.util.Map.copyOf(holders);
    }

    /**
     * Overwrites any current holder without a check. Callers that need exclusivity must free the
     * claim first.
     */
    void claim(ResourceLocation id, UUID holder) {
        holders.put(id, holder);
        m_77762_();
    }

    void release(ResourceLocation id, UUID holder) {
        // Only the recorded holder may vacate their own claim.
        if (holder.equals(holders.get(id))) {
            holders.remove(id);
            m_77762_();
        }
    }

    /** Operator-only release: frees the claim no matter who currently holds it. */
    public void releaseAny(ResourceLocation id) {
        if (holders.remove(id) != null) {
            m_77762_();
        }
    }

    /** Does the ledger govern this protection? Config first, rules second. */
    static boolean governs(DivineProtection protection) {
        // Rarity is tested first, so a non-DIVINE protection never reads the config. Rarity is
        // whatever the registry reports now, not the default.
        try {
            return protection.rarity() == DivineRarity.DIVINE
                    && CoreConfig.DIVINE_UNIQUE_ONE_PER_WORLD.get();
        } catch (RuntimeException notLoaded) {
            // Config not built yet: behave as if the rule is on.
            return protection.rarity() == DivineRarity.DIVINE;
        }
    }
}
