package com.alvevo.authcore.divine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Divine-protection ownership, stored on the player's persistent data and
 * copied to the respawned player.
 */
public final class DivineData {

    private static final String ROOT = "ReAuthDivine";
    private static final String OWNED = "Owned";
    private static final String ROLLED = "Rolled";
    private static final String BLESSED = "Blessed";
    private static final String SLOTS = "Slots";
    private static final String KNOWN = "Known";

    private DivineData() {}

    /**
     * Creates and attaches the root on first use, so writes made through the returned tag are
     * stored on the player.
     */
    private static CompoundTag root(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(ROOT)) {
            data.m_128365_(ROOT, new CompoundTag());
        }
        return data.m_128469_(ROOT);
    }

    /** The resolved protections this player owns (unknown ids skipped). */
    public static List<DivineProtection> owned(Player player) {
        List<DivineProtection> owned = new ArrayList<>();
        for (ResourceLocation id : ownedIds(player)) {
            DivineProtection protection = DivineRegistry.get(id);
            if (protection != null) {
                owned.add(protection);
            }
        }
        return owned;
    }

    /** Raw ownership ids, including ones the current pack no longer defines. */
    public static List<ResourceLocation> ownedIds(Player player) {
        List<ResourceLocation> ids = new ArrayList<>();
        // Entries that fail to parse as ids are skipped. Order follows the order in which ids were
        // added.
        ListTag list = root(player).m_128437_(OWNED, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.m_135820_(list.m_128778_(i));
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static boolean has(Player player, ResourceLocation id) {
        // Compares string forms, the same form that add writes.
        ListTag list = root(player).m_128437_(OWNED, Tag.TAG_STRING);
        String wanted = id.toString();
        for (int i = 0; i < list.size(); i++) {
            if (list.m_128778_(i).equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts raw entries, including ids the registry no longer defines, so it can exceed
     * owned(player).size().
     */
    public static int count(Player player) {
        return root(player).m_128437_(OWNED, Tag.TAG_STRING).size();
    }

    /**
     * How many protections this player may hold. Blessed players have no
     * ceiling; everyone else has their stored slot count, at least one.
     */
    public static int limit(Player player) {
        // Example: a missing or zero slot count gives 1, and 3 gives 3. Any blessed player gets
        // Integer.MAX_VALUE regardless of slots.
        return isBlessed(player) ? Integer.MAX_VALUE : Math.max(1, root(player).m_128451_(SLOTS));
    }

    static void setSlots(Player player, int slots) {
        // Clamped so the stored value never falls below the floor that limit applies.
        root(player).m_128405_(SLOTS, Math.max(1, slots));
    }

    /** Whether this player is blessed. */
    public static boolean isBlessed(Player player) {
        return root(player).m_128471_(BLESSED);
    }

    /** Stores the blessed flag. */
    public static void setBlessed(Player player, boolean blessed) {
        root(player).m_128379_(BLESSED, blessed);
    }

    /** Whether this player has already taken their roll. */
    public static boolean rolled(Player player) {
        return root(player).m_128471_(ROLLED);
    }

    static void setRolled(Player player, boolean rolled) {
        root(player).m_128379_(ROLLED, rolled);
    }

    /** Whether the player has discovered this protection. */
    public static boolean isKnown(Player player, ResourceLocation id) {
        ListTag list = root(player).m_128437_(KNOWN, Tag.TAG_STRING);
        String wanted = id.toString();
        for (int i = 0; i < list.size(); i++) {
            if (list.m_128778_(i).equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    /** Records a discovery. Returns true only on the FIRST discovery. */
    static boolean markKnown(Player player, ResourceLocation id) {
        // Returns false on a repeat, so callers can act only on a first discovery.
        if (isKnown(player, id)) return false;
        CompoundTag root = root(player);
        ListTag list = root.m_128437_(KNOWN, Tag.TAG_STRING);
        list.add(StringTag.m_129297_(id.toString()));
        // The list is put back, so the entry is kept even when KNOWN was missing and the list was
        // freshly made.
        root.m_128365_(KNOWN, list);
        return true;
    }

    /** Grants a protection. Returns true if it was newly added. */
    static boolean add(Player player, ResourceLocation id) {
        // Rejecting an id already held keeps OWNED free of duplicates.
        if (has(player, id)) {
            return false;
        }
        CompoundTag root = root(player);
        ListTag list = root.m_128437_(OWNED, Tag.TAG_STRING);
        list.add(StringTag.m_129297_(id.toString()));
        // Put back for the same reason as in markKnown.
        root.m_128365_(OWNED, list);
        return true;
    }

    /** Strips a protection. Returns true if it was held. */
    static boolean remove(Player player, ResourceLocation id) {
        CompoundTag root = root(player);
        ListTag list = root.m_128437_(OWNED, Tag.TAG_STRING);
        String wanted = id.toString();
        for (int i = 0; i < list.size(); i++) {
            if (list.m_128778_(i).equals(wanted)) {
                // Only the first match is removed. add never writes duplicates, so there is at
                // most one.
                list.remove(i);
                root.m_128365_(OWNED, list);
                return true;
            }
        }
        return false;
    }

    /** Forgets owned and discovered protections. */
    static void clear(Player player) {
        // Rolled, Blessed and Slots are left as they were.
        root(player).m_128365_(OWNED, new ListTag());
        root(player).m_128365_(KNOWN, new ListTag());
    }

    /** Carries ownership from a dying player to their respawned clone. */
    public static void copyOnRespawn(Player from, Player to) {
        CompoundTag source = from.getPersistentData();
        // With no root on the old player, the clone keeps whatever data it already had.
        if (source.m_128441_(ROOT)) {
            // The whole root is carried over, so roll state, blessing, slots and discoveries
            // follow along with ownership.
            to.getPersistentData().m_128365_(ROOT, source.m_128469_(ROOT).m_6426_());
        }
    }
}
