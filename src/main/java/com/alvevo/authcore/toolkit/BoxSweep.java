package com.alvevo.authcore.toolkit;

/**
 * Continuous swept-AABB collision (Minkowski slab), all axes at once:
 * does an AABB moving along a vector hit a static AABB, and at what
 * fraction of the vector?
 *
 * Pure static math, no world access.
 */
public final class BoxSweep {
    private BoxSweep() {
    }

    public static final class Hit {
        /** Fraction along the movement at which the boxes first touch. */
        public double t;
        /** Normal of the struck face, pointing back at the moving box. */
        public double nx;
        /** Normal y component, see nx. */
        public double ny;
        /** Normal z component, see nx. */
        public double nz;
    }

    /** Contact skin: a tolerance that scales with the coordinate's magnitude, clamped to [1e-7, 1/64]. */
    public static double skin(final double coord) {
        // 4.76837158203125e-7 is 2^-21. Coordinate 1000 gives about 4.8e-4. The 1/64 cap is
        // reached at |coord| = 32768.
        return Math.min(0.015625,
                Math.max(1e-7, Math.abs(coord) * 4.76837158203125e-7));
    }

    /**
     * Swept AABB vs static AABB. Overlaps along the move that are no longer
     * than the skin count as a miss, as does a start inside the static box
     * by more than the skin; a start within the skin reports t = 0.
     *
     * @param cx box centre
     * @param hx half-extent
     * @param dx movement this tick
     * @param out where to write the result; untouched on a miss
     * @return whether the move enters the block before t = 1
     */
    public static boolean cast(
            final double cx, final double cy, final double cz,
            final double hx, final double hy, final double hz,
            final double dx, final double dy, final double dz,
            final double minX, final double minY, final double minZ,
            final double maxX, final double maxY, final double maxZ,
            final Hit out) {
        double[] c = {cx, cy, cz};
        double[] h = {hx, hy, hz};
        double[] d = {dx, dy, dz};
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        // Contact tolerance scales with the coordinate it protects.
        double[] g = {skin(cx), skin(cy), skin(cz)};
        double enter = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        int axis = -1;

        for (int i = 0; i < 3; i++) {
            // Minkowski form: the static box grows by the half-extents, so the mover becomes a
            // point at c.
            double a = lo[i] - h[i];
            double b = hi[i] + h[i];

            // On an axis with no motion, the point must already lie inside by more than the skin,
            // or the boxes never overlap.
            if (Math.abs(d[i]) < 1e-12) {
                if (c[i] <= a + g[i] || c[i] >= b - g[i]) {
                    return false; // fixed on this axis and outside or only touching
                }
            } else {
                double t1 = (a - c[i]) / d[i];
                double t2 = (b - c[i]) / d[i];
                double tn = Math.min(t1, t2);

                // The axis that is entered last is the face struck.
                if (tn > enter) {
                    enter = tn;
                    axis = i;
                }
                exit = Math.min(exit, Math.max(t1, t2));
            }
        }
        // axis < 0 means no axis moved. enter > exit means the slabs never overlap at the same
        // time. enter > 1 means contact comes after this move. exit ≤ 0 means the box lies behind.
        if (axis < 0 || enter > exit || enter > 1 || exit <= 0) {
            return false;
        }
        // Too little travel inside the box to count as a hit.
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double slack = Math.max(g[0], Math.max(g[1], g[2]));

        // Overlap is measured in blocks, from the later of entry and t = 0 to exit.
        if ((exit - Math.max(enter, 0)) * speed <= slack) {
            return false;
        }
        if (enter < 0) {
            // Already inside on the entry axis: only a hit if within that axis' tolerance.
            if (-enter * Math.abs(d[axis]) > g[axis]) {
                return false;
            }
            enter = 0;
        }
        // Moving +x strikes the face whose normal is −x.
        double sign = d[axis] > 0 ? -1.0 : 1.0; // block face faces back at the mover

        out.t = enter;
        out.nx = axis == 0 ? sign : 0;
        out.ny = axis == 1 ? sign : 0;
        out.nz = axis == 2 ? sign : 0;
        return true;
    }
}
