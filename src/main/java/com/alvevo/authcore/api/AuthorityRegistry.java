/*
 * A static registry shared across the whole process, keyed by authority id. The linked map keeps
 * insertion order, so all() lists authorities in registration order. Registering works until
 * freeze() is called, after which register throws.
 */
package com.alvevo.authcore.api;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Where authorities are registered, indexed by {@link Authority#id()}. */
public final class AuthorityRegistry {

    private static final Map<ResourceLocation, Authority> ENTRIES = new LinkedHashMap<>();
    private static boolean frozen = false;

    private AuthorityRegistry() {
    }

    /** Register during common setup. Ids must be unique. */
    public static void register(Authority authority) {
        if (frozen) {
            throw new IllegalStateException(
                    "Too late to register " + authority.id()
                  + ": register during common setup, not after the server has started.");
        }
        // putIfAbsent keeps the first entry and returns it, so a duplicate id fails without
        // replacing anything.
        Authority clash = ENTRIES.putIfAbsent(authority.id(), authority);
        if (clash != null) {
            throw new IllegalStateException("Two Authorities claim the id " + authority.id());
        }
    }

    public static Authority get(ResourceLocation id) {
        return ENTRIES.get(id);
    }

    public static Collection<Authority> all() {
        // A read-only live view: later registrations show through, but it cannot add or remove
        // entries.
        return Collections.unmodifiableCollection(ENTRIES.values());
    }

    /** After this, registering throws. */
    public static void freeze() {
        frozen = true;
    }

}
