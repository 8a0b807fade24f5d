package com.alvevo.authcore.toolkit;

public final class SigilMotion {

    private SigilMotion() {
    }

    /**
     * Rotation angle at time {@code t}: {@code baseRate*t + step*(n + ease(k))}, where n counts the
     * completed periods since {@code phase} and k is the progress of the current move of length
     * {@code runTime}. {@code step = 0} or a non-positive period gives constant-rate spin.
     */
    public static double angle(double t, double baseRate, double step, double runTime, double period, double phase) {
        double spin = baseRate * t;
        if (step == 0.0 || period <= 0.0) {
            return spin;
        }
        double run = t - phase;
        if (run < 0.0) {
            return spin;
        }
        // Whole periods elapsed since phase; within then stays in [0, period).
        double gears = Math.floor(run / period);
        double within = run - gears * period;
        // After runTime the move holds at 1 until the next period. With period 40 and runTime 10,
        // run 45 gives gears 1 and frac 0.5, so the angle is spin + step * ease(0.5) + step.
        double frac = runTime <= 0.0 ? 1.0 : Math.min(1.0, within / runTime);
        return spin + step * (gears + ease(frac));
    }

    /**
     * Accel-cruise-decel: zero velocity at each endpoint, constant velocity through the middle,
     * so a gear reads as moving then stopping rather than twitching.
     */
    public static double ease(double x) {
        if (x <= 0.0) {
            return 0.0;
        }
        if (x >= 1.0) {
            return 1.0;
        }
        double ramp = 0.12;
        // The cruise speed 1 / (1 - ramp) makes the total travel exactly 1, because each ramp
        // covers half the distance it would at full speed. The value is about 1.136 here.
        double cruise = 1.0 / (1.0 - ramp);
        if (x < ramp) {
            return 0.5 * cruise * x * x / ramp;
        }
        if (x > 1.0 - ramp) {
            double remaining = 1.0 - x;
            return 1.0 - 0.5 * cruise * remaining * remaining / ramp;
        }
        // This matches the ramp branch at x = ramp (both give cruise * ramp / 2), so position has
        // no jump.
        return cruise * (x - ramp / 2.0);
    }

    /** 0..1 through a hand-traced glyph: fully drawn once the cursor passes {@code doneAt}. */
    public static double written(double cursor, double fromCursor, double doneAt) {
        if (doneAt <= fromCursor) {
            return cursor >= fromCursor ? 1.0 : 0.0;
        }
        return Math.max(0.0, Math.min(1.0, (cursor - fromCursor) / (doneAt - fromCursor)));
    }

    /** 0→1 visibility for a charge level, fading in over {@code fade} past {@code minMana}. */
    public static double present(double mana, double minMana, double fade) {
        // A full charge shows the sigil whenever minMana is at most 1, regardless of fade.
        if (mana >= 1.0 && minMana <= 1.0) {
            return 1.0;
        }
        if (fade <= 0.0) {
            return mana >= minMana ? 1.0 : 0.0;
        }
        return Math.max(0.0, Math.min(1.0, (mana - minMana) / fade));
    }

    /** Ease-out scale-in from 0.35 to full size over {@code duration}. */
    public static double pop(double t, double duration) {
        if (duration <= 0.0) {
            return 1.0;
        }
        double x = Math.min(1.0, Math.max(0.0, t / duration));
        // Starts at 0.35. Halfway through the duration the scale is 0.35 + 0.65 * 0.875 ≈ 0.92.
        return 0.35 + 0.65 * (1.0 - Math.pow(1.0 - x, 3.0));
    }

    /** Radius from mana: {@code baseRadius * sqrt(mana / scale)} capped at {@code maxRadius}, or half of {@code baseRadius} without mana or scale. */
    public static double radius(double mana, double scale, double baseRadius, double maxRadius) {
        if (mana <= 0.0 || scale <= 0.0) {
            return baseRadius * 0.5;
        }
        // Mana at four times scale gives twice baseRadius before the cap.
        return Math.min(maxRadius, baseRadius * Math.sqrt(mana / scale));
    }
}
