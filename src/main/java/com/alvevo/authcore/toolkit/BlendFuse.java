package com.alvevo.authcore.toolkit;

import java.util.Arrays;

/**
 * Fusing layered weights.
 *
 * <p>Summing weights could exceed 1. Instead each layer claims its share of
 * what the other layers left: <em>remaining × claim</em>, so nothing
 * exceeds 1.
 *
 * <p>The weights are sorted before fusing; callers may pass them in any
 * order.
 */
public final class BlendFuse {
    /** Below this the result is off. */
    public static final float MIN = 1e-3f;

    /** Above this the result is full. */
    public static final float FULL = 0.999f;

    private BlendFuse() {
    }

    /**
     * Fuses claims.
     *
     * @param weights claims, each 0..1 (larger values count as 1)
     * @return the fused result, 0..1
     */
    public static float fuse(final float... weights) {
        float[] sorted = Arrays.copyOf(weights, weights.length);
        // Sorting fixes the order of float operations, so any argument order gives the same
        // result. The fused value is 1 − Π(1 − w). For example, 0.5 and 0.5 give 0.75.
        Arrays.sort(sorted);
        float total = 0;

        for (float w : sorted) {
            if (w > 0) {
                // Each claim takes its share of what the other layers left.
                // Always ≤ 1, whatever the sum of the claims.
                total = total + (1 - total) * Math.min(w, 1);
            }
        }
        // Values within MIN of 0 snap to 0, and values above FULL snap to 1.
        return total < MIN ? 0 : total > FULL ? 1 : total;
    }

    /**
     * Adds a request to the total. If either value is beyond 1, the larger
     * of the two is kept instead of fusing.
     */
    public static float add(final float total, final float request) {
        // The negated test also rejects NaN, so a NaN request leaves the total unchanged.
        if (!(request > 0)) {
            return total;
        }
        if (!(total > 0)) {
            return request;
        }
        // fuse would clip values above 1. Keeping the larger value preserves an over-1 total.
        if (total > 1 || request > 1) {
            return Math.max(total, request);
        }
        return fuse(total, request);
    }

    /** Weighted average of values; negative weights count as 0. */
    public static float mix(final float[] values, final float[] weights) {
        float sum = 0;
        float total = 0;

        // weights must be at least as long as values.
        for (int i = 0; i < values.length; i++) {
            float w = Math.max(0, weights[i]);
            sum += values[i] * w;
            total += w;
        }
        return total <= 0 ? 0 : sum / total;
    }
}
