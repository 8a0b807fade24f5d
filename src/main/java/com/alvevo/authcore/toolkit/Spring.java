package com.alvevo.authcore.toolkit;

/**
 * Second-order spring follower driven by frequency, damping and response.
 *
 * <p>{@link #update} takes real delta time and substeps it, so the result does not
 * depend on the frame rate.
 */
public final class Spring {
    /** Damping term. */
    private final float k1;
    private final float k2, k3;

    private float pos, vel;
    private float lastTarget;
    private boolean started;

    /**
     * @param f frequency, in Hz
     * @param z damping ratio
     * @param r how strongly target velocity carries over
     */
    public Spring(float f, float z, float r) {
        // w is angular frequency. The floor keeps f = 0 from dividing by zero in k1, k2 and k3.
        float w = (float) (2 * Math.PI * Math.max(f, 0.001f));
        this.k1 = z / (w / 2);
        this.k2 = 1 / (w * w);
        this.k3 = r * z / w;
    }

    public Spring set(float v) {
        this.pos = v;
        this.vel = 0;
        this.lastTarget = v;
        this.started = true;
        return this;
    }

    public float get() {
        return this.pos;
    }

    /** Current speed. A resting spring reads 0. */
    public float velocity() {
        return this.vel;
    }

    /**
     * Steps by {@code dt} seconds. A long delta is split into small substeps
     * instead of being clamped, so a hitch does not change where the motion ends up.
     */
    public float update(float target, float dt) {
        // The first update snaps to the target instead of starting from 0. Because set also
        // records lastTarget, that update sees zero target velocity.
        if (!this.started) set(target);
        // Returns before touching lastTarget, so a zero step cannot distort the next target
        // velocity.
        if (dt <= 0) return this.pos;

        // Target velocity, for the response term.
        float tv = (target - this.lastTarget) / dt;
        this.lastTarget = target;

        // A quarter of 1/w per substep. Example f = 2: 1/w ≈ 0.0796, step ≈ 0.02 s, so a 1/60 s
        // frame takes one substep and a 0.5 s hitch about 25. The 1e-4 floor bounds the loop at
        // very high frequencies.
        float step = Math.min(dt, 0.25f * (float) Math.sqrt(this.k2));
        if (step < 1e-4f) step = 1e-4f;
        float left = dt;
        while (left > 1e-7f) {
            float h = Math.min(step, left);
            left -= h;
            // Position moves with the old velocity before velocity sees the new position; the
            // integration depends on this order.
            this.pos += h * this.vel;
            this.vel += h * (target + this.k3 * tv - this.pos - this.k1 * this.vel) / this.k2;
        }
        return this.pos;
    }

    /** Three springs driven together — for vec3 values. */
    public static final class V3 {
        public final Spring x, y, z;

        public V3(float f, float zeta, float r) {
            this.x = new Spring(f, zeta, r);
            this.y = new Spring(f, zeta, r);
            this.z = new Spring(f, zeta, r);
        }

        public void update(float tx, float ty, float tz, float dt) {
            this.x.update(tx, dt);
            this.y.update(ty, dt);
            this.z.update(tz, dt);
        }
    }
}
