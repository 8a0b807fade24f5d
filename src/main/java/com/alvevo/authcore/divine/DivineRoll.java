package com.alvevo.authcore.divine;

import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.api.AutoLogs;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

/**
 * <p>Everything that happens to a Divine Protection after it is registered:
 * deciding who has one, granting and taking it, the Blessed One, and the
 * reroll reset.</p>
 */
public final class DivineRoll {

    private DivineRoll() {}

    // Born-with roll

    /**
     * <p>Rolls a player's Divine Protections the <em>first</em> time they spawn. The {@code rolled} flag keeps
     * a respawn (or a second login) from granting a second set.</p>
     */
    public static void rollOnSpawn(ServerPlayer player) {
        if (!CoreConfig.DIVINE_ROLL_ON_SPAWN.get()) return;
        if (DivineData.rolled(player)) return;      // born once, ever
        if (DivineRegistry.isEmpty()) return;     // nothing registered == nothing to roll

        // Set before anything can return early, so a player who ends up with nothing (none chance,
        // empty pool, declined grant) keeps nothing and is never rolled again.
        DivineData.setRolled(player, true);

        // 1 in N chance to be the Blessed One; the event may supply the born-with protection
        int chance = CoreConfig.DIVINE_BLESSED_ONE_IN.get();
        DivineProtection born = null;
        // The draw hits with probability 1/chance, so 1 always hits and zero or less disables it.
        // bless runs only after a hit; if someone else holds the claim it returns false and the
        // normal path below runs.
        if (chance > 0 && player.m_217043_().m_188503_(chance) == 0
                && bless(player)) {
            DivineEvent.Blessed event = new DivineEvent.Blessed(player);
            MinecraftForge.EVENT_BUS.post(event);
            // bornWith may be null. The player then gets the normal roll below but stays flagged
            // blessed, so gets no extras.
            born = event.bornWith();
        }

        // Otherwise a chance (in percent) to be born with none, else a normal roll.
        if (born == null) {
            // The config value is a percentage: 10.0 returns here about one time in ten, 0 never,
            // 100 always. The rolled flag is already set, so this is final.
            if (player.m_217043_().m_188500_() * 100.0 < CoreConfig.DIVINE_NONE_CHANCE.get()) return;
            born = roll(player.m_217043_(), player.f_8924_);
        }
        if (born == null) return;

        // The grant may be declined by the authority override or capacity; discover then does
        // nothing because the player doesn't hold it.
        grant(player, born, true);
        if (CoreConfig.DIVINE_REVEAL_ON_SPAWN.get()) discover(player, born);

        // a Blessed One gets no extras; everyone else may roll more.
        if (!DivineData.isBlessed(player))
            for (DivineProtection extra : rollExtras(player, born))
                if (CoreConfig.DIVINE_REVEAL_ON_SPAWN.get()) discover(player, extra);
    }

    /**
     * <p>How many Divine Protections a player is born with: usually one, occasionally more. Tries quadruple,
     * triple and double in that order, each with its own 1 in N chance, skipping counts above
     * {@code DIVINE_MULTI_MAX}. Always 1 when multi-born is off.</p>
     */
    public static int bornCount(RandomSource random) {
        if (!CoreConfig.DIVINE_MULTI_BORN.get()) return 1;
        int max = CoreConfig.DIVINE_MULTI_MAX.get();
        int[] odds = {
                CoreConfig.DIVINE_QUADRUPLE_ONE_IN.get(),
                CoreConfig.DIVINE_TRIPLE_ONE_IN.get(),
                CoreConfig.DIVINE_DOUBLE_ONE_IN.get()
        };
        for (int i = 0; i < odds.length; i++) {
            int count = 4 - i;                       // 4 quadruple, 3 triple, 2 double
            // Because of short-circuiting, a count over the cap or with odds of zero or less draws
            // no random number. With odds {100, 20, 5} and max 3, quadruple is skipped, triple is
            // 1 in 20, and double is 19/20 × 1/5 = 19%.
            if (count <= max && odds[i] > 0 && random.m_188503_(odds[i]) == 0)
                return count;
        }
        return 1;
    }

    /** rolls and grants the protections after {@code first}, all distinct; returns those actually granted. */
    private static List<DivineProtection> rollExtras(ServerPlayer player, DivineProtection first) {
        int count = bornCount(player.m_217043_());
        // Slots record the rolled count even if fewer extras end up granted.
        DivineData.setSlots(player, count);
        List<DivineProtection> given = new ArrayList<>();
        // already-drawn ids, so the extras stay distinct
        Set<ResourceLocation> drawn = new HashSet<>();
        drawn.add(first.id());
        // Starts at 1 because first is already held; a count of 1 grants nothing here.
        for (int i = 1; i < count; i++) {
            // extras may be Divine only if divine.multiBornExtrasMayBeDivine allows it
            DivineProtection extra = roll(player.m_217043_(), player.f_8924_,
                    drawn, CoreConfig.DIVINE_MULTI_EXTRAS_DIVINE.get());
            if (extra == null) break;
            // Added before granting so a declined draw is not drawn again.
            drawn.add(extra.id());
            // Not forced: capacity and the authority override can still decline an extra, even
            // during a reroll.
            if (grant(player, extra, true)) given.add(extra);
        }
        return given;
    }

    // ---- the Blessed One -----------------------------------------------

    /** the claim key of the Blessed One */
    public static final ResourceLocation BLESSED_CLAIM =
            new ResourceLocation("reauthcore", "blessed_one");

    /**
     * <p>Makes {@code player} the Blessed One and claims the title for them. When
     * {@code divine.blessedOnePerWorld} is on (or the config isn't loaded), fails if
     * someone else already holds the claim.</p>
     *
     * @return {@code false} when someone else already holds the claim and only one is allowed
     */
    public static boolean bless(ServerPlayer player) {
        DivineClaims claims = DivineClaims.of(player.f_8924_);
        UUID holder = claims.holderOf(BLESSED_CLAIM);
        // whether only one Blessed One is allowed; defaults to true when the config can't be read
        boolean onlyOne;
        try { onlyOne = CoreConfig.DIVINE_BLESSED_ONE_PER_WORLD.get(); }
        catch (RuntimeException notLoaded) { onlyOne = true; }
        // The current holder may be blessed again; the claim is simply taken again.
        if (onlyOne && holder != null && !holder.equals(player.m_20148_())) return false;
        claims.claim(BLESSED_CLAIM, player.m_20148_());
        DivineData.setBlessed(player, true);
        return true;
    }

    /** Removes the Blessed One flag from the player and releases their claim. */
    public static void unbless(ServerPlayer player) {
        DivineData.setBlessed(player, false);
        DivineClaims.of(player.f_8924_).release(BLESSED_CLAIM, player.m_20148_());
    }

    // revealing

    /**
     * <p>Reveals a protection a player already holds: sets its known bit and, the
     * first time, posts {@code Discovered}. No-op for one they don't hold or already knew.</p>
     *
     * @return whether this newly revealed it
     */
    public static boolean discover(ServerPlayer player, DivineProtection protection) {
        if (protection == null || !DivineData.has(player, protection.id())) return false;
        // markKnown returns false when the protection was already known, so Discovered fires at
        // most once per protection.
        if (!DivineData.markKnown(player, protection.id())) return false;
        MinecraftForge.EVENT_BUS.post(new DivineEvent.Discovered(player, protection));
        return true;
    }

    // rolling the dice

    /**
     * Draws one Divine Protection from the whole pool, Divine tier included.
     *
     * @param server used to skip claimed protections; null skips that check
     * @return the drawn protection (not granted), or null when nothing can be drawn
     */
    public static DivineProtection roll(RandomSource random, MinecraftServer server) {
        return roll(random, server, Set.of(), true);
    }

    /**
     * The general draw: picks a tier by weight, then one protection uniformly within it. Skips protections that
     * aren't {@link DivineRegistry#rollable rollable}, those in {@code exclude}, the Divine tier when
     * {@code allowDivine} is false, and, when {@code server} is given, claimed protections another player holds.
     * Tiers with nothing left or a weight of zero or less are left out.
     *
     * @return the drawn protection, or null when the pool is empty
     */
    public static DivineProtection roll(RandomSource random, MinecraftServer server,
                                        Set<ResourceLocation> exclude, boolean allowDivine) {
        DivineClaims claims = server == null ? null : DivineClaims.of(server);
        // drawable protections per tier
        Map<DivineRarity, List<DivineProtection>> tiers = new EnumMap<>(DivineRarity.class);
        double total = 0.0;
        for (DivineRarity rarity : DivineRarity.values()) {
            List<DivineProtection> inTier = new ArrayList<>();
            // A skipped Divine tier adds nothing to total, so with default weights the other tiers
            // share 99.
            if (allowDivine || rarity != DivineRarity.DIVINE) {
                for (DivineProtection p : DivineRegistry.ofRarity(rarity))
                    if (DivineRegistry.rollable(p) && !exclude.contains(p.id())
                            && !(claims != null && DivineClaims.governs(p)
                            && claims.holderOf(p.id()) != null)) inTier.add(p);
                double weight = rarity.weight();
                // Empty tiers and weights of zero or less stay out of the map, so their share goes
                // to the rest.
                if (!inTier.isEmpty() && !(weight <= 0.0)) {
                    tiers.put(rarity, inTier);
                    total += weight;
                }
            }
        }
        if (total <= 0.0) return null;

        // pick the tier by weight; the last tier catches rounding leftovers
        double pick = random.m_188500_() * total;
        DivineRarity last = null;
        for (var tier : tiers.entrySet()) {
            last = tier.getKey();
            pick -= tier.getKey().weight();
            if (pick <= 0.0) {
                List<DivineProtection> list = tier.getValue();
                return list.get(random.m_188503_(list.size()));
            }
        }
        // last is non-null here: a positive total means at least one tier was put in the map.
        List<DivineProtection> list = tiers.get(last);
        return list.get(random.m_188503_(list.size()));
    }

    // ---- granting, taking away, uniqueness -----------------------------

    /**
     * Whether the player may receive another protection: always when
     * {@code DIVINE_ANYONE_MAY_HOLD_MANY} is on, otherwise only while below their limit.
     */
    public static boolean canHoldAnother(Player player) {
        return CoreConfig.DIVINE_ANYONE_MAY_HOLD_MANY.get()
                || DivineData.count(player) < DivineData.limit(player);
    }

    /** {@link #grant(ServerPlayer, DivineProtection, boolean, boolean)} without forcing. */
    public static boolean grant(ServerPlayer player, DivineProtection protection, boolean awakening) {
        return grant(player, protection, awakening, false);
    }

    /**
     * Gives a protection to the player. Declines a duplicate, one claimed by another player, and, unless
     * forced, anyone over capacity or marked by the authority override. Fires
     * {@code Granted(player, protection, awakening)}.
     *
     * @param force skips the authority-override and capacity checks, and takes a claimed protection
     *              from its current holder
     * @return whether the player's protections changed
     */
    public static boolean grant(ServerPlayer player, DivineProtection protection, boolean awakening, boolean force) {
        // authority override: players with a sin, the Rbd or any virtue get none
        if (!force && CoreConfig.DIVINE_AUTHORITY_OVERRIDES.get()
                && (AuthData.hasSin(player) || AuthData.isRbdHolder(player) || !AuthData.getVirtues(player).isEmpty())) return false;
        if (!force && !canHoldAnother(player)) return false;
        // A duplicate is refused even when forced.
        if (DivineData.has(player, protection.id())) return false;
        // a claimed protection held by someone else is refused, or taken from them when forced
        if (DivineClaims.governs(protection)) {
            DivineClaims claims = DivineClaims.of(player.f_8924_);
            UUID holder = claims.holderOf(protection.id());
            // A claim already held by this player falls through and is taken again.
            if (holder != null && !holder.equals(player.m_20148_())) {
                if (!force) return false;
                // the old holder is stripped if online
                ServerPlayer old = player.f_8924_.m_6846_().m_11259_(holder);
                // An offline holder keeps it in their data until settleClaims finds the claim is
                // someone else's.
                if (old != null) revoke(old, protection.id());
            }
            claims.claim(protection.id(), player.m_20148_());
        }
        // No event unless the data actually changed.
        if (!DivineData.add(player, protection.id())) return false;
        MinecraftForge.EVENT_BUS.post(
                new DivineEvent.Granted(player, protection, awakening));
        return true;
    }

    /**
     * Removes a protection from the player and releases its claim. Fires {@code Revoked(player, protection)}.
     *
     * @return whether the player had it
     */
    public static boolean revoke(ServerPlayer player, ResourceLocation id) {
        if (!DivineData.remove(player, id)) return false;
        // The id may no longer be registered; Revoked then carries a null protection and the claim
        // is left alone.
        DivineProtection protection = DivineRegistry.get(id);
        // free the claim for anyone else
        if (protection != null && DivineClaims.governs(protection))
            DivineClaims.of(player.f_8924_).release(id, player.m_20148_());
        MinecraftForge.EVENT_BUS.post(
                new DivineEvent.Revoked(player, protection));
        return true;
    }

    /**
     * Strips every protection the player holds, clears their data, then rolls afresh: a forced grant of the
     * first draw plus any extras, all revealed. The player stays marked as rolled.
     */
    public static void reroll(ServerPlayer player) {
        // strip every owned protection first (each fires Revoked), then clear the data
        for (ResourceLocation id : DivineData.ownedIds(player))
            revoke(player, id);
        // Cleared only after the loop, so each owned id fires its own Revoked first.
        DivineData.clear(player);
        // Ignores the spawn-roll switch, the none chance and the Blessed One chance, and draws
        // from the whole pool, Divine included.
        DivineProtection born = roll(player.m_217043_(), player.f_8924_);
        if (born != null && grant(player, born, true, true)) {
            discover(player, born);
            for (DivineProtection extra : rollExtras(player, born))
                discover(player, extra);
        }
        // Set last so rollOnSpawn keeps skipping this player whatever the draw gave.
        DivineData.setRolled(player, true);
    }

    /**
     * Brings a player's data in line with {@link DivineClaims}: claims the Blessed One and owned protections
     * nobody holds, and drops the Blessed One flag or a protection whose claim now belongs to someone else.
     */
    static void settleClaims(ServerPlayer player) {
        DivineClaims claims = DivineClaims.of(player.f_8924_);

        // The Blessed One
        if (DivineData.isBlessed(player)) {
            UUID blessed = claims.holderOf(BLESSED_CLAIM);
            if (blessed == null) claims.claim(BLESSED_CLAIM, player.m_20148_()); // unclaimed: take it
            else if (!blessed.equals(player.m_20148_())) DivineData.setBlessed(player, false); // someone else has it
        }

        // claimed protections
        for (ResourceLocation id : DivineData.ownedIds(player)) {
            DivineProtection protection = DivineRegistry.get(id);
            // Unregistered ids and protections not governed by claims are kept untouched.
            if (protection == null || !DivineClaims.governs(protection)) continue;
            UUID holder = claims.holderOf(id);
            if (holder == null) claims.claim(id, player.m_20148_());          // unclaimed: take it
            else if (!holder.equals(player.m_20148_())) {
                revoke(player, id);                                          // someone else has it
                AutoLogs.chat(player, Component.m_237110_("divine.passed_on", protection.name())
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
        }
    }

    /**
     * The protection's name tinted in its tier colour, followed by the tier in parentheses.
     */
    public static Component describe(DivineProtection protection) {
        return Component.m_237119_()
                .m_7220_(protection.name().m_6881_().m_130940_(protection.rarity().format))
                .m_7220_(Component.m_237113_(" (").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(Component.m_237115_("divine.rarity." + protection.rarity().key)
                        .m_130940_(protection.rarity().format))
                .m_7220_(Component.m_237113_(")").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
