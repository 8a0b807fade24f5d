package com.alvevo.authcore.toolkit;

/**
 * A decaying after-impulse.
 *
 * <p>State is analytic: start it with an offset and a velocity, then sample it
 * at any time.
 */
public final class Inertia {

    private float x0;     // offset at t = 0
    private float v0;     // velocity at t = 0
    private float w;      // decay rate
    /**
     * Float.MAX_VALUE marks the envelope as idle.
     */
    private float t = Float.MAX_VALUE;

    /**
     * Start a new envelope.
     *
     * @param offset       where the motion leaves from
     * @param velocity     how fast it is moving, in offset units per second
     * @param blendSeconds time for the return to zero, seconds
     */
    public void start(float offset, float velocity, float blendSeconds) {
        this.x0 = offset;
        this.v0 = velocity;
        // The decay rate is chosen so e^(-wt) falls to 1% at blendSeconds; 0.2 s gives w ≈ 23. The
        // floor keeps a zero blend from dividing by zero.
        this.w = (float) (Math.log(100.0) / Math.max(blendSeconds, 0.001f));
        this.t = 0f;
    }

    /** Advance one frame. Returns the current offset. */
    public float update(float dt) {
        if (t == Float.MAX_VALUE) return 0f;
        t += dt;
        float off = offset();
        // The 0.05 s guard keeps an envelope that starts at zero offset from ending on its first
        // frame.
        if (Math.abs(off) < 0.0001f && t > 0.05f) {
            t = Float.MAX_VALUE;
            return 0f;
        }
        return off;
    }

    public boolean active() { return t != Float.MAX_VALUE; }

    /** Current offset without advancing. */
    public float offset() {
        if (t == Float.MAX_VALUE) return 0f;
        // x(t) = (x0 + (v0 + w*x0) t) e^{-w t} — the critically damped solution
        // for a start at (x0, v0).
        return (x0 + (v0 + w * x0) * t) * (float) Math.exp(-w * t);
    }
}
