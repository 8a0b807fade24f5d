package com.alvevo.authcore.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;

/** Registry of conditions under which a body counts as unbearable. */
public final class Mind {

    private Mind() {}

    /**
     * Conditions may be registered while others are being checked; each check sees a snapshot.
     */
    private static final List<Predicate<LivingEntity>> UNBEARABLE = new CopyOnWriteArrayList<>();

    /** The body counts as unbearable while the predicate is true. */
    public static void registerUnbearable(Predicate<LivingEntity> whileTrue) {
        UNBEARABLE.add(whileTrue);
    }

    public static boolean unbearable(LivingEntity body) {
        // A null body is never unbearable.
        if (body == null) return false;
        for (Predicate<LivingEntity> p : UNBEARABLE) {
            try {
                // The first true result wins and later conditions are not run.
                if (p.test(body)) return true;
            } catch (RuntimeException ignored) {
                // A failing condition counts as false.
            }
        }
        return false;
    }
}
