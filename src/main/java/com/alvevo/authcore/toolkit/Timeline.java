package com.alvevo.authcore.toolkit;

/**
 * Tick-timeline helpers: detect when an event tick is passed between two samples,
 * and ramp smoothly through a scripted event.
 *
 * <p>Rule: anything that must happen <b>at</b> a tick gets a {@link #crossed
 * crossed()} check, not an equality poll. Anything visual ramps off accumulated
 * age, never a float equality.
 */
public final class Timeline {
    private Timeline() {
    }

    /**
     * True exactly when {@code tick} lies in {@code (previous, now]} — the reliable
     * test for a tick-indexed event when samples may skip ticks.
     */
    public static boolean crossed(int previous, int now, int tick) {
        // Example: previous 4, now 7 crosses ticks 5, 6 and 7 but not 4, so each tick fires once
        // even when samples skip.
        return previous < tick && now >= tick;
    }

    /** Whole ticks elapsed since {@code start} at {@code gameTime}, clamped &ge;0. */
    public static int age(long gameTime, long start) {
        // A start after gameTime gives 0 rather than a negative age.
        return (int) Math.max(0, gameTime - start);
    }

    /**
     * How far through a ramp an age is: 0 at {@code start} rising to 1 at
     * {@code end}, clamped to [0,1]. A degenerate range steps from 0 to 1 at
     * {@code end}.
     */
    public static float ramp(float age, float start, float end) {
        // Handles an empty or reversed span without dividing by zero or a negative width.
        if (end <= start) return age >= end ? 1 : 0;
        float t = (age - start) / (end - start);
        return t < 0 ? 0 : t > 1 ? 1 : t;
    }

    /** Smoothstep (3t^2 - 2t^3): flat near both ends. */
    public static float smooth(float t) {
        t = clamp01(t);
        return t * t * (3 - 2 * t);
    }

    /** Ease-out quadratic — fast at the start, decelerating. */
    public static float easeOut(float t) {
        t = clamp01(t);
        return 1 - (1 - t) * (1 - t);
    }

    /** Ease-in quadratic. */
    public static float easeIn(float t) {
        t = clamp01(t);
        return t * t;
    }

    /**
     * A fading pulse at a fixed age: full strength at {@code tick}, falling
     * quadratically to zero {@code duration} ticks later, and zero outside that
     * window.
     */
    public static float pulse(float age, int tick, int duration, float strength) {
        // Example tick 10, duration 4: age 12 gives t = 0.5 and strength × 0.25.
        if (age < tick || age > tick + duration) return 0;
        float t = 1 - (age - tick) / (float) duration;
        return strength * t * t;
    }

    /**
     * The largest of several {@link #pulse pulses} — one per {@code {tick,
     * duration}} pair — evaluated at the same age.
     */
    public static float strongestPulse(float age, float strength, int[][] tickAndDuration) {
        float best = 0;
        for (int[] b : tickAndDuration) best = Math.max(best, pulse(age, b[0], b[1], strength));
        return best;
    }

    /** Owns the previous/now pair so callers never track it themselves. */
    public static final class Edge {
        /**
         * MIN_VALUE marks that advance has not been called yet.
         */
        private int previous = Integer.MIN_VALUE;
        private int now = Integer.MIN_VALUE;

        /**
         * Advances to {@code age}. Returns {@code false} when the age has not
         * changed since the last call, leaving the previous pair untouched.
         */
        public boolean advance(int age) {
            if (now == Integer.MIN_VALUE) {
                // On the first call only the current tick counts as crossed. At age 2 or less
                // previous is -1, so every tick from 0 through age fires.
                previous = age > 2 ? age - 1 : -1;
                now = age;
                return true;
            }
            // crossed() keeps reporting the same ticks until the age actually changes.
            if (age == now) return false;
            previous = now;
            now = age;
            return true;
        }

        /** {@link Timeline#crossed} against the most recent advance. */
        public boolean crossed(int tick) {
            return Timeline.crossed(previous, now, tick);
        }

        public int previous() {
            return previous;
        }

        public int now() {
            return now;
        }
    }

    private static float clamp01(float t) {
        return t < 0 ? 0 : t > 1 ? 1 : t;
    }
}
