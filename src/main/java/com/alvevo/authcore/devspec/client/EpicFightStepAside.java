package com.alvevo.authcore.devspec.client;

import java.lang.reflect.Method;

/**
 * Switches the local player out of Epic Fight mode while armed and back once
 * disarmed. Methods are looked up by name: Epic Fight is an optional dependency
 * and must stay unlinked.
 */
final class EpicFightStepAside {

    /**
     * Ensures the class lookup is tried only once per session.
     */
    private static boolean looked;
    private static boolean present;
    private static Method cached;
    private static Method engine;
    private static Method enginePatch;

    /** Whether we switched the player to vanilla mode and owe a switch back. */
    private static boolean switched;

    private EpicFightStepAside() {
    }

    /** Switch to vanilla mode while armed; restore Epic Fight mode once disarmed. */
    static void tick(boolean armed) {
        // Does nothing unless armed now or a switch back is still owed.
        if (!armed && !switched) {
            return;
        }
        Object patch = patch();
        if (patch == null) {
            return;
        }
        try {
            // Read every tick, so a player who turns Epic Fight mode back on while armed is
            // switched out again.
            boolean inEpic = (Boolean) patch.getClass().getMethod("isEpicFightMode").invoke(patch);
            if (armed && inEpic) {
                patch.getClass().getMethod("toVanillaMode", boolean.class).invoke(patch, true);
                switched = true;
            } else if (!armed) {
                // Restore Epic Fight mode if it is not already on.
                if (!inEpic) {
                    patch.getClass().getMethod("toEpicFightMode", boolean.class).invoke(patch, true);
                }
                switched = false;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Any failure turns the integration off for the rest of the session, because looked
            // stays true.
            present = false;
        }
    }

    private static Object patch() {
        if (!looked) {
            looked = true;
            try {
                // Tries the capabilities accessor first, then falls back to the client engine
                // instance.
                Class<?> cap = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
                cached = cap.getMethod("getCachedLocalPlayerPatch");
                present = true;
            } catch (ReflectiveOperationException | LinkageError ignored) {
                try {
                    Class<?> engineClass = Class.forName("yesman.epicfight.client.ClientEngine");
                    engine = engineClass.getMethod("getInstance");
                    enginePatch = engineClass.getMethod("getPlayerPatch");
                    present = true;
                } catch (ReflectiveOperationException | LinkageError ex) {
                    present = false;
                }
            }
        }
        if (!present) {
            return null;
        }
        try {
            // The cached accessor takes precedence whenever it was found.
            return cached != null ? cached.invoke(null) : enginePatch.invoke(engine.invoke(null));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
