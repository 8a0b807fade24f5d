package com.alvevo.authcore.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.world.entity.LivingEntity;

/** Registry of providers that report which entities hold a given entity. */
public final class Hold {

    private Hold() {}

    /** Each provider maps a target to the entities holding it. */
    private static final List<Function<LivingEntity, Collection<LivingEntity>>> HOLDERS
        = new CopyOnWriteArrayList<>();

    public static void register(Function<LivingEntity, Collection<LivingEntity>> holdersOf) {
        HOLDERS.add(holdersOf);
    }

    /**
     * Collects the distinct holders reported by every provider.
     */
    public static List<LivingEntity> holders(LivingEntity target) {
        List<LivingEntity> out = new ArrayList<>();
        // A null target has no holders; the list is empty but not shared.
        if (target == null) return out;
        // Providers run in registration order; one that returns null adds nothing.
        for (Function<LivingEntity, Collection<LivingEntity>> h : HOLDERS) {
            try {
                Collection<LivingEntity> found = h.apply(target);
                if (found == null) continue;
                // A holder reported by several providers is listed once, in the order it first
                // appeared.
                for (LivingEntity e : found) {
                    // The target never counts as its own holder.
                    if (e != null && e != target && !out.contains(e)) out.add(e);
                }
            } catch (RuntimeException ignored) {
                // A failing provider is skipped.
            }
        }
        return out;
    }
}
