package com.alvevo.authcore.toolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;

/**
 * The primitive meshes. Each returns a {@link Quads} list of vertices in "one
 * unit" space — the caller sizes, orients and colours them.
 *
 * <p>Everything has well-defined UVs so a later skin can drop straight on, but
 * shapes never require a skin to be valid.</p>
 */
public final class Shapes {

    private Shapes() { }

    /** A growable buffer of quad vertices (4 per quad). */
    public static final class Quads {
        /**
         * Initial capacities hold 16 vertices in each array (48/3, 32/2, 16/1). All three double
         * together, so they always stay sized for the same vertex count.
         */
        private float[] pos = new float[48];   // x,y,z ...
        private float[] uv = new float[32];    // u,v ...
        private float[] shade = new float[16]; // per-corner rim/edge term
        private int vertices;

        public int quadCount() { return this.vertices / 4; }
        public int vertexCount() { return this.vertices; }

        /** Add one corner. {@code shade} is a per-corner 0..1 edge/rim term. */
        public void vertex(float x, float y, float z, float u, float v, float shade) {
            // Growth is checked on pos alone. That is enough only because the three arrays start
            // and grow in lockstep.
            if (this.vertices * 3 + 3 > this.pos.length) {
                this.pos = Arrays.copyOf(this.pos, this.pos.length * 2);
                this.uv = Arrays.copyOf(this.uv, this.uv.length * 2);
                this.shade = Arrays.copyOf(this.shade, this.shade.length * 2);
            }
            this.pos[this.vertices * 3] = x;
            this.pos[this.vertices * 3 + 1] = y;
            this.pos[this.vertices * 3 + 2] = z;
            this.uv[this.vertices * 2] = u;
            this.uv[this.vertices * 2 + 1] = v;
            this.shade[this.vertices] = shade;
            this.vertices++;
        }

        /** Emit every vertex to a consumer that owns the GPU buffer. */
        public void emit(Sink sink) {
            // Vertices go out in insertion order, four per quad, so the sink sees each quad's
            // corners consecutively.
            for (int i = 0; i < this.vertices; i++) {
                sink.vertex(this.pos[i * 3], this.pos[i * 3 + 1], this.pos[i * 3 + 2],
                        this.uv[i * 2], this.uv[i * 2 + 1], this.shade[i]);
            }
        }

        /**
         * An index at or past vertexCount but inside capacity reads 0 rather than throwing.
         */
        public float x(int i) {
            return this.pos[i * 3];
        }

        public float y(int i) {
            return this.pos[i * 3 + 1];
        }

        public float z(int i) {
            return this.pos[i * 3 + 2];
        }

        /** Receiver of emitted vertices — keeps the renderer ignorant of this class. */
        public interface Sink {
            void vertex(float x, float y, float z, float u, float v, float shade);
        }
    }

    // ===================================================================== flat

    /**
     * Concentric ring bands in a horizontal plane. Band {@code i} goes from
     * {@code radii[i]} to {@code radii[i+1]}, its shade running from
     * {@code alpha[i]} to {@code alpha[i+1]}.
     */
    public static Quads rings(float y, float[] radii, float[] alpha, int segments) {
        Quads q = new Quads();
        // One extra entry holds the angle 2π, so c[i + 1] is valid for the last segment and the
        // ring closes back on the first angle.
        double[] c = new double[segments + 1];
        double[] s = new double[segments + 1];
        for (int i = 0; i <= segments; i++) {
            c[i] = Math.cos(Math.PI * 2 * i / segments);
            s[i] = Math.sin(Math.PI * 2 * i / segments);
        }
        // Fewer than two radii give an empty list. alpha is read at r + 1, so it needs at least as
        // many entries as radii.
        for (int r = 0; r + 1 < radii.length; r++) {
            for (int i = 0; i < segments; i++) {
                // Corners wind inner, outer, outer-next, inner-next; u runs across the band and v
                // along it.
                q.vertex((float) (c[i] * radii[r]), y, (float) (s[i] * radii[r]), 0, 0, alpha[r]);
                q.vertex((float) (c[i] * radii[r + 1]), y, (float) (s[i] * radii[r + 1]), 1, 0, alpha[r + 1]);
                q.vertex((float) (c[i + 1] * radii[r + 1]), y, (float) (s[i + 1] * radii[r + 1]), 1, 1, alpha[r + 1]);
                q.vertex((float) (c[i + 1] * radii[r]), y, (float) (s[i + 1] * radii[r]), 0, 1, alpha[r]);
            }
        }
        return q;
    }

    /** A single flat ring from {@code inner} to {@code outer}, shade 1 throughout. */
    public static Quads ring(float y, float inner, float outer, int segments) {
        return rings(y, new float[]{inner, outer}, new float[]{1, 1}, segments);
    }

    /**
     * A filled ellipse in the XY plane at depth {@code z}, built from {@code steps}
     * concentric bands. Shade falls from 1 at the centre to 0 at the edge.
     */
    public static Quads ellipse(float rx, float ry, float z, int segments, int steps) {
        Quads q = new Quads();
        // The innermost band has r0 = 0, so its two inner corners both sit at the centre and its
        // quads are triangles in practice.
        for (int r = 0; r < steps; r++) {
            double r0 = (double) r / steps;
            double r1 = (double) (r + 1) / steps;
            for (int i = 0; i < segments; i++) {
                double t0 = Math.PI * 2 * i / segments;
                double t1 = Math.PI * 2 * (i + 1) / segments;
                // u starts at 0.5 rather than 0, so the ellipse maps onto the right half of the
                // texture.
                q.vertex((float) (Math.cos(t0) * rx * r0), (float) (Math.sin(t0) * ry * r0), z,
                        0.5f, 0.5f, (float) (1 - r0));
                q.vertex((float) (Math.cos(t0) * rx * r1), (float) (Math.sin(t0) * ry * r1), z,
                        1, 0.5f, (float) (1 - r1));
                q.vertex((float) (Math.cos(t1) * rx * r1), (float) (Math.sin(t1) * ry * r1), z,
                        1, 1, (float) (1 - r1));
                q.vertex((float) (Math.cos(t1) * rx * r0), (float) (Math.sin(t1) * ry * r0), z,
                        0.5f, 1, (float) (1 - r0));
            }
        }
        return q;
    }

    // ================================================================ spherical

    /** A complete UV sphere. */
    public static Quads sphere(float radius, int stacks, int slices) {
        Quads q = new Quads();
        // At the poles (j = 0 and j = stacks - 1) one edge collapses to a point, giving triangular
        // quads there.
        for (int j = 0; j < stacks; j++) {
            double t0 = Math.PI * j / stacks;
            double t1 = Math.PI * (j + 1) / stacks;
            for (int i = 0; i < slices; i++) {
                double p0 = Math.PI * 2 * i / slices;
                double p1 = Math.PI * 2 * (i + 1) / slices;
                // v runs from 0 at +Y to 1 at -Y; u wraps once around Y.
                sv(q, radius, t0, p0, (float) i / slices, (float) j / stacks);
                sv(q, radius, t1, p0, (float) i / slices, (float) (j + 1) / stacks);
                sv(q, radius, t1, p1, (float) (i + 1) / slices, (float) (j + 1) / stacks);
                sv(q, radius, t0, p1, (float) (i + 1) / slices, (float) j / stacks);
            }
        }
        return q;
    }

    private static void sv(Quads q, float radius, double theta, double phi, float u, float v) {
        // Shade 1 - |nz| is a rim as seen along Z: 1 where the normal lies in the XY plane, 0
        // where it points straight at ±Z.
        double nx = Math.sin(theta) * Math.cos(phi);
        double ny = Math.cos(theta);
        double nz = Math.sin(theta) * Math.sin(phi);
        q.vertex((float) (nx * radius), (float) (ny * radius), (float) (nz * radius), u, v,
                (float) (1 - Math.abs(nz)));
    }

    // ================================================= per-vertex view rim

    /**
     * View-rim for a point on a curving surface: how far its true normal tips away
     * from the camera. {@code rim = 1 - |n . v|} where {@code n = p - centre}
     * and {@code v} is the direction to the eye. Degenerate vectors give 1.
     */
    public static float rimFor(float px, float py, float pz,
                               float cx, float cy, float cz,
                               float camX, float camY, float camZ) {
        // Example: a normal aimed at the camera gives |n . v| = 1 and rim 0; one at right angles
        // to the eye ray gives rim 1.
        double nx = px - cx, ny = py - cy, nz = pz - cz;
        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        double vx = camX - px, vy = camY - py, vz = camZ - pz;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Guards the divide below when the point sits at the centre or at the eye.
        if (nl < 1e-6 || vl < 1e-6) return 1f;
        return (float) (1.0 - Math.abs((nx * vx + ny * vy + nz * vz) / (nl * vl)));
    }

    /**
     * An open paraboloid-like shape of revolution about Z, with its apex at
     * {@code apexZ} and falling {@code length} along -Z. {@code exponent} shapes the
     * profile; {@code ripple}, {@code lobes} and {@code phase} add a sinusoidal
     * wobble around the rim. Shade is 1 at the apex, falling to 0 at the open end.
     */
    public static Quads paraboloid(int rings, int sectors, float apexZ, float length,
                                     float rx, float ry, double exponent,
                                   double ripple, int lobes, double phase) {
        Quads q = new Quads();
        for (int r = 0; r < rings; r++) {
            double u0 = (double) r / rings;
            double u1 = (double) (r + 1) / rings;
            // Depth follows u^exponent while radius follows sqrt(u). Example: exponent 2 and
            // length 1 put the halfway ring (u = 0.5) at apexZ - 0.25.
            double z0 = apexZ - Math.pow(u0, exponent) * length;
            double z1 = apexZ - Math.pow(u1, exponent) * length;
            // sqrt spaces the rings evenly by area rather than piling them up at the apex.
            double w0 = Math.sqrt(u0), w1 = Math.sqrt(u1);
            for (int s = 0; s < sectors; s++) {
                double a0 = Math.PI * 2 * s / sectors;
                double a1 = Math.PI * 2 * (s + 1) / sectors;
                // Corners at the same angle share j across rings, so the wobble lines up and rings
                // meet without gaps. Example: lobes 3 gives three bulges; ripple 0.1 scales radius
                // between 0.9 and 1.1.
                double j0 = 1.0 + ripple * Math.sin(lobes * a0 + phase);
                double j1 = 1.0 + ripple * Math.sin(lobes * a1 + phase);
                // Ring 0 has w0 = 0, so its top corners meet on the axis at the apex.
                q.vertex((float) (Math.cos(a0) * rx * w0 * j0), (float) (Math.sin(a0) * ry * w0 * j0), (float) z0,
                        0, 0, (float) (1 - u0));
                q.vertex((float) (Math.cos(a1) * rx * w0 * j1), (float) (Math.sin(a1) * ry * w0 * j1), (float) z0,
                        1, 0, (float) (1 - u0));
                q.vertex((float) (Math.cos(a1) * rx * w1 * j1), (float) (Math.sin(a1) * ry * w1 * j1), (float) z1,
                        1, 1, (float) (1 - u1));
                q.vertex((float) (Math.cos(a0) * rx * w1 * j0), (float) (Math.sin(a0) * ry * w1 * j0), (float) z1,
                        0, 1, (float) (1 - u1));
            }
        }
        return q;
    }

    /** An open tube (no end caps) from {@code z0} to {@code z0 + length}. */
    public static Quads cylinder(float radius, float z0, float length, int sectors, int longitudinal) {
        Quads q = new Quads();
        for (int l = 0; l < longitudinal; l++) {
            // Derived from the index rather than accumulated, so the last row lands exactly on z0
            // + length.
            float v0 = (float) l / longitudinal;
            float v1 = (float) (l + 1) / longitudinal;
            float za = z0 + v0 * length;
            float zb = z0 + v1 * length;
            for (int s = 0; s < sectors; s++) {
                float u0 = (float) s / sectors;
                float u1 = (float) (s + 1) / sectors;
                // At the last sector u1 is 1, so the seam repeats the first column's positions
                // with u 1 instead of 0.
                double a0 = u0 * Math.PI * 2, a1 = u1 * Math.PI * 2;
                // Shade is 1 everywhere; the tube carries no rim term.
                q.vertex((float) (Math.cos(a0) * radius), (float) (Math.sin(a0) * radius), za, u0, v0, 1);
                q.vertex((float) (Math.cos(a1) * radius), (float) (Math.sin(a1) * radius), za, u1, v0, 1);
                q.vertex((float) (Math.cos(a1) * radius), (float) (Math.sin(a1) * radius), zb, u1, v1, 1);
                q.vertex((float) (Math.cos(a0) * radius), (float) (Math.sin(a0) * radius), zb, u0, v1, 1);
            }
        }
        return q;
    }

    /**
     * A flat grid of {@code cells x cells} quads filling {@code halfW} x {@code halfH}
     * about the origin in the Z=0 plane, at shade 1. uv runs 0..1 over the whole plane.
     */
    public static Quads grid(float halfW, float halfH, int cells) {
        Quads q = new Quads();
        // Every cell writes its own four corners, so interior vertices are duplicated rather than
        // shared. Example: cells 4 with halfW 2 puts x at -2, -1, 0, 1, 2.
        for (int y = 0; y < cells; y++)
            for (int x = 0; x < cells; x++)
                for (int[] c : new int[][]{{x, y}, {x + 1, y}, {x + 1, y + 1}, {x, y + 1}}) {
                    float fx = (float) c[0] / cells, fy = (float) c[1] / cells;
                    q.vertex(-halfW + fx * 2 * halfW, -halfH + fy * 2 * halfH, 0f, fx, fy, 1f);
                }
        return q;
    }

    /** Smooth cosine bump over grid coordinates: 1 at the centre, 0 where either
     *  coordinate reaches ±1. */
    public static double bell(double gx, double gy) {
        // Not clamped: outside ±1 a cosine changes sign, so the result can go negative or back
        // positive.
        return Math.cos(gx * Math.PI / 2) * Math.cos(gy * Math.PI / 2);
    }

    /**
     * Positions and outward velocities for points around a tilted circle, as
     * {@code [x,y,z,vx,vy,vz]}.
     *
     * <p>{@code fill} scatters radius and speed inside the circle instead of on it;
     * {@code evenSpacing} places the points evenly instead of at random angles.
     * {@code thickness} 0 is perfectly coplanar.
     */
    public static List<double[]> circlePoints(long seed, int count, double radius, double thickness,
                                               double expand, double yawDeg, double pitchDeg,
                                               boolean fill, boolean evenSpacing) {
        // Draws happen in a fixed order per point (radius, speed, angle, offset, each only when
        // its flag calls for it), so a seed reproduces the same points; reordering them changes
        // every result.
        SplittableRandom rng = new SplittableRandom(seed);
        double cy = Math.cos(-Math.toRadians(yawDeg)), sy = Math.sin(-Math.toRadians(yawDeg));
        double cp = Math.cos(Math.toRadians(pitchDeg)), sp = Math.sin(Math.toRadians(pitchDeg));
        List<double[]> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // sqrt of a uniform draw spreads points evenly by area across the disc instead of
            // crowding the centre.
            double r = fill ? radius * Math.sqrt(rng.nextDouble()) : radius;
            double speed = fill ? expand * Math.sqrt(rng.nextDouble()) : expand;
            double a = evenSpacing ? Math.PI * 2 * i / count : Math.PI * 2 * rng.nextDouble();
            double b = (evenSpacing ? (double) i / count : rng.nextDouble()) - 0.5;
            // Dividing by r turns the offset into an angle, so the out-of-plane spread is about
            // b·π·thickness in distance at any radius. The max stops r = 0 from dividing by zero.
            double phi = b * Math.PI * thickness / Math.max(1e-6, r);
            // Built flat around Z, then tilted by pitch and yaw.
            double fx = r * Math.cos(phi) * Math.cos(a);
            double fy = r * Math.cos(phi) * Math.sin(a);
            double fz = r * Math.sin(phi);
            double[] p = tilt(fx, fy, fz, cy, sy, cp, sp);
            // Velocity uses the same direction as the position, so every point moves straight out
            // from the centre.
            double vx = speed * Math.cos(phi) * Math.cos(a);
            double vy = speed * Math.cos(phi) * Math.sin(a);
            double vz = speed * Math.sin(phi);
            double[] v = tilt(vx, vy, vz, cy, sy, cp, sp);
            out.add(new double[]{p[0], p[1], p[2], v[0], v[1], v[2]});
        }
        return out;
    }

    private static double[] tilt(double x, double y, double z,
                                 double cy, double sy, double cp, double sp) {
        // Rotates about X by pitch first, then about Y by yaw; swapping the order gives a
        // different orientation.
        double y1 = y * cp - z * sp;
        double z1 = y * sp + z * cp;
        return new double[]{x * cy + z1 * sy, y1, -x * sy + z1 * cy};
    }

}
