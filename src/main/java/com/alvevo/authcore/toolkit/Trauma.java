package com.alvevo.authcore.toolkit;

/**
 * Trauma-based camera shake: trauma decays linearly and drives
 * {@code magnitude = trauma^2}; pitch, yaw and roll each use smooth 1D noise with a
 * different seed so the axes move independently; an impulse <b>adds</b> to existing
 * trauma, clamped to 1.
 */
public final class Trauma {
    private float trauma;
    private float time;

    /** Add trauma (clamped to 1). Repeated calls stack. */
    public void add(float amount) {
        // Negative amounts are ignored, so add never lowers trauma.
        trauma = Math.min(1, trauma + Math.max(0, amount));
    }

    /** Advance time and decay trauma linearly at {@code decayPerSecond}. */
    public void update(float dt, float decayPerSecond) {
        // Time runs even at zero trauma, so shake resumes partway along the noise rather than from
        // a fixed point.
        time += dt;
        trauma = Math.max(0, trauma - decayPerSecond * dt);
    }

    /** Current trauma in [0,1]. */
    public float level() {
        return trauma;
    }

    private float shake() {
        // Squaring keeps light trauma subtle: 0.5 gives a quarter of full shake.
        return trauma * trauma;
    }

    /**
     * Per-axis shake angles, in the same unit {@code maxDeg} is given in. Each
     * axis uses noise with its own seed so pitch/yaw/roll are mutually irregular.
     */
    public float yaw(float maxDeg) {
        // 18 lattice cells per second sets how fast the shake wanders.
        return maxDeg * shake() * noise(time * 18f, 1);
    }

    public float pitch(float maxDeg) {
        return maxDeg * shake() * noise(time * 18f, 2);
    }

    public float roll(float maxDeg) {
        return maxDeg * shake() * noise(time * 18f, 3);
    }

    // Smooth value noise in [-1,1] from a 1D coordinate: integer lattice hashed to
    // [-1,1], smoothstep-interpolated between neighbours.
    static float noise(float t, int seed) {
        int i = (int) Math.floor(t);
        float f = t - i;
        // Smoothstepping the fraction gives zero slope at each lattice point, so the curve has no
        // corners.
        f = f * f * (3 - 2 * f);
        return hash(i, seed) * (1 - f) + hash(i + 1, seed) * f;
    }

    private static float hash(int i, int seed) {
        int n = i * 374761393 + seed * 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        n ^= (n >>> 16);
        // The low 16 bits, 0..65535, map onto -1..1.
        return (n & 0xFFFF) / 32767.5f - 1f;
    }
}
