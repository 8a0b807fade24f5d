package com.alvevo.authcore.client.slice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a captured body into limbs and twists each about its own axis, like a cloth being wrung.
 * Roles: 0 trunk, 1 head, 2 right arm, 3 left arm, 4 right leg, 5 left leg.
 */
public final class Wring {
    private Wring() {}

    /** One limb: its triangles, the root point it turns from and the unit axis it runs along. */
    public static final class Part {
        public int role;
        public Slicer.Piece piece = new Slicer.Piece();
        public float px, py, pz, ax, ay, az, length;
    }

    /**
     * The limbs of a body captured relative to its feet, facing {@code yawDeg}. The mesh is taken
     * in blocks of triangles sharing corners (the model's boxes); each block goes to a role by
     * where its middle sits in the body's height and width.
     */
    public static List<Part> parts(Slicer.Piece whole, float height, float width, float yawDeg) {
        List<Object> keys = new ArrayList<>();
        List<float[]> tris = new ArrayList<>();
        for (Map.Entry<Object, List<float[]>> l : whole.layers.entrySet())
            for (float[] t : l.getValue()) { keys.add(l.getKey()); tris.add(t); }
        int n = tris.size();
        int[] group = new int[n];
        for (int i = 0; i < n; i++) group[i] = i;
        // Two triangles sharing an edge are one box when they meet at a convex fold, or flat across
        // the diagonal of a face; boxes that only touch meet flat along a side, or at a hollow.
        Map<String, List<Integer>> edges = new HashMap<>();
        for (int i = 0; i < n; i++)
            for (int e = 0; e < 3; e++) {
                long k1 = Slicer.key(tris.get(i), e * 12), k2 = Slicer.key(tris.get(i), (e + 1) % 3 * 12);
                edges.computeIfAbsent(Math.min(k1, k2) + ":" + Math.max(k1, k2), k -> new ArrayList<>()).add(i * 3 + e);
            }
        for (List<Integer> shared : edges.values())
            for (int x : shared)
                for (int y : shared)
                    if (x / 3 != y / 3 && oneBox(tris.get(x / 3), x % 3, tris.get(y / 3), y % 3)
                            && oneBox(tris.get(y / 3), y % 3, tris.get(x / 3), x % 3))
                        group[Slicer.find(group, x / 3)] = Slicer.find(group, y / 3);
        Map<Integer, float[]> mean = new HashMap<>();
        for (int i = 0; i < n; i++) {
            float[] m = mean.computeIfAbsent(Slicer.find(group, i), g -> new float[4]);
            float[] t = tris.get(i);
            for (int o = 0; o < 36; o += 12) { m[0] += t[o]; m[1] += t[o + 1]; m[2] += t[o + 2]; m[3]++; }
        }
        // The body's right, with the body facing (-sin yaw, 0, cos yaw).
        double yaw = Math.toRadians(yawDeg);
        float rx = (float) -Math.cos(yaw), rz = (float) -Math.sin(yaw);
        Part[] roles = new Part[6];
        for (int i = 0; i < n; i++) {
            float[] m = mean.get(Slicer.find(group, i));
            float y = m[1] / m[3], side = (m[0] * rx + m[2] * rz) / m[3];
            int role = y > 0.8f * height ? 1 : y < 0.4f * height ? (side > 0 ? 4 : 5)
                    : Math.abs(side) > 0.4f * width ? (side > 0 ? 2 : 3) : 0;
            if (roles[role] == null) { roles[role] = new Part(); roles[role].role = role; }
            roles[role].piece.add(keys.get(i), tris.get(i));
        }
        List<Part> parts = new ArrayList<>();
        for (Part p : roles) {
            if (p == null) continue;
            float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
            for (List<float[]> l : p.piece.layers.values())
                for (float[] t : l)
                    for (int o = 1; o < 36; o += 12) { lo = Math.min(lo, t[o]); hi = Math.max(hi, t[o]); }
            float[] m = Slicer.middle(p.piece);
            // Trunk and head turn up from their base, the limbs down from where they hang.
            boolean up = p.role < 2;
            p.px = m[0]; p.py = up ? lo : hi; p.pz = m[2];
            p.ay = up ? 1 : -1;
            p.length = Math.max(0.01f, hi - lo);
            parts.add(p);
        }
        return parts;
    }

    /** Whether {@code b} (edge {@code eb}) folds away behind {@code a} (edge {@code ea}), or lies flat across a diagonal. */
    private static boolean oneBox(float[] a, int ea, float[] b, int eb) {
        int o = ea * 12, ob = (eb + 2) % 3 * 12;
        float nx = a[9] + a[21] + a[33], ny = a[10] + a[22] + a[34], nz = a[11] + a[23] + a[35];
        float dot = nx * (b[ob] - a[o]) + ny * (b[ob + 1] - a[o + 1]) + nz * (b[ob + 2] - a[o + 2]);
        if (dot < -1e-4f) return true;
        // Flat only across a face's own diagonal, and facing the same way.
        return dot <= 1e-4f && longest(a, ea) && longest(b, eb) && nx * b[9] + ny * b[10] + nz * b[11] > 0;
    }

    private static boolean longest(float[] t, int e) {
        float[] len = new float[3];
        for (int i = 0; i < 3; i++) {
            int p = i * 12, q = (i + 1) % 3 * 12;
            len[i] = (t[p] - t[q]) * (t[p] - t[q]) + (t[p + 1] - t[q + 1]) * (t[p + 1] - t[q + 1]) + (t[p + 2] - t[q + 2]) * (t[p + 2] - t[q + 2]);
        }
        return len[e] >= len[(e + 1) % 3] && len[e] >= len[(e + 2) % 3];
    }

    /** How much a part thins at its middle when turned by {@code turn} radians, 0 to under 1. */
    public static float squeezeOf(float turn) {
        return 1f - 1f / (1f + Math.abs(turn) * 0.15f);
    }

    /**
     * Twists the corner at {@code o} of {@code tri} about the part's axis: nothing at the root, the
     * whole {@code turn} at the far end, thinned by {@code tight} at the middle. Writes position and
     * normal at the same offset of {@code out}.
     */
    public static void deform(float[] tri, int o, Part part, float turn, float tight, float[] out) {
        float x = tri[o] - part.px, y = tri[o + 1] - part.py, z = tri[o + 2] - part.pz;
        float along = x * part.ax + y * part.ay + z * part.az;
        float s = Math.max(0f, Math.min(1f, along / part.length));
        float a = turn * s, c = (float) Math.cos(a), sn = (float) Math.sin(a);
        float thin = 1f - tight * 4f * s * (1f - s);
        // The part across the axis is turned and thinned; the part along it stays.
        float[] r = turn(x - part.ax * along, y - part.ay * along, z - part.az * along, part, c, sn);
        out[o] = part.px + part.ax * along + r[0] * thin;
        out[o + 1] = part.py + part.ay * along + r[1] * thin;
        out[o + 2] = part.pz + part.az * along + r[2] * thin;
        float[] nr = turn(tri[o + 9], tri[o + 10], tri[o + 11], part, c, sn);
        out[o + 9] = nr[0]; out[o + 10] = nr[1]; out[o + 11] = nr[2];
    }

    /** Rodrigues' turn of a vector about the part's unit axis. */
    private static float[] turn(float x, float y, float z, Part p, float c, float s) {
        float d = (x * p.ax + y * p.ay + z * p.az) * (1f - c);
        return new float[]{
                x * c + (p.ay * z - p.az * y) * s + p.ax * d,
                y * c + (p.az * x - p.ax * z) * s + p.ay * d,
                z * c + (p.ax * y - p.ay * x) * s + p.az * d};
    }
}
