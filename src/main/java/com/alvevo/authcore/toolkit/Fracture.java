package com.alvevo.authcore.toolkit;

import java.util.SplittableRandom;

/**
 * Seeded geometry for lightning branches and ice shards.
 *
 * <p>Everything here is seeded and immutable, so the same seed always yields
 * the same shape.
 */
public final class Fracture {

    /** A fork leaving the trunk. {@code points} run root first. */
    public static final class Sub {
        public final double[][] points;
        public final double threshold;

        Sub(double[][] points, double threshold) {
            this.points = points; this.threshold = threshold;
        }
    }

    /** The trunk plus its forks, with per-segment thresholds in [0,1] of the strike's life. */
    public static final class Branch {
        public final double[][] points;
        public final double[] threshold;
        public final Sub[] subs;

        Branch(double[][] points, double[] threshold, Sub[] subs) {
            this.points = points; this.threshold = threshold; this.subs = subs;
        }

        /**
         * How many leading entries of {@code threshold} do not exceed
         * {@code progress}.
         */
        public int visibleSegments(double progress) {
            int n = 0;
            while (n < threshold.length && threshold[n] <= progress) n++;
            return n;
        }
    }

    private Fracture() {}

    /**
     * Grow {@code branches} bolts outward from the origin and fork a few of them.
     *
     * @param reach       how far a bolt is allowed to travel
     * @param turn        radians of wander per segment
     * @param forkAt      segment indices at which a fork may leave
     * @param forkMinDeg  smallest angle of a fork off the parent, degrees
     * @param forkSpanDeg random extra angle added to {@code forkMinDeg}, degrees
     */
    public static Branch[] tree(long seed, int branches, int segments, double reach,
                                  double turn, int[] forkAt, double forkMinDeg,
                                  double forkSpanDeg, int subSegments) {
        // Every shape comes from this one generator, drawn in a fixed order. Adding, removing or
        // reordering a draw changes every bolt for an existing seed.
        SplittableRandom rng = new SplittableRandom(seed);
        Branch[] out = new Branch[branches];

        for (int b = 0; b < branches; b++) {
            // Spreads bolts evenly around the circle, each jittered by up to ±0.28 rad. With 4
            // bolts, bolt 1 sits near π/2.
            double angle = (double) b / branches * Math.PI * 2.0 + (rng.nextDouble() * 2 - 1) * 0.28;
            // The bolt's length is 0.80 to 1.15 times reach, so a bolt can run up to 15% past
            // reach.
            double total = reach * (0.80 + rng.nextDouble() * 0.35);
            double seg = total / segments;

            // This holds one more point than there are segments. pts[0] stays at the origin from
            // array default.
            double[][] pts = new double[segments + 1][2];
            double[] thr = new double[segments];
            // There is at most one fork per forkAt entry. A repeated entry gives another fork at
            // the same segment.
            Sub[] subs = new Sub[forkAt.length];
            int subCount = 0;
            double x = 0, y = 0;

            for (int s = 0; s < segments; s++) {
                // the tip is struck last
                thr[s] = Math.pow((s + 1.0) / segments, 1.35) * 0.92;
                angle += (rng.nextDouble() * 2 - 1) * turn;
                x += Math.cos(angle) * seg;
                y += Math.sin(angle) * seg;
                pts[s + 1][0] = x; pts[s + 1][1] = y;

                for (int f : forkAt) {
                    // Indices outside 0..segments-1 never match, so they yield no fork.
                    if (f != s || subCount >= subs.length) continue;
                    // forks alternate sides of the trunk
                    double dir = subCount % 2 == 0 ? 1 : -1;
                    double fa = angle + dir * Math.toRadians(forkMinDeg + rng.nextDouble() * forkSpanDeg);
                    double[][] sp = new double[subSegments + 1][2];
                    sp[0][0] = x; sp[0][1] = y;
                    // Fork steps are 70% of a trunk step and wander by a fixed 0.35 rad, not by
                    // turn.
                    double sx = x, sy = y, sa = fa, sl = seg * 0.7;
                    for (int k = 0; k < subSegments; k++) {
                        sa += (rng.nextDouble() * 2 - 1) * 0.35;
                        sx += Math.cos(sa) * sl;
                        sy += Math.sin(sa) * sl;
                        sp[k + 1][0] = sx; sp[k + 1][1] = sy;
                    }
                    // A fork appears 0.08 after its parent segment, capped at 0.98 so it still
                    // shows before progress reaches 1.
                    subs[subCount++] = new Sub(sp, Math.min(0.98, thr[s] + 0.08));
                }
            }
            // Trim the array to the forks actually made.
            Sub[] used = new Sub[subCount];
            System.arraycopy(subs, 0, used, 0, subCount);
            out[b] = new Branch(pts, thr, used);
        }
        return out;
    }

    /** A convex chip, in the local plane. */
    public static final class Shard {
        public final double x, y;
        public final double dirX, dirY;
        public final double fall;
        public final double forward;
        public final double[][] polygon;
        public final double thickness;
        public final int edgeKind; // 0, 1 or 2

        Shard(double x, double y, double dx, double dy, double fall, double forward,
              double[][] polygon, double thickness, int edgeKind) {
            this.x = x; this.y = y; this.dirX = dx; this.dirY = dy; this.fall = fall;
            this.forward = forward; this.polygon = polygon;
            this.thickness = thickness; this.edgeKind = edgeKind;
        }
    }

    /**
     * Break a volume into shards.
     *
     * @param rings each {@code [count, radius0, radius1, fall, thickness]} —
     *              concentric rings of debris and how far each sinks
     */
    public static Shard[] shards(long seed, double[][] rings) {
        // This starts from a different seed than tree(), so the two do not share a draw sequence.
        SplittableRandom rng = new SplittableRandom(seed ^ 0x5deece66dL);
        int total = 0;
        // Counts are truncated to int. Each ring needs all five entries or the loop below throws.
        for (double[] r : rings) total += (int) r[0];
        Shard[] out = new Shard[total];
        int i = 0;
        for (double[] ring : rings) {
            int count = (int) ring[0];
            for (int k = 0; k < count; k++) {
                // t runs over [0,1), so radius starts at radius0 and never quite reaches radius1.
                double t = (double) k / count;
                double radius = ring[1] + t * (ring[2] - ring[1]);
                // The per-shard twist depends on the global index i, so rings placed earlier shift
                // the angles of later ones.
                double angle = t * Math.PI * 2 + k * (0.35 + 0.1 * (i % 3));
                double cx = radius * Math.cos(angle);
                double cy = radius * Math.sin(angle) * 0.92;

                // Direction points away from the centre.
                double len = Math.hypot(cx, cy);
                // Shards within 0.001 of the centre fall back to +x rather than dividing by near
                // zero.
                double nx = len > 0.001 ? cx / len : 1.0;
                double ny = len > 0.001 ? cy / len : 0.0;

                // This is the only random draw per shard, so positions are fixed by index and only
                // the vertex count (3 to 5) varies.
                int verts = 3 + rng.nextInt(3);
                // Size grows with distance. Radius 0 gives 0.55 and radius 5.2 gives 1.15.
                double scale = 0.55 + (radius / 5.2) * 0.6;
                double[][] poly = new double[verts][2];
                for (int v = 0; v < verts; v++) {
                    double va = (double) v / verts * Math.PI * 2
                                + v * 0.28 * (i % 2 == 0 ? 1 : -1);
                    // The vertex radius stays within 0.3 to 1.0 of scale.
                    double vr = scale * (0.65 + 0.35 * Math.sin(v * 2.4 + i * 1.7));
                    poly[v][0] = vr * Math.cos(va);
                    poly[v][1] = vr * Math.sin(va);
                }

                // Alternating forward push, weaker for shards further out.
                double fwd = (k % 2 == 0 ? 1 : -1) * (0.4 + (k % 3) * 0.3)
                             * (1 - 0.5 * Math.min(1.0, radius / 5.0));
                // Fall steps up by 0.4 with k % 4. edgeKind cycles through 0..2, offset by the
                // ring's count.
                out[i] = new Shard(cx, cy, nx, ny,
                        ring[3] + (k % 4) * 0.4, fwd, poly, ring[4],
                        (i + (int) ring[0]) % 3);
                i++;
            }
        }
        return out;
    }
}
