package com.alvevo.authcore;

import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * A player's compatibility with each authority, kept in the player's
 * persistent NBT as 0..1000 units (tenths) and read as 0..100.
 */
public final class Compatibility {

    /** NBT key of the compatibility compound. */
    private static final String ROOT = "ReAuthCompat";

    /** The readable scale's top. */
    public static final int MAX = 100;

    /** Storage unit: tenths of a percent. */
    private static final int UNITS = 10;

    private Compatibility() {
    }

    private static CompoundTag root(Player player) {
        CompoundTag persisted = player.getPersistentData();

        // The compound is created when missing, so even a plain get writes an empty compound into
        // the persistent NBT.
        if (!persisted.m_128441_(ROOT)) {
            persisted.m_128365_(ROOT, new CompoundTag());
        }

        return persisted.m_128469_(ROOT);
    }

    public static int get(Player player, ResourceLocation sinId) {
        // Integer division drops the tenths: a stored 457 reads as 45.
        return root(player).m_128451_(sinId.toString()) / UNITS;
    }

    /**
     * @param delta in percent of the configured compatibility maximum;
     *              positive improves, negative degrades
     */
    public static void shift(Player player, ResourceLocation sinId, int delta) {
        if (delta == 0) {
            return;
        }

        // With COMPATIBILITY_MAX at 100, a delta of 5 gives 50 units (5 points). At 200 it gives
        // 25 units, which reads as 2.
        int units = delta * UNITS * 100
                / CoreConfig.COMPATIBILITY_MAX.get();

        // Gains are scaled; losses are not.
        if (units > 0) {
            // gainScale is a percentage. A small gain can round to 0 and is then dropped below.
            units = units * gainScale(player, sinId) / 100;
        }

        if (units == 0) {
            return;
        }

        String key = sinId.toString();
        // Clamped to 0..1000 stored units, which is the 0..100 readable range.
        int next = Math.max(0, Math.min(1000, root(player).m_128451_(key) + units));
        root(player).m_128405_(key, next);
        Witches.reached(player, sinId, next / UNITS);
    }

    /** Gain percentage from this sin's score against the best other score. */
    public static int gainScale(Player player, ResourceLocation sinId) {
        int own = get(player, sinId);
        int rival = 0;

        // The rival is the highest score among all other authorities, virtues included, and 0 when
        // there are none.
        for (Authority other : AuthorityRegistry.all()) {
            if (!other.id().equals(sinId)) {
                rival = Math.max(rival, get(player, other.id()));
            }
        }

        return Curves.gainScale(own, rival);
    }

    public static void shift(Player player, Authority authority, int delta) {
        shift(player, authority.id(), delta);
    }

    public static void set(Player player, ResourceLocation sinId, int percent) {
        // Takes a readable percent and stores units, so 73 becomes 730.
        root(player).m_128405_(sinId.toString(),
                Math.max(0, Math.min(MAX, percent)) * UNITS);
    }

    /** The authority this player suits best; null when none scores above 0. */
    public static Authority best(Player player) {
        Authority best = null;
        int score = 0;

        for (Authority authority : AuthorityRegistry.all()) {
            int got = get(player, authority.id());

            // The comparison is strict, so on a tie the first in registry order wins; virtues are
            // not skipped.
            if (got > score) {
                score = got;
                best = authority;
            }
        }

        return best;
    }

    public static int strainFactor(Player player, Authority authority) {
        return Curves.strainFactor(get(player, authority.id()), authority.threshold(), MAX);
    }

    /**
     * The share of an ability's base damage, from the curve in {@link Curves}
     * (100 when damage scaling is off), times the configured damage multiplier.
     *
     * @return a percentage
     */
    public static int damageScale(Player player, Authority authority) {
        int scale = CoreConfig.SCALE_DAMAGE.get()
                ? Curves.damageScale(
                        get(player, authority.id()), authority.threshold(), MAX) : 100;
        // The multiplier applies even when scaling is off: 100 times 1.5 gives 150.
        return (int) Math.round(
                scale * CoreConfig.DAMAGE_MULTIPLIER.get());
    }

    /**
     * The share of the base cooldown, from the curve in {@link Curves}.
     *
     * @return a percentage, 100 when cooldown scaling is off
     */
    public static int cooldownScale(Player player, Authority authority) {
        if (!CoreConfig.SCALE_COOLDOWNS.get()) {
            return 100;
        }

        return Curves.cooldownScale(
                get(player, authority.id()), authority.threshold(), MAX);
    }

    /** Below the authority's threshold. */
    public static boolean isUnfit(Player player, Authority authority) {
        // The comparison is strict, so a score equal to the threshold counts as fit.
        return get(player, authority.id()) < authority.threshold();
    }

    /** Carries the compatibility record over to the respawned player. */
    static void copyOnRespawn(Player original,
                              Player clone) {
        CompoundTag old = original.getPersistentData();

        // Copied only when present; otherwise the clone keeps whatever record it already has.
        if (old.m_128441_(ROOT)) {
            clone.getPersistentData().m_128365_(ROOT, old.m_128469_(ROOT).m_6426_());
        }
    }
}
