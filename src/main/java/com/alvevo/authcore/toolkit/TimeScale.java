package com.alvevo.authcore.toolkit;

/**
 * Time compensation for running at a non-standard tick rate.
 *
 * <ul>
 *   <li>{@link #compensation} scales real ticks to <b>standard</b> (20) ticks —
 *       the normalized clock animations are written against.</li>
 *   <li>{@link Clock} advances a <b>game-time</b> value at a <b>variable rate</b>
 *       against real time.</li>
 * </ul>
 */
public final class TimeScale {

    /** The standard tick rate. */
    public static final double NORMAL_TPS = 20.0;

    private TimeScale() {
    }

    /**
     * Multiplier that converts real elapsed ticks into standard (20 TPS) ticks.
     * At the normal rate it is exactly {@code 1.0}; a non-positive rate also gives 1.
     */
    public static double compensation(double tps) {
        // Example: at 10 TPS this is 2.0, so each real tick counts as two standard ticks.
        return tps <= 0 ? 1.0 : NORMAL_TPS / tps;
    }

    /**
     * A game-time clock that advances at a variable rate against real time.
     *
     * <ul>
     *   <li>{@link #setRate}{@code (2)} runs time twice as fast;</li>
     *   <li>{@link #setRate}{@code (0)} freezes it; negative rates are clamped to 0.</li>
     * </ul>
     */
    public static final class Clock {
        /**
         * A double, so fractional nanoseconds from non-integer rates accumulate instead of being
         * dropped.
         */
        private double virtualNanos;
        private long lastReal;
        private double rate = 1;
        private boolean started;

        /** Current game time in milliseconds, advancing at the variable rate. */
        public long millis(long realNanos) {
            // Example: at rate 2, one real second moves this by 2000.
            advance(realNanos);
            return (long) (virtualNanos / 1_000_000.0);
        }

        /**
         * Change how fast game time moves. The elapsed interval is advanced at the
         * old rate first, so game time stays continuous across the switch.
         */
        public void setRate(double newRate, long realNanos) {
            advance(realNanos);
            rate = Math.max(0, newRate);
        }

        /** Current rate multiplier (0 = frozen). */
        public double rate() {
            return rate;
        }

        /**
         * Step game time by a whole number of 50 ms ticks instead of by the rate.
         * {@code ticks} may be negative.
         */
        public void jumpTicks(int ticks) {
            // 50 ms is one tick at the standard 20 TPS.
            virtualNanos += ticks * 50_000_000.0;
        }

        private void advance(long realNanos) {
            // The first call only sets the baseline, so game time counts from that moment.
            if (!started) {
                started = true;
                lastReal = realNanos;
                return;
            }
            long dt = realNanos - lastReal;
            lastReal = realNanos;
            // A reading that is equal or earlier adds nothing, so game time never runs backwards
            // with the real clock.
            if (dt > 0) virtualNanos += dt * rate;
        }
    }

    /**
     * Carries fractional ticks across calls when scaling a clock.
     *
     * <p>Truncating each call's amount would discard it: at {@code rate 0.05}
     * {@code (int)} of each step is 0 and the clock would never move. Holding the
     * fraction over lets whole ticks come out as they accumulate.
     */
    public static final class Fraction {
        private double stored;

        /** Adds {@code rate} ticks and returns the whole ticks now available. */
        public int steps(double rate) {
            stored += Math.max(0, rate);
            // Example rate 0.05: roughly every twentieth call returns 1, the rest 0.
            int whole = (int) stored;
            stored -= whole;
            return whole;
        }

        public void reset() {
            stored = 0;
        }
    }

    /**
     * A timed slow-motion burst: slow down to the low rate over the <b>attack</b>,
     * hold it for the <b>hold</b>, then ramp back to normal over the <b>release</b>.
     * Both ramps are smoothstepped.
     */
    public static final class Envelope {
        private final double low;
        private final double attack;
        private final double hold;
        private final double release;

        /**
         * @param lowRate      the slow rate held during the hold phase
         * @param attackTicks  slow-down ticks (1.0 &rarr; low)
         * @param holdTicks    ticks spent at the low rate
         * @param releaseTicks return ticks (low &rarr; 1.0)
         */
        public Envelope(double lowRate, double attackTicks, double holdTicks, double releaseTicks) {
            this.low = lowRate;
            // The floors keep the ramp divisions finite when a ramp is given as 0 ticks.
            this.attack = Math.max(1e-4, attackTicks);
            this.hold = holdTicks;
            this.release = Math.max(1e-4, releaseTicks);
        }

        /** Whole effect duration in ticks (sum of the three phases). */
        public double total() {
            return attack + hold + release;
        }

        /** The rate multiplier at {@code t} ticks in (1.0 before and after). */
        public double rateAt(double t) {
            if (t <= 0 || t >= total()) return 1;
            // Example low 0.2, attack 10: at t = 5 the smoothstep is 0.5, so the rate is 0.6.
            if (t < attack) return lerp(1, low, smooth(t / attack));
            if (t < attack + hold) return low;
            return lerp(low, 1, smooth((t - attack - hold) / release));
        }

        // Smoothstep: eases in and out of each ramp.
        private static double smooth(double x) {
            x = Math.max(0, Math.min(1, x));
            return x * x * (3 - 2 * x);
        }

        private static double lerp(double a, double b, double t) {
            return a + (b - a) * t;
        }
    }
}
