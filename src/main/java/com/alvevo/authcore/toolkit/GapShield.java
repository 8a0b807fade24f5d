package com.alvevo.authcore.toolkit;

/**
 * Math for a rotating shield with a gap: where the gap points over time,
 * and whether a bearing passes through it.
 *
 * <p>Pure math, engine-free.
 */
public final class GapShield {
    private GapShield() {
    }

    /**
     * The bearing of the gap's centre: the start yaw advanced by a full turn
     * every {@code turnTicks}.
     *
     * @return the gap centre in degrees, wrapped to [−180, 180)
     */
    public static float gapYaw(final float startYaw, final float time,
            final float startTime, final float turnTicks) {
        // turnTicks must not be 0. A negative value turns the other way. Example: turnTicks 40
        // with 10 elapsed adds 90°.
        return wrap((float) (startYaw + 360.0 * (time - startTime) / turnTicks));
    }

    /**
     * Whether a bearing lies inside the gap.
     *
     * @param bearing yaw of the point
     * @param gapYaw gap centre
     * @param openDegrees half the gap's width
     */
    public static boolean through(final float bearing, final float gapYaw,
            final float openDegrees) {
        // openDegrees is a half-width, so 30 gives a 60° gap.
        return Math.abs(wrap(bearing - gapYaw)) <= openDegrees;
    }

    private static float wrap(final float degrees) {
        // Java % keeps the dividend's sign, so d lies in (−360, 360) and both corrections are
        // needed.
        float d = degrees % 360;

        if (d >= 180) {
            d -= 360;
        }
        if (d < -180) {
            d += 360;
        }
        return d;
    }

    /**
     * Linear sweep: 0 → {@code sweep} over [start, mid], then down to
     * −{@code sweep} over (mid, end].
     */
    public static double sweep(final int age,
            final int start, final int mid, final int end, final double sweep) {
        if (age <= mid) {
            // Needs mid > start and end > mid. At end the result is −sweep.
            return sweep * (age - start) / (double) (mid - start);
        }
        return sweep - 2.0 * sweep * (age - mid) / (double) (end - mid);
    }
}
