package com.alvevo.authcore;

import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.authcore.api.FreeUse;
import com.alvevo.authcore.api.Variant;
import com.alvevo.authcore.divine.DivineData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * The memory of authority, carried between lives. Everything lives under
 * one tag on the persistent data of the user: the sin they carry, their
 * virtues, their cooldowns, and how far their madness has run.
 */
public final class AuthData {

    private static final String ROOT = "ReAuth";
    private static final String SIN = "Sin";
    private static final String MADNESS = "Madness";
    private static final String VARIANT = "Variant";
    private static final String SLOTS = "Slots";
    private static final String SLOT_COUNT = "SlotCount";
    private static final String COOLDOWNS = "Cooldowns";
    private static final String VIRTUES = "Virtues";
    private static final String EXTRA_SINS = "ExtraSins";
    private static final String WHEEL = "Wheel";
    private static final String WHEEL_ACTIVE = "WheelActive";
    private static final String BOXES_TOUCHED = "BoxesTouched";
    /** The holder flag; read from the persistent data itself, not from the root tag. */
    private static final String RBD_HOLDER_TAG = "RBD_IsHolder";

    private AuthData() {}

    private static CompoundTag root(Player player) {
        CompoundTag tag = player.getPersistentData();
        // Storing the root before reading it back means writes through the returned tag land in
        // the persistent data.
        if (!tag.m_128441_(ROOT)) {
            tag.m_128365_(ROOT, new CompoundTag());
        }
        return tag.m_128469_(ROOT);
    }

    /** The sin the user currently carries, or null when they carry none. */
    public static Authority getSin(Player player) {
        // An empty string marks no sin. An id no registered authority matches also yields null,
        // while getRawSinId still returns the text.
        String raw = root(player).m_128461_(SIN);
        if (raw.isEmpty()) {
            return null;
        }
        return AuthorityRegistry.get(ResourceLocation.m_135820_(raw));
    }

    /** Whether the user carries a sin at all. */
    public static boolean hasSin(Player player) {
        return getSin(player) != null;
    }

    /** The raw sin id, as stored, whether or not a registered authority matches it. */
    public static String getRawSinId(Player player) {
        return root(player).m_128461_(SIN);
    }

    /** Gives or clears the sin. */
    static void setSin(Player player, Authority authority) {
        root(player).m_128359_(SIN, authority == null ? "" : authority.id().toString());
    }

    /** The virtues the user has claimed. */
    public static List<Authority> getVirtues(Player player) {
        List<Authority> found = new ArrayList<>();
        CompoundTag virtues = root(player).m_128469_(VIRTUES);
        // Keys with no registered authority are skipped here but remain stored.
        for (String key : virtues.m_128431_()) {
            Authority virtue = AuthorityRegistry.get(ResourceLocation.m_135820_(key));
            if (virtue != null) {
                found.add(virtue);
            }
        }
        return found;
    }

    public static boolean hasVirtue(Player player, Authority virtue) {
        return root(player).m_128469_(VIRTUES).m_128441_(virtue.id().toString());
    }

    static void addVirtue(Player player, Authority virtue, ResourceLocation variant) {
        CompoundTag virtues = root(player).m_128469_(VIRTUES);
        // The variant rides as the value, empty for none. hasVirtue tests the key alone, so a
        // virtue without a variant still counts.
        virtues.m_128359_(virtue.id().toString(), variant == null ? "" : variant.toString());
        // Putting the tag back keeps the edit even when the read handed back a tag not yet stored
        // under the root. The other editors follow the same read, change, put pattern.
        root(player).m_128365_(VIRTUES, virtues);
    }

    /** Drops a claimed virtue. */
    static void removeVirtue(Player player, Authority virtue) {
        CompoundTag virtues = root(player).m_128469_(VIRTUES);
        virtues.m_128473_(virtue.id().toString());
        root(player).m_128365_(VIRTUES, virtues);
    }

    /** The variant a claimed virtue was walked down to, or null. */
    public static Variant getVirtueVariant(Player player, Authority virtue) {
        String raw = root(player).m_128469_(VIRTUES).m_128461_(virtue.id().toString());
        return raw.isEmpty() ? null : virtue.variant(ResourceLocation.m_135820_(raw));
    }

    /** Every authority carried: the sins and the virtues. */
    public static List<Authority> all(Player player) {
        // getSins builds a fresh list, so adding the virtues to it changes nothing stored.
        List<Authority> found = getSins(player);
        found.addAll(getVirtues(player));
        return found;
    }

    /** Every sin carried: the main sin plus any extra sins brought along. */
    public static List<Authority> getSins(Player player) {
        List<Authority> found = new ArrayList<>();
        Authority apex = getSin(player);
        if (apex != null) found.add(apex);
        found.addAll(getExtraSins(player));
        return found;
    }

    /** The sins brought alongside the main sin. */
    public static List<Authority> getExtraSins(Player player) {
        List<Authority> found = new ArrayList<>();
        CompoundTag extras = root(player).m_128469_(EXTRA_SINS);
        for (String key : extras.m_128431_()) {
            Authority sin = AuthorityRegistry.get(ResourceLocation.m_135820_(key));
            if (sin != null) found.add(sin);
        }
        return found;
    }

    /** The variant a brought-sin is walked down to, or null. */
    public static Variant getExtraSinVariant(Player player, Authority sin) {
        String raw = root(player).m_128469_(EXTRA_SINS).m_128461_(sin.id().toString());
        return raw.isEmpty() ? null : sin.variant(ResourceLocation.m_135820_(raw));
    }

    static void addExtraSin(Player player, Authority sin, ResourceLocation variant) {
        CompoundTag extras = root(player).m_128469_(EXTRA_SINS);
        extras.m_128359_(sin.id().toString(), variant == null ? "" : variant.toString());
        root(player).m_128365_(EXTRA_SINS, extras);
    }

    static void removeExtraSin(Player player, Authority sin) {
        CompoundTag extras = root(player).m_128469_(EXTRA_SINS);
        extras.m_128473_(sin.id().toString());
        root(player).m_128365_(EXTRA_SINS, extras);
    }

    static void clearExtraSins(Player player) {
        // Entries these sins left in the wheel's list stay stored, and wheel() filters out what is
        // no longer carried.
        root(player).m_128473_(EXTRA_SINS);
    }

    /** Whether the user carries the authority with that id, by any means. */
    public static boolean carries(Player player, ResourceLocation id) {
        for (Authority authority : all(player)) {
            if (authority.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the user already carries one of our authorities, sin or virtue. */
    public static boolean carriesOurs(Player player) {
        return !all(player).isEmpty();
    }

    /** Whether the user may take another authority, not from a box. */
    public static boolean hasRoomFor(Player player, Authority authority) {
        return hasRoomFor(player, authority, false);
    }

    /** Whether the user may take the authority, optionally from a box. */
    public static boolean hasRoomFor(Player player, Authority authority, boolean fromBox) {
        // The blessed refusal comes first, so it holds even for a user who carries no sin.
        if (CoreConfig.DIVINE_BLESSED_REFUSES_WITCH.get()
                && DivineData.isBlessed(player)) {
            return false;
        }
        if (!hasSin(player)) {
            return true;
        }
        // With a sin held, another may only join when stacking is allowed and this one is not
        // already carried by any means.
        return stacks(fromBox) && !carries(player, authority.id());
    }

    /**
     * Whether another authority may join the carried one right now: always
     * with the multiple-authority toggle, otherwise only from a box when
     * boxes are allowed to work alongside an authority.
     */
    public static boolean stacks(boolean fromBox) {
        return CoreConfig.MULTIPLE_AUTHORITY.get()
                || (fromBox && CoreConfig.BOX_WORKS_WITH_AUTHORITY.get());
    }

    /** The user's wheel: carried sins in their recorded order. */
    public static List<Authority> wheel(Player player) {
        List<Authority> carried = getSins(player);
        List<Authority> ordered = new ArrayList<>();
        // Type 8 asks for a list of string tags, the kind addToWheel writes.
        ListTag tag = root(player).m_128437_(WHEEL, Tag.TAG_STRING);
        for (int i = 0; i < tag.size(); i++) {
            Authority entry = AuthorityRegistry.get(ResourceLocation.m_135820_(tag.m_128778_(i)));
            // Ids no longer carried or no longer registered are skipped but stay in the stored
            // list, and repeats count once.
            if (entry != null && carried.contains(entry) && !ordered.contains(entry)) {
                ordered.add(entry);
            }
        }
        // Carried but never recorded joins the wheel at the end.
        for (Authority entry : carried) {
            if (!ordered.contains(entry)) {
                ordered.add(entry);
            }
        }
        return ordered;
    }

    /** Records a sin in the wheel's order the first time it is carried. */
    static void addToWheel(Player player, Authority sin) {
        ListTag tag = root(player).m_128437_(WHEEL, Tag.TAG_STRING);
        StringTag id = StringTag.m_129297_(sin.id().toString());
        if (!tag.contains(id)) {
            tag.add(id);
        }
        root(player).m_128365_(WHEEL, tag);
    }

    /** The index of the active wheel slice, or -1 when none is stored. */
    public static int getWheelActive(Player player) {
        // Checked first so an absent value reads as -1 rather than as slice 0.
        return root(player).m_128441_(WHEEL_ACTIVE)
                ? root(player).m_128451_(WHEEL_ACTIVE) : -1;
    }

    static void setWheelActive(Player player, int index) {
        root(player).m_128405_(WHEEL_ACTIVE, index);
    }

    static void clearWheel(Player player) {
        root(player).m_128473_(WHEEL);
        root(player).m_128473_(WHEEL_ACTIVE);
    }

    /** The variant the user fell toward, or null at the pure form. */
    public static Variant getVariant(Player player) {
        Authority sin = getSin(player);
        if (sin == null) {
            return null;
        }
        // The variant is looked up on the current main sin, and only when one is carried.
        String raw = root(player).m_128461_(VARIANT);
        return raw.isEmpty() ? null : sin.variant(ResourceLocation.m_135820_(raw));
    }

    static void setVariant(Player player, Variant variant) {
        root(player).m_128359_(VARIANT, variant == null ? "" : variant.id().toString());
    }

    /** How many slots the user carries: three by default, at most seven. */
    public static int getSlotCount(Player player) {
        int stored = root(player).m_128451_(SLOT_COUNT);
        // Zero or less means never set, since setSlotCount stores at least 1. An unset count reads
        // as 3, and a stored 9 reads as 7.
        return stored <= 0 ? Abilities.DEFAULT_SLOTS : Math.min(stored, Abilities.MAX_SLOTS);
    }

    public static void setSlotCount(Player player, int count) {
        // Clamped into 1..7: 0 stores 1 and 12 stores 7.
        root(player).m_128405_(SLOT_COUNT, Math.max(1, Math.min(count, Abilities.MAX_SLOTS)));
    }

    /** The ability id bound to a slot, or null when the slot is empty. */
    public static ResourceLocation getSlot(Player player, int slot) {
        String raw = root(player).m_128469_(SLOTS).m_128461_(String.valueOf(slot));
        return raw.isEmpty() ? null : ResourceLocation.m_135820_(raw);
    }

    // Loadouts: two sets of slots, stored under "loadout:slot" keys, plus an
    // on/off flag and the index of the active set.
    private static final String LOADOUTS = "Loadouts";

    /** Whether the loadout mechanic is engaged at all. */
    public static boolean loadoutsOn(Player player) {
        return root(player).m_128469_(LOADOUTS).m_128471_("On");
    }

    /** The loadout currently in use, 0 or 1. */
    public static int activeLoadout(Player player) {
        // Anything other than a stored 1, including an absent value, reads as loadout 0.
        return root(player).m_128469_(LOADOUTS).m_128451_("Active") == 1 ? 1 : 0;
    }

    /** The ability bound to a slot in a given loadout, or null. */
    public static ResourceLocation loadoutSlot(Player player, int loadout, int slot) {
        String raw = root(player).m_128469_(LOADOUTS)
                .m_128461_(loadout + ":" + slot);
        return raw.isEmpty() ? null : ResourceLocation.m_135820_(raw);
    }

    static void setLoadoutsOn(Player player, boolean on) {
        editLoadouts(player, tag -> tag.m_128379_("On", on));
    }

    static void setActiveLoadout(Player player, int loadout) {
        editLoadouts(player, tag -> tag.m_128405_("Active", loadout == 1 ? 1 : 0));
    }

    static void setLoadoutSlot(Player player, int loadout, int slot, ResourceLocation abilityId) {
        editLoadouts(player, tag -> {
            // A null id removes the key so the slot reads back as null.
            if (abilityId == null) tag.m_128473_(loadout + ":" + slot);
            else tag.m_128359_(loadout + ":" + slot, abilityId.toString());
        });
    }

    private static void editLoadouts(Player player,
                                     Consumer<CompoundTag> edit) {
        CompoundTag tag = root(player).m_128469_(LOADOUTS);
        edit.accept(tag);
        root(player).m_128365_(LOADOUTS, tag);
    }

    static void setSlot(Player player, int slot, ResourceLocation abilityId) {
        CompoundTag slots = root(player).m_128469_(SLOTS);
        if (abilityId == null) {
            slots.m_128473_(String.valueOf(slot));
        } else {
            slots.m_128359_(String.valueOf(slot), abilityId.toString());
        }
        root(player).m_128365_(SLOTS, slots);
    }

    /** The game time at which an ability is usable again; zero when free. */
    public static long getCooldown(Player player, ResourceLocation abilityId) {
        if (CoreConfig.NO_COOLDOWNS.get()) {
            return 0L;
        }
        // The switch masks stored ready times without erasing them.
        return root(player).m_128469_(COOLDOWNS).m_128454_(abilityId.toString());
    }

    /** Clears every cooldown. */
    public static void clearCooldowns(Player player) {
        root(player).m_128365_(COOLDOWNS, new CompoundTag());
    }

    static void setCooldown(Player player, ResourceLocation abilityId, long readyAt) {
        // Under either switch nothing is written, so any earlier ready time stays in place.
        if (CoreConfig.NO_COOLDOWNS.get() || FreeUse.moves(player)) {
            return;
        }
        CompoundTag cooldowns = root(player).m_128469_(COOLDOWNS);
        cooldowns.m_128356_(abilityId.toString(), readyAt);
        // Keep the total so the hotbar can sweep from full to empty.
        cooldowns.m_128405_(abilityId + "#total",
                (int) Math.max(1, readyAt - player.m_9236_().m_46467_()));
        root(player).m_128365_(COOLDOWNS, cooldowns);
    }

    /** The length, in ticks, of the recovery that last started. */
    public static int getCooldownTotal(Player player, ResourceLocation abilityId) {
        // This sits in the same compound as the ready time, so clearCooldowns wipes it too. Unlike
        // getCooldown, it ignores the no-cooldown switch.
        return root(player).m_128469_(COOLDOWNS).m_128451_(abilityId + "#total");
    }

    /** How many boxes the user has touched so far. */
    public static int getBoxesTouched(Player player) {
        return root(player).m_128451_(BOXES_TOUCHED);
    }

    public static void touchBox(Player player) {
        root(player).m_128405_(BOXES_TOUCHED, getBoxesTouched(player) + 1);
    }

    public static void setBoxesTouched(Player player, int count) {
        root(player).m_128405_(BOXES_TOUCHED, Math.max(0, count));
    }

    /** The madness held under the sin; zero while the madness game rule is off. */
    public static int getMadness(Player player) {
        // The stored value is kept while the rule is off and reads back once it is on again.
        if (!player.m_9236_().m_46469_().m_46207_(CoreEvents.MADNESS_RULE)) {
            return 0;
        }
        return root(player).m_128451_(MADNESS);
    }

    /**
     * Adds madness. A carried sin only builds it in an unfit wielder, scaled
     * by the strain; a holder takes double.
     */
    public static void addMadness(Player player, int amount) {
        if (amount <= 0 || !CoreConfig.MADNESS.get()
                || !player.m_9236_().m_46469_().m_46207_(CoreEvents.MADNESS_RULE)) {
            return;
        }
        Authority sin = getSin(player);
        if (sin != null) {
            if (!Compatibility.isUnfit(player, sin)) {
                return;
            }
            // Worked case: 3 madness with a strain factor of 2 on a holder lands as 3 × 2 × 2 =
            // 12. A fit wielder of a carried sin gains nothing, and without a sin only the holder
            // doubling applies.
            amount *= Compatibility.strainFactor(player, sin);
        }
        if (isRbdHolder(player)) {
            amount *= 2;
        }
        int before = getMadness(player);
        root(player).m_128405_(MADNESS, before + amount);
        // Both values go to the crossing check so it sees the jump as one step. The rule was
        // checked on entry, so before is the stored value, not the zero a disabled rule would
        // report.
        Madness.onCrossed(player, before, before + amount);
    }

    /** Sets the madness directly; a debug hook, not gameplay. */
    public static void setMadnessForDebug(Player player, int value) {
        // Bypasses the config switch, the game rule and the crossing check. Negatives store 0.
        root(player).m_128405_(MADNESS, Math.max(0, value));
    }

    /** Whether the user can see what is meant to be unseeable: carrier or holder. */
    public static boolean canSeeUnseen(Player player) {
        return hasSin(player) || isRbdHolder(player);
    }

    /** Whether the user carries the holder flag. */
    public static boolean isRbdHolder(Player player) {
        // Read beside the root tag, so copyOnRespawn, which moves only the root, does not carry
        // this flag.
        return player.getPersistentData().m_128471_(RBD_HOLDER_TAG);
    }

    static void copyOnRespawn(Player original, Player clone) {
        CompoundTag old = original.getPersistentData();
        // With no root on the original, the clone keeps whatever it already has.
        if (old.m_128441_(ROOT)) {
            clone.getPersistentData().m_128365_(ROOT, old.m_128469_(ROOT).m_6426_());
        }
    }
}
