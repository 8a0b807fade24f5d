package com.alvevo.authcore.toolkit;

/**
 * Engine-free easing helpers shared by the HUD and feel code: clamp, an ease curve, and a
 * frame-rate independent approach toward a moving target.
 */
public final class Smooth {
    private Smooth() {
    }

    /** Clamps to [0,1]. */
    public static float clamp01(float t) {
        return t < 0 ? 0 : t > 1 ? 1 : t;
    }

    /** Ease-in-out cubic: 0 at 0, 0.5 at 0.5, 1 at 1, flat at both ends. Input is clamped. */
    public static float easeInOutCubic(float t) {
        t = clamp01(t);
        if (t < 0.5f) return 4 * t * t * t;
        float u = -2 * t + 2;
        return 1 - u * u * u / 2;
    }

    /**
     * Moves {@code current} toward {@code target} as an exponential decay with time constant
     * {@code tau} seconds, over {@code dt} seconds. The result does not depend on how the time is
     * split into frames: two steps of 0.01 land where one of 0.02 does.
     */
    public static float approach(float current, float target, float dt, float tau) {
        float k = 1f - (float) Math.exp(-dt / tau);
        return current + (target - current) * k;
    }
}
