package com.alvevo.authcore.toolkit;

/**
 * Squash &amp; stretch driven by a spring that settles back to 1. The scale vector
 * preserves volume so the body reads as squished rather than shrunk.
 */
public final class Squash {
    private final Spring spring;

    public Squash(float frequencyHz, float damping) {
        // Response 0 ignores target velocity, which is always zero here since the target stays 1.
        this.spring = new Spring(frequencyHz, damping, 0).set(1);
    }

    /** Kicks the value to {@code 1 + strength}; 1 = rest, &lt;1 = compressed, &gt;1 = stretched. */
    public void hit(float strength) {
        this.spring.set(1 + strength);
    }

    public float update(float dt) {
        return this.spring.update(1, dt);
    }

    /** {xz, y, xz} for a squash-stretch: tall &amp; thin when stretched, wide &amp; squat when squashed. */
    public static float[] scale(float k) {
        // The floor keeps 1/sqrt bounded. across² × k = 1 preserves volume: k = 4 gives {0.5, 4,
        // 0.5}.
        k = Math.max(0.2f, k);
        float across = (float) (1 / Math.sqrt(k));
        return new float[]{across, k, across};
    }
}
