package com.alvevo.authcore.divine;

import com.alvevo.authcore.CoreConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * <p>Every registered Divine Protection, by id, in registration order.</p>
 *
 * <p>Entries are added during common setup; once {@link #freeze()} has been
 * called no more can be registered.</p>
 */
public final class DivineRegistry {

    /**
     * Insertion order is kept, so all() and ofRarity() list protections in registration order, and
     * the draw indexes into that order.
     */
    private static final Map<ResourceLocation, DivineProtection> ENTRIES = new LinkedHashMap<>();

    /** true once {@link #freeze()} ran; past that {@link #register} throws. */
    private static boolean frozen;

    private DivineRegistry() {}

    /**
     * <p>Adds a protection to the pool. Call from common setup.</p>
     *
     * <p>{@code id} must be unique; a second protection with the same id throws.</p>
     *
     * @return the protection, so protections can be declared as static constants
     */
    public static DivineProtection register(DivineProtection protection) {
        if (frozen)
            throw new IllegalStateException("Too late to register " + protection.id()
                    + ": register during common setup, not after the server has started.");
        // putIfAbsent keeps the first registration; the duplicate throws without replacing it.
        if (ENTRIES.putIfAbsent(protection.id(), protection) != null)
            throw new IllegalStateException("Two Divine Protections claim the id " + protection.id());
        return protection;
    }

    public static DivineProtection get(ResourceLocation id) {
        return id == null ? null : ENTRIES.get(id);
    }

    public static Collection<DivineProtection> all() {
        // A read-only view over the live map, not a copy.
        return Collections.unmodifiableCollection(ENTRIES.values());
    }

    /** every protection of a tier. */
    public static List<DivineProtection> ofRarity(DivineRarity rarity) {
        // A fresh list per call, so callers may change it. It filters on rarity(), which applies
        // the config's overrides through rarityOf.
        List<DivineProtection> found = new ArrayList<>();
        for (DivineProtection p : ENTRIES.values())
            if (p.rarity() == rarity) found.add(p);
        return found;
    }

    /**
     * <p>The tier a protection actually <em>rolls</em> at. A config line
     * {@code "id=tier"} re-grades it; otherwise the
     * {@link DivineProtection#defaultRarity() default} stands. Matches either the
     * full id string or just the path
     * ({@code "reauthcore:creation=common"} or {@code "creation=common"}).
     * A tier key that doesn't resolve is ignored rather than thrown.</p>
     */
    public static DivineRarity rarityOf(DivineProtection protection) {
        // One catch covers the whole scan, so a config read failing anywhere falls through to the
        // default.
        try {
            String id = protection.id().toString();
            String path = protection.id().m_135815_();
            for (Object entry : CoreConfig.DIVINE_RARITY_OVERRIDES.get()) {
                String s = String.valueOf(entry);
                int eq = s.indexOf('=');
                // Skips entries with no '=' or with nothing before it.
                if (eq <= 0) continue;
                String who = s.substring(0, eq).trim();
                // The id match is exact and case-sensitive after trimming; only the tier name is
                // case-insensitive.
                if (!who.equals(id) && !who.equals(path)) continue;
                DivineRarity moved = DivineRarity.byKey(s.substring(eq + 1).trim());
                // The first entry that resolves wins: with "creation=bogus" then "creation=rare",
                // the result is RARE.
                if (moved != null) return moved;
                // listed but the tier didn't resolve: keep looking, else the default
            }
        } catch (RuntimeException unloadedConfig) {
            // config not loaded yet: use the default
        }
        return protection.defaultRarity();
    }

    /**
     * <p>Whether a protection is in the roll pool: it must be
     * {@link DivineProtection#rollable() rollable} itself and not be listed by
     * id (full or path) in {@code divine.neverRolled}. If the config isn't
     * loaded yet, only the protection's own flag counts.</p>
     */
    public static boolean rollable(DivineProtection protection) {
        if (!protection.rollable()) return false;
        try {
            String id = protection.id().toString();
            String path = protection.id().m_135815_();
            for (Object entry : CoreConfig.DIVINE_NEVER_ROLLED.get()) {
                // Trimmed, but compared case-sensitively against the full id or the path.
                String s = String.valueOf(entry).trim();
                if (s.equals(id) || s.equals(path)) return false;
            }
        } catch (RuntimeException unloadedConfig) {
            // config not loaded yet: nothing is excluded
        }
        return true;
    }

    public static boolean isEmpty() {
        return ENTRIES.isEmpty();
    }

    /**
     * <p>Ends registration: {@link #register} throws after this.</p>
     */
    public static void freeze() {
        frozen = true;
    }
}
