package com.alvevo.authcore.toolkit;

import java.util.EnumMap;
import java.util.Map;

/**
 * Per-category damage accumulators with breakage and recovery. Each <b>category</b> sums
 * incoming damage toward its threshold; reaching it empties that category and BREAKS it for
 * a cooldown measured in ticks. While broken a category is immune: further damage to it is
 * ignored until it recovers. Optional passive decay drains open categories, so a pause
 * between hits costs something.
 *
 * <p>The category set is any enum. The toolkit knows nothing of <i>what</i> a category is.
 *
 * <p>Pure {@code EnumMap} bookkeeping: one filled-amount and one recovery-timer per category.
 * No persistence: store the state via the enum names yourself if you need that.
 *
 * @param <K> the category enum (arms / torso / legs, head / body / tail, … ).
 */
public final class DamageBuckets<K extends Enum<K>> {

    /** The category enum type. */
    private final Class<K> kind;
    /** required damage per category; a missing entry is "never breaks". */
    private final EnumMap<K, Double> threshold;
    /** filled damage per category; 0..threshold while open. */
    private final EnumMap<K, Double> filled;
    /** recovery ticks remaining per category; &gt; 0 = BROKEN. */
    private final EnumMap<K, Integer> brokenFor;
    /** ticks a broken category takes to recover. */
    private final int recoverTicks;
    /** passive damage drained per tick (applied only to open, filled categories). */
    private final double decayPerTick;

    /**
     * A bucket set with one threshold per category (a category absent from
     * {@code thresholdByCategory} can never break), a recovery time, and an optional passive
     * decay. Pass {@code decayPerTick <= 0} to disable decay.
     */
    public DamageBuckets(Class<K> kind, Map<K, Double> thresholdByCategory,
                         int recoverTicks, double decayPerTick) {
        // A missing threshold, a broken category and a non-positive amount are all rejected before
        // any fill changes, so those hits leave no trace.
        this.kind = kind;
        this.threshold = new EnumMap<>(kind);
        // The caller's map is copied here, so changing it later has no effect on this instance.
        this.threshold.putAll(thresholdByCategory);
        this.filled = new EnumMap<>(kind);
        this.brokenFor = new EnumMap<>(kind);
        this.recoverTicks = recoverTicks;
        this.decayPerTick = decayPerTick;
    }

    /**
     * Adds {@code amount} to {@code category}. Returns {@code true} on the hit that breaks
     * it (filled reached its threshold this call). A broken, an unknown (no threshold) or a
     * non-positive amount is immune and returns {@code false}.
     */
    public boolean add(K category, double amount) {
        Double limit = threshold.get(category);
        if (limit == null || isBroken(category) || amount <= 0) return false;
        double now = filled.merge(category, amount, Double::sum);
        // Overshoot is discarded. With threshold 10, fill 8 and a hit of 5, the category breaks
        // and the fill resets to 0, so the extra 3 is lost.
        if (now >= limit) {
            filled.put(category, 0.0);
            // With recoverTicks of 0 or less, isBroken never turns true, so the category is open
            // again straight after the hit that returned true.
            brokenFor.put(category, recoverTicks);
            return true;
        }
        return false;
    }

    /** True while this category is broken and cooling down to recovery. */
    public boolean isBroken(K category) { return brokenFor.getOrDefault(category, 0) > 0; }

    /** Fill fraction 0..1 for this category (1 while broken). A never-breaking category (no threshold) reads 0. */
    public double progress(K category) {
        if (isBroken(category)) return 1.0;
        Double limit = threshold.get(category);
        // A zero or negative threshold would divide by zero, so it reads 0. Any positive hit
        // breaks such a category at once.
        if (limit == null || limit <= 0) return 0.0;
        return Math.min(1.0, filled.getOrDefault(category, 0.0) / limit);
    }

    /** Ticks left until this category finishes recovering (0 when it is open). */
    public int recoveringFor(K category) { return brokenFor.getOrDefault(category, 0); }

    /**
     * Advances recovery timers, and drains passive decay from open, filled categories, once
     * per tick. A broken category counts down and is open again when its timer reaches zero;
     * an open one bleeds its fill toward zero.
     */
    public void tick() {
        for (K category : kind.getEnumConstants()) {
            int left = brokenFor.getOrDefault(category, 0);
            if (left > 0) {
                // A broken category only counts down, so decay never touches it. A break already
                // reset its fill to 0.
                brokenFor.put(category, left - 1);
            } else if (decayPerTick > 0) {
                double f = filled.getOrDefault(category, 0.0);
                // The fill stops at zero. A fill of 0.3 with a decay of 0.5 becomes 0, not -0.2.
                if (f > 0) filled.put(category, Math.max(0, f - decayPerTick));
            }
        }
    }

    /** Clears every category: nothing filled, nothing broken. */
    public void clear() {
        // Thresholds are kept, so the instance can be reused.
        filled.clear();
        brokenFor.clear();
    }
}
