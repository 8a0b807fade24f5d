package com.alvevo.authcore.toolkit;

/**
 * A crater geometry as an analytic function rather than a stored mask.
 * <p>
 * The field is <em>zone = r / edge(θ)</em>: below 1 inside the crater, 1 and
 * above outside it. edge(θ) is the seeded wobbly silhouette. The rim is a
 * smooth bump <em>in radius</em> just outside edge(θ). Depth fades toward
 * the edge.
 * <p>
 * Built only from primitives and a seed, so the same inputs give the same
 * shape anywhere, and it can be sampled at any resolution.
 */
public final class AnalyticCrater {
    /**
     * Three sine harmonics. Their amplitudes add up to 0.031, so edge stays within ±3.1% of the
     * radius and is always positive.
     */
    private static final int[] LOBES = {3, 7, 13};
    private static final double[] AMP  = {0.015, 0.010, 0.006};

    private final double radius;       // base inside radius, blocks
    private final double depth;        // max excavation, blocks
    private final double rimWidth;     // rim band width, blocks (in radius)
    private final double rimHeight;    // outward rim swell, blocks
    private final double[] phase = new double[3];

    /**
     * Ground crack veins: (angle, radial-wobble phase) pairs spread around the
     * circle, each jittered so they read as branching fissures, not rays.
     * Empty = no veins. See {@link #vein(double, double)}.
     */
    private final double[] veinAngle;
    private final double[] veinWobble;

    public AnalyticCrater(final long seed, final double radius,
            final double depth, final int veins) {
        this.radius = Math.max(radius, 1);
        this.depth = Math.max(depth, 0);
        // The rim band is at least 2 blocks wide. For radius 20 it is 3.6 blocks.
        this.rimWidth = Math.max(this.radius * 0.18, 2);
        // The rim is capped at a quarter of the depth and a tenth of the radius. Depth 8 with
        // radius 20 gives min(2, 2) = 2 blocks.
        this.rimHeight = Math.min(this.depth * 0.25, this.radius * 0.10);

        for (int i = 0; i < 3; i++) {
            // Each phase takes different seed bits (shifts of 0, 11 and 22). floorMod by 6283
            // divided by 1000 gives 0..6.282, about one full sine turn.
            this.phase[i] = Math.floorMod(seed >> (i * 11), 6283) / 1000.0;
        }
        int n = Math.max(veins, 0);
        this.veinAngle = new double[n];
        this.veinWobble = new double[n];

        for (int i = 0; i < n; i++) {
            // Veins are spaced evenly, then each is turned by up to 0.3 × 6.282 ≈ 1.88 radians so
            // they don't look regular.
            this.veinAngle[i] = ((double) i / n) * Math.PI * 2.0
                    + this.phase[i % 3] * 0.30;
            this.veinWobble[i] = this.phase[(i + 1) % 3] + i * 1.7;
        }
    }

    public AnalyticCrater(final long seed, final double radius,
            final double depth) {
        this(seed, radius, depth, 0);
    }

    /** Wobbly, seeded base radius at angle θ. */
    public double edge(final double angle) {
        double w = 0.0;

        for (int i = 0; i < 3; i++) {
            w += AMP[i] * Math.sin(angle * LOBES[i] + this.phase[i]);
        }
        return this.radius * (1.0 + w);
    }

    /** zone(θ) for a point at horizontal offset (dx, dz) from center. */
    public double zone(final double dx, final double dz) {
        double r = Math.hypot(dx, dz);

        // At the centre r is 0, so zone is 0. Edge is never zero, so the division is always
        // defined.
        return r / edge(Math.atan2(dz, dx));
    }

    /** Downward excavation in blocks at (dx, dz); 0 outside the edge. */
    public double lower(final double dx, final double dz) {
        double s = zone(dx, dz);

        if (s >= 1.0) {
            return 0.0;
        }
        // Basin shape 1 − s^1.6, flattened further toward the edge so it
        // reaches 0 there.
        return this.depth * (1.0 - Math.pow(s, 1.6)) * (1.0 - 0.35 * s * s);
    }

    /** Outward rim height in blocks at (dx, dz); a smooth swell just outside the edge. */
    public double rim(final double dx, final double dz) {
        double r = Math.hypot(dx, dz);
        double e = edge(Math.atan2(dz, dx));
        double d = (r - e) / this.rimWidth;

        // The rim is non-zero only strictly between edge and edge + rimWidth. sin² peaks at
        // mid-band.
        if (d <= 0.0 || d >= 1.0) {
            return 0.0;
        }
        double s = Math.sin(d * Math.PI);

        return this.rimHeight * s * s;
    }

    /**
     * Ground crack strength in [0,1] at (dx, dz): 1 on a fissure's core,
     * falling to 0 at its side. Vein width narrows with distance from the
     * center, and veins only appear between 12% and 92% of the radius.
     * Each vein is radially wobbled so it reads as a branching fissure.
     */
    public double vein(final double dx, final double dz) {
        if (this.veinAngle.length == 0) {
            return 0.0;
        }
        double r = Math.hypot(dx, dz);

        if (r < this.radius * 0.12 || r > this.radius * 0.92) {
            return 0.0;
        }
        double a = Math.atan2(dz, dx);
        double best = 0.0;
        // Example for radius 50: the base width is 0.8. It is about 1.47 blocks at 12% of the
        // radius and about 0.57 at 92%.
        double width = Math.max(this.radius * 0.016, 0.6)
                * (1.0 - r / this.radius * 0.7) * 2.0;

        for (int i = 0; i < this.veinAngle.length; i++) {
            double wob = Math.sin(r / this.radius * 6.0 + this.veinWobble[i])
                    * 0.05 + Math.sin(r / this.radius * 2.2 + i) * 0.04;
            // IEEEremainder wraps the angle gap into [−π, π] so veins near the ±π seam still
            // match. Multiplying by r turns it into arc length in blocks.
            double off = Math.abs(Math.IEEEremainder(
                    a - this.veinAngle[i] - wob, Math.PI * 2.0)) * r;

            if (off < width) {
                // Where veins overlap, the strongest one wins. Strengths are not added.
                best = Math.max(best, 1.0 - off / width);
            }
        }
        return best;
    }
}
