package com.alvevo.authcore.api;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The two keys every authority presses, and a different thing under each one.
 *
 * <p>Actions are registered per key and authority namespace; fallbacks
 * registered with {@link #registerAny} are tried when the active namespace
 * has none.
 */
public final class AuthorityKeys {
    public enum Key { TAUNT, POWER }

    private static final Map<Key, Map<String, Runnable>> ACTIONS = new EnumMap<>(Key.class);

    private AuthorityKeys() {}

    public static void register(Key key, String namespace, Runnable action) {
        // A later register for the same key and namespace replaces the earlier action.
        ACTIONS.computeIfAbsent(key, k -> new HashMap<>()).put(namespace, action);
    }

    /** Whether anything answered. */
    public static boolean press(Key key, String activeNamespace) {
        // A null namespace goes straight to the fallbacks.
        Runnable action = activeNamespace == null ? null
                : ACTIONS.getOrDefault(key, Map.of()).get(activeNamespace);
        if (action != null) { action.run(); return true; }
        // Nothing for the active namespace: try the fallbacks in order.
        for (BooleanSupplier any : ANY.getOrDefault(key, List.of()))
            if (any.getAsBoolean()) return true;
        return false;
    }

    private static final Map<Key, List<BooleanSupplier>> ANY = new EnumMap<>(Key.class);

    public static void registerAny(Key key, BooleanSupplier action) {
        // Fallbacks are tried in registration order, and the first one to return true stops the
        // rest. One returning false lets the next try.
        ANY.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(action);
    }
}
