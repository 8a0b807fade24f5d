package com.alvevo.authcore.toolkit;

/**
 * Accumulates screen-space distortion from several sources into one field.
 *
 * <p>A field is {@code [pushU, pushV, darken, eye]}: summed pushes, summed
 * darkening, and the nearest eye depth.
 */
public final class DistortStack {
    /** Eye depth of an empty field, meaning no eye is set. */
    public static final float FAR = 65000;

    /** Depth band over which the gate ramps from 0 to 1. */
    public static final float RAMP = 0.25f;

    private DistortStack() {
    }

    public static float[] empty() {
        return new float[] {0, 0, 0, FAR};
    }

    /** Adds one contribution; the field keeps the nearest eye. */
    public static void add(final float[] field, final float pushU,
            final float pushV, final float darken, final float eye) {
        field[0] += pushU;
        field[1] += pushV;
        field[2] += darken;
        // Only the nearest eye is kept. An empty field starts at FAR, so the first add always sets
        // it.
        field[3] = Math.min(field[3], eye);
    }

    /** 0 at or before the eye, ramping to 1 beyond it; 1 when no eye is set. */
    public static float gate(final float[] field, final float depth) {
        // The threshold sits below FAR, so any eye at 59800 or beyond is treated as no eye.
        if (field[3] >= 59800.0F) {
            return 1;
        }
        // Example: eye 10 and depth 10.125 gives 0.5. From 10.25 on, the gate is 1.
        float g = (depth - field[3]) / RAMP;

        return g < 0 ? 0 : Math.min(g, 1);
    }

    /** Darkening as brightness: 1 minus the summed darkening, floored at 0. */
    public static float shade(final float[] field) {
        return Math.max(1 - field[2], 0);
    }
}
