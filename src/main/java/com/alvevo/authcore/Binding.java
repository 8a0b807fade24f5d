package com.alvevo.authcore;

import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.authcore.api.Variant;
import com.alvevo.authcore.divine.DivineData;
import com.alvevo.authcore.divine.DivineRoll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Puts an authority on a player: confirmation, claims, virtues and slots —
 * one path for every caller.
 */
public final class Binding {

    /**
     * Results of one bind attempt. WARNED and CONFIRM_FIT mean nothing was applied yet; only an
     * offer was recorded.
     */
    public enum Result {
        BOUND,
        TAKEN,
        /** Bound, but below the authority's compatibility threshold. */
        BOUND_UNFIT,
        /** No room for this authority. */
        ALREADY_SINFUL,
        /** Unfit — offered, NOT applied until confirmed. */
        WARNED,
        /** Fit — offered, applied once confirmed. */
        CONFIRM_FIT,
        /** A virtue, or nothing compatible to bind. */
        INCOMPATIBLE,
        /** An RBD holder who cannot take this. */
        ENVIOUS,
        /** An RBD holder who received the sin's virtue instead. */
        VIRTUE
    }

    private Binding() {
    }

    /** Ticks an offer stays open for confirmation. */
    private static final long WINDOW = 60L;

    private record Offer(ResourceLocation authority, long at, int slot) {
    }

    /**
     * Each player has one open offer, and a new offer replaces the old one. An offer is dropped
     * only when bind confirms it.
     */
    private static final Map<UUID, Offer> OFFERED =
            new HashMap<>();

    /** A standing offer for THIS authority, from THIS selected slot, recent enough. */
    private static boolean confirming(Player player, Authority authority) {
        Offer offer = OFFERED.get(player.m_20148_());

        if (offer == null) {
            return false;
        }

        if (!offer.authority().equals(authority.id())) {
            return false;
        }

        // The offer is tied to the hotbar slot it was made from.
        if (offer.slot() != player.m_150109_().f_35977_) {
            return false;
        }

        // The window is inclusive: an offer made at 1000 still confirms at 1060 but not at 1061.
        return player.m_9236_().m_46467_() - offer.at() <= WINDOW;
    }

    private static void offer(Player player, Authority authority) {
        OFFERED.put(player.m_20148_(),
                new Offer(authority.id(), player.m_9236_().m_46467_(),
                        player.m_150109_().f_35977_));
    }

    private static void forget(Player player) {
        OFFERED.remove(player.m_20148_());
    }

    public static Result bind(Player player, Authority authority) {
        return bind(player, authority, false);
    }

    /** Records the offer first, so the bind applies without a separate preview. */
    public static Result bindConfirmed(Player player, Authority authority, boolean fromBox) {
        // The offer carries the current time and slot, so the bind below finds it open and applies
        // at once, unless an earlier check returns first.
        offer(player, authority);
        return bind(player, authority, fromBox);
    }

    /**
     * Room, virtue and claim checks run before the preview, so a refused authority never leaves an
     * offer. A second call for the same authority from the same slot within WINDOW applies it.
     */
    public static Result bind(Player player, Authority authority, boolean fromBox) {
        // An RBD holder without multiple authorities goes down the invidia path.
        if (AuthData.isRbdHolder(player)
                && !CoreConfig.MULTIPLE_AUTHORITY.get()) {
            return invidia(player, authority);
        }

        if (!AuthData.hasRoomFor(player, authority, fromBox)) {
            return Result.ALREADY_SINFUL;
        }

        if (authority.isVirtue()) {
            return Result.INCOMPATIBLE;
        }

        AuthorityClaims claims = AuthorityClaims.of(player.m_9236_());

        if (claims != null && claims.isTaken(authority, player.m_20148_())) {
            return Result.TAKEN;
        }

        // A preview first, which records an offer; the bind applies on confirmation.
        if (!confirming(player, authority)) {
            offer(player, authority);
            return Compatibility.isUnfit(player, authority)
                    ? Result.WARNED : Result.CONFIRM_FIT;
        }

        // The offer is forgotten before applying, so the next call starts a fresh preview.
        forget(player);

        // An unfit authority is still applied on confirmation; only the result differs.
        if (Compatibility.isUnfit(player, authority)) {
            take(player, authority);
            return Result.BOUND_UNFIT;
        }

        take(player, authority);
        return Result.BOUND;
    }

    /**
     * For an RBD holder: in single player (or with the box-gives-virtue rule)
     * a sin grants its virtue instead, once; otherwise the result is envious.
     */
    private static Result invidia(Player player, Authority authority) {
        if (authority.isVirtue()) {
            return Result.ENVIOUS;
        }

        // && binds tighter than ||, so the BOX_GIVES_VIRTUE rule alone is enough, even when the
        // server check fails.
        boolean singlePlayer = player.m_20194_() != null
                && player.m_20194_().m_129792_()
                || player.m_9236_().m_46469_().m_46207_(CoreEvents.BOX_GIVES_VIRTUE);

        Authority virtue = authority.virtue() == null ? null
                : AuthorityRegistry.get(authority.virtue());

        // The hasVirtue check makes the swap happen at most once per virtue.
        if (!singlePlayer || virtue == null || AuthData.hasVirtue(player, virtue)) {
            return Result.ENVIOUS;
        }

        AuthorityClaims claims = AuthorityClaims.of(player.m_9236_());

        // This checks the sin's claim, not the virtue's.
        if (claims != null && claims.isTaken(authority, player.m_20148_())) {
            return Result.TAKEN;
        }

        // VIRTUE is returned even if take defers or refuses the virtue, and the sin is still
        // marked below.
        take(player, virtue);

        // The sin itself is marked as claimed by no player.
        if (claims != null) {
            // unbind(Player, Authority) releases this mark again when the virtue is dropped.
            claims.claim(authority, AuthorityClaims.NOT_A_PLAYER);
        }

        return Result.VIRTUE;
    }

    /** The virtue paired with a sin, or null. */
    public static Authority virtuOf(Authority sin) {
        return sin == null || sin.virtue() == null
                ? null : AuthorityRegistry.get(sin.virtue());
    }

    /** Binds the authority the player is most compatible with. */
    public static Result bindByCompatibility(Player player) {
        return bindByCompatibility(player, false);
    }

    /**
     * @param fromBox whether the bind comes from a box, which may stack it
     *                beside a sin already held
     */
    public static Result bindByCompatibility(Player player, boolean fromBox) {
        if (AuthData.isRbdHolder(player)
                && !CoreConfig.MULTIPLE_AUTHORITY.get()) {
            // The requested sin is not used here; the free sin is chosen for the player. null
            // means there is nothing left to swap.
            Authority fallen = freeVirtueSin(player);
            return fallen == null ? Result.ENVIOUS : invidia(player, fallen);
        }

        if (AuthData.hasSin(player) && !AuthData.stacks(fromBox)) {
            return Result.ALREADY_SINFUL;
        }

        // A stack picks the best sin there is still room for.
        Authority best = AuthData.hasSin(player) ? bestStillFree(player, fromBox)
                : Compatibility.best(player);

        if (best == null) {
            return AuthData.hasSin(player) ? Result.ALREADY_SINFUL
                    : Result.INCOMPATIBLE;
        }

        // Compatibility.best does not skip virtues, so a virtue picked there comes back as
        // INCOMPATIBLE. This call also goes through the preview, so the first call only makes an
        // offer.
        return bind(player, best, fromBox);
    }

    /** The unclaimed sin with the highest compatibility whose virtue the player
     *  lacks; ties are broken at random. */
    private static Authority freeVirtueSin(Player player) {
        AuthorityClaims claims = AuthorityClaims.of(player.m_9236_());
        List<Authority> best = new ArrayList<>();
        // Starting at -1 lets a sin scoring 0 qualify, unlike bestStillFree and
        // Compatibility.best, which need a score above 0.
        int score = -1;

        for (Authority authority : AuthorityRegistry.all()) {
            Authority v = virtuOf(authority);

            if (authority.isVirtue() || v == null
                    || AuthData.hasVirtue(player, v)) {
                continue;
            }

            if (claims != null && claims.isTaken(authority, player.m_20148_())) {
                continue;
            }

            int got = Compatibility.get(player, authority.id());

            if (got > score) {
                score = got;
                best.clear();
            }

            // This runs after a new maximum clears the list, so the new leader is added and equal
            // scores accumulate. Scores 3, 5, 5 leave two candidates.
            if (got == score) {
                best.add(authority);
            }
        }

        return best.isEmpty() ? null
                : best.get(player.m_217043_().m_188503_(best.size()));
    }

    /** The most compatible sin the player still has room for; null when none scores above 0. */
    private static Authority bestStillFree(Player player, boolean fromBox) {
        Authority best = null;
        int score = 0;

        for (Authority authority : AuthorityRegistry.all()) {
            if (authority.isVirtue()
                    || !AuthData.hasRoomFor(player, authority, fromBox)) {
                continue;
            }

            int got = Compatibility.get(player, authority.id());

            // The comparison is strict, so on a tie the first in registry order wins.
            if (got > score) {
                score = got;
                best = authority;
            }
        }

        return best;
    }

    /** Takes recorded while deferring, one per player, applied later. */
    private static final Map<UUID, Authority> DEFERRED =
            new HashMap<>();

    /**
     * One flag for all players; it stays on until it is switched off.
     */
    private static boolean deferTakes;

    /** While on, {@link #take} only records the authority. */
    public static void deferTakes(boolean on) {
        deferTakes = on;
    }

    /** The authority waiting to be taken, or null. */
    public static Authority deferred(Player player) {
        return DEFERRED.get(player.m_20148_());
    }

    /**
     * The entry is removed before take. If deferring is still on, take records it again instead of
     * applying it.
     */
    public static void applyDeferred(Player player) {
        Authority sin = DEFERRED.remove(player.m_20148_());

        if (sin != null) {
            take(player, sin);
        }
    }

    public static void take(Player player, Authority authority) {
        if (deferTakes) {
            // A later take overwrites an earlier one for the same player.
            DEFERRED.put(player.m_20148_(), authority);
            return;
        }

        // A divine blessing refuses the authority (configurable).
        if (CoreConfig.DIVINE_BLESSED_REFUSES_WITCH.get() && DivineData.isBlessed(player)) {
            // This returns before claiming, so a refused authority leaves no claim and no data.
            return;
        }

        // Otherwise the authority may override: owned divine blessings are revoked.
        if (CoreConfig.DIVINE_AUTHORITY_OVERRIDES.get()
                && player instanceof ServerPlayer sp) {
            // Only a ServerPlayer is affected, and every owned divine blessing is revoked, not
            // just one.
            for (ResourceLocation id : DivineData.ownedIds(sp)) {
                DivineRoll.revoke(sp, id);
            }
        }

        AuthorityClaims claims = AuthorityClaims.of(player.m_9236_());

        if (claims != null) {
            // Virtues and sins alike are claimed before their data is written.
            claims.claim(authority, player.m_20148_());
        }

        if (authority.isVirtue()) {
            Variant variant = roll(player, authority);
            AuthData.addVirtue(player, authority,
                    variant == null ? null : variant.id());
            Abilities.ensureSlots(player);
            return;
        }

        // A different sin while one is held is added as an extra sin.
        if (AuthData.hasSin(player) && !AuthData.getSin(player).id().equals(authority.id())) {
            Variant variant = roll(player, authority);
            AuthData.addExtraSin(player, authority,
                    variant == null ? null : variant.id());
            AuthData.addToWheel(player, authority);
            Abilities.ensureSlots(player);
            return;
        }

        // Reached with no sin held or with the same sin again; the same sin is set again and its
        // variant rerolled.
        AuthData.setSin(player, authority);
        AuthData.setVariant(player, roll(player, authority));
        AuthData.addToWheel(player, authority);
        Abilities.ensureSlots(player);
    }

    /** Roll the variant (weighted). null when the authority has none. */
    private static Variant roll(Player player, Authority authority) {
        List<Variant> variants = authority.variants();

        if (variants.isEmpty()) {
            return null;
        }

        int total = 0;

        for (Variant v : variants) {
            total += v.weight();
        }

        int pick = player.m_217043_().m_188503_(total);

        for (Variant v : variants) {
            // With weights 3 and 1 the total is 4. A pick of 2 drops to -1 on the first variant; a
            // pick of 3 reaches -1 only on the second.
            pick -= v.weight();

            if (pick < 0) {
                return v;
            }
        }

        // Reached only if the pick never goes negative.
        return variants.get(variants.size() - 1);
    }

    /** Drops the sin, extra sins, every virtue and all slots. */
    public static void unbind(Player player) {
        // Virtues go through the single-authority unbind, so their claims and NOT_A_PLAYER sins
        // are released. The sins below have their claims released, then are cleared.
        for (Authority v : AuthData.getVirtues(player)) {
            unbind(player, v);
        }

        AuthorityClaims claims = AuthorityClaims.of(player.m_9236_());

        if (claims != null) {
            for (Authority sin : AuthData.getSins(player)) {
                claims.release(sin);
            }
        }

        AuthData.setSin(player, null);
        AuthData.setVariant(player, null);
        AuthData.clearExtraSins(player);
        AuthData.clearWheel(player);

        // All seven slots are emptied and are not rebuilt here.
        for (int i = 0; i < Abilities.MAX_SLOTS; i++) {
            AuthData.setSlot(player, i, null);
        }
    }

    /**
     * Removes one authority, whether held as a virtue, the main sin or an
     * extra sin, and clears the slots.
     *
     * @return false when the player did not carry it
     */
    public static boolean unbind(Player player, Authority authority) {
        if (!AuthData.carries(player, authority.id())) {
            return false;
        }

        AuthorityClaims claims = AuthorityClaims.of(player.m_9236_());

        if (authority.isVirtue()) {
            AuthData.removeVirtue(player, authority);

            if (claims != null) {
                claims.release(authority);

                // Sins of this virtue claimed by no player are released with it.
                for (Authority sin : AuthorityRegistry.all()) {
                    // This matches sins paired with this virtue whose holder is NOT_A_PLAYER,
                    // which are the marks left by invidia.
                    if (authority.id().equals(sin.virtue())
                            && AuthorityClaims.NOT_A_PLAYER
                                    .equals(claims.holderOf(sin))) {
                        claims.release(sin);
                    }
                }
            }
        } else if (authority.equals(AuthData.getSin(player))) {
            // The first extra sin, if any, becomes the main sin.
            List<Authority> waiting = AuthData.getExtraSins(player);

            if (waiting.isEmpty()) {
                AuthData.setSin(player, null);
                AuthData.setVariant(player, null);
            } else {
                Authority heir = waiting.get(0);
                // The variant is read before removeExtraSin, so the heir keeps the variant it
                // rolled as an extra sin.
                Variant inherited = AuthData.getExtraSinVariant(player, heir);
                AuthData.removeExtraSin(player, heir);
                AuthData.setSin(player, heir);
                AuthData.setVariant(player, inherited);
            }
        } else {
            AuthData.removeExtraSin(player, authority);
        }

        if (claims != null && !authority.isVirtue()) {
            claims.release(authority);
        }

        for (int i = 0; i < Abilities.MAX_SLOTS; i++) {
            AuthData.setSlot(player, i, null);
        }

        // Slots are cleared, then rebuilt from what remains.
        Abilities.ensureSlots(player);
        return true;
    }
}
