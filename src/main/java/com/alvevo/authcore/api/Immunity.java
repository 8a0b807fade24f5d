package com.alvevo.authcore.api;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * A registry of conditions that grant a player immunity to a kind of effect while they hold.
 */
public final class Immunity {

    /** What the condition spares you from. */
    public enum Kind {
        VOXEL,
        TRANSFIGURE,
        EMOTION
    }

    /**
     * Every Kind gets a list in the static block, so get never returns null. Copy-on-write lets
     * register run while has() iterates.
     */
    private static final Map<Kind, List<Predicate<Player>>> SOURCES = new EnumMap<>(Kind.class);
    static {
        for (Kind k : Kind.values()) SOURCES.put(k, new CopyOnWriteArrayList<>());
    }

    private Immunity() {
    }

    public static void register(Kind kind, Predicate<Player> whileTrue) {
        // Duplicates are not filtered, so the same predicate registered twice is tested twice.
        SOURCES.get(kind).add(whileTrue);
    }

    /** Whether {@code entity} is immune to {@code kind} right now. A non-player never is. */
    public static boolean has(Entity entity, Kind kind) {
        if (!(entity instanceof Player player)) return false;
        // Tried in registration order, stopping at the first true. Later conditions are not
        // evaluated.
        for (Predicate<Player> p : SOURCES.get(kind)) {
            try {
                // Only RuntimeException is swallowed; an Error still propagates.
                if (p.test(player)) return true;
            } catch (RuntimeException ignored) {
                // A condition that throws counts as false.
            }
        }
        return false;
    }
}
