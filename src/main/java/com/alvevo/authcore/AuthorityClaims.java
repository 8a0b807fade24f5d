package com.alvevo.authcore;

import com.alvevo.authcore.api.Authority;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Cross-world authority ownership: each authority belongs to at most one player at a
 * time, shared across every dimension.
 *
 * Held per server in an overworld SavedData, so claims live as long as the world save.
 */
public final class AuthorityClaims extends SavedData {

    private static final String FILE = "reauthcore_claims";
    private static final String WITCHES = "Witches";
    public static final UUID NOT_A_PLAYER = new UUID(0L, 0L);

    private final Map<ResourceLocation, UUID> held = new HashMap<>();
    /** Witch name -> the player carrying its seed. */
    private final Map<String, UUID> witches = new HashMap<>();

    public static AuthorityClaims of(Level level) {
        if (!(level instanceof ServerLevel server)) return null;
        MinecraftServer ms = server.m_7654_();
        return ms.m_129783_().m_8895_().m_164861_(AuthorityClaims::load, AuthorityClaims::new, FILE);
    }

    /** @return true if now held by {@code player} (already theirs, or claimed just now). */
    public boolean claim(Authority authority, UUID player) {
        UUID current = held.get(authority.id());
        if (current != null && !current.equals(player)) return false;
        held.put(authority.id(), player);
        m_77762_();
        return true;
    }

    public UUID holderOf(Authority authority) {
        return held.get(authority.id());
    }

    public boolean isTaken(Authority authority, UUID player) {
        UUID current = held.get(authority.id());
        return current != null && !current.equals(player);
    }

    public void release(Authority authority) {
        if (held.remove(authority.id()) != null) m_77762_();
    }

    /** @return true if now held by {@code player} (already theirs, or claimed just now). */
    public boolean claimWitch(String witch, UUID player) {
        UUID current = witches.get(witch);
        if (current != null && !current.equals(player)) return false;
        witches.put(witch, player);
        m_77762_();
        return true;
    }

    /** Whether the witch is held by someone other than {@code asker}. */
    public boolean witchTakenBy(String witch, UUID asker) {
        UUID current = witches.get(witch);
        return current != null && !current.equals(asker);
    }

    /** Gives the witch back, only if {@code holder} is the one holding it. */
    public void releaseWitch(String witch, UUID holder) {
        if (witches.remove(witch, holder)) m_77762_();
    }

    private static AuthorityClaims load(CompoundTag tag) {
        AuthorityClaims c = new AuthorityClaims();
        for (String key : tag.m_128431_()) {
            ResourceLocation id = ResourceLocation.m_135820_(key);
            if (id != null) c.held.put(id, tag.m_128342_(key));
        }
        // "Witches" is no valid id, so the loop above passes it by.
        CompoundTag witches = tag.m_128469_(WITCHES);
        for (String witch : witches.m_128431_()) c.witches.put(witch, witches.m_128342_(witch));
        return c;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        held.forEach((id, uuid) -> tag.m_128362_(id.toString(), uuid));
        CompoundTag witchTag = new CompoundTag();
        witches.forEach(witchTag::m_128362_);
        tag.m_128365_(WITCHES, witchTag);
        return tag;
    }
}
