package com.alvevo.authcore.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.world.entity.LivingEntity;

/**
 * Who is bound to an entity, as answered by the registered bond functions.
 */
public final class Bond {
    private Bond() {}

    /**
     * A copy-on-write list, so registering during a with() call does not break its loop.
     */
    private static final List<Function<LivingEntity, Collection<LivingEntity>>> BONDS =
            new CopyOnWriteArrayList<>();

    /** Adds a bond function. It is asked every time; nothing is kept. */
    public static void register(Function<LivingEntity, Collection<LivingEntity>> boundTo) {
        BONDS.add(boundTo);
    }

    /**
     * Every entity bound to {@code target}, once each and never the target itself.
     */
    public static List<LivingEntity> with(LivingEntity target) {
        List<LivingEntity> out = new ArrayList<>();
        // A null target returns an empty list without asking any function.
        if (target == null) return out;
        for (var boundTo : BONDS) {
            try {
                // A function that throws or returns null is skipped and the rest are still asked.
                // Entities it added before throwing stay in the list.
                Collection<LivingEntity> found = boundTo.apply(target);
                if (found == null) continue;
                // First-seen order is kept, and duplicates across functions are added once.
                for (LivingEntity b : found)
                    if (b != null && b != target && !out.contains(b)) out.add(b);
            } catch (RuntimeException ignore) {
                // Somebody else's bookkeeping being wrong is not ours to die of.
            }
        }
        return out;
    }
}
