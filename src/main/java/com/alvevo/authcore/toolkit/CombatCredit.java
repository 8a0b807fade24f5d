package com.alvevo.authcore.toolkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Per-encounter hit credit for drop/reward systems: every qualifying hitter
 * is remembered, not only the last one.
 *
 * <p>Credit is recorded on every qualifying hit and checked again at the kill:
 * a contributor keeps it if they are in range, not a spectator, and the hit
 * was recorded within {@code windowTicks}. All arguments are pre-gathered
 * scalars so this class is engine-free. Both the encounter map and each
 * encounter's contributor set are bounded (oldest entries are dropped).
 *
 * <p>Not thread-safe.
 */
public final class CombatCredit {
    private final long window;
    private final double maxDistSq;
    private final int maxEncounters;
    private final int maxContributors;

    /** entityId -> (contributor -> last hit time [ticks]); insertion order = least recently hit first. */
    private final LinkedHashMap<UUID, LinkedHashMap<UUID, Long>> encounters = new LinkedHashMap<>();

    /**
     * maxEncounters and maxContributors must be at least 1. Eviction takes the first key, which an
     * empty map doesn't have.
     */
    public CombatCredit(final long windowTicks, final double maxDistance,
            final int maxEncounters, final int maxContributors) {
        this.window = windowTicks;
        // Stored squared to match the squared distances callers pass in, so no sqrt is needed.
        this.maxDistSq = maxDistance * maxDistance;
        this.maxEncounters = maxEncounters;
        this.maxContributors = maxContributors;
    }

    /**
     * Records (or refreshes) a contributor's credit on an entity.
     * Ignores spectators and out-of-range hits.
     */
    public boolean hit(final UUID entity, final UUID player, final long tick,
            final double distSq, final boolean spectator) {
        if (spectator || distSq > this.maxDistSq) {
            return false;
        }
        // Removing and putting again moves the entity to the tail, making it the most recently
        // hit.
        LinkedHashMap<UUID, Long> who = this.encounters.remove(entity);

        if (who == null) {
            who = new LinkedHashMap<>();
        }
        who.remove(player); // re-insert at the tail = most recent
        if (who.size() >= this.maxContributors) {
            who.remove(who.keySet().iterator().next()); // bound: drop the eldest
        }
        who.put(player, tick);
        // The entity was removed above, so it never counts against the cap it is being put under.
        if (this.encounters.size() >= this.maxEncounters) {
            this.encounters.remove(this.encounters.keySet().iterator().next());
        }
        this.encounters.put(entity, who);

        return true;
    }

    /**
     * Adjudicates credit at a kill: the contributors who still count, against
     * {@code distSqNow} (id -> current squared distance to the entity) and the
     * spectator set. Removes the encounter.
     */
    public Set<UUID> complete(final UUID entity, final long tick,
            final Map<UUID, Double> distSqNow, final Set<UUID> spectators) {
        final LinkedHashMap<UUID, Long> who = this.encounters.remove(entity);
        final Set<UUID> out = new HashSet<>();

        if (who == null) {
            return out;
        }
        who.forEach((id, hitTick) -> {
            // A negative elapsed means the hit is stamped after the kill tick, and it gets no
            // credit.
            final long elapsed = tick - hitTick;
            final Double d = distSqNow.get(id);

            // A contributor with no entry in distSqNow gets no credit.
            if (elapsed >= 0 && elapsed <= this.window && d != null
                    && d <= this.maxDistSq && !spectators.contains(id)) {
                out.add(id);
            }
        });

        return out;
    }

    /**
     * Drops hits outside the window (or from a later tick) and encounters
     * left empty, so entries do not accumulate.
     */
    public void expire(final long tick) {
        this.encounters.values().removeIf(who -> {
            // A hit stamped later than the given tick is dropped too.
            who.values().removeIf(t -> tick < t || tick - t > this.window);
            return who.isEmpty();
        });
    }

    /** Live encounter count, for diagnosing growth. */
    public int encounterCount() {
        return this.encounters.size();
    }

    /** Contributors and their last-hit time for an entity (diagnostic). */
    public Map<UUID, Long> snapshot(final UUID entity) {
        final LinkedHashMap<UUID, Long> who = this.encounters.get(entity);

        // Returns a copy, so callers cannot change the stored credit. HashMap does not keep hit
        // order.
        return who == null ? Map.of() : new HashMap<>(who);
    }
}
