package com.alvevo.authcore.client.slice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cuts a captured mesh along planes. A triangle is 36 floats: three corners of position (3),
 * uv (2), rgba in 0..1 (4) and normal (3). A plane is {@code nx,ny,nz,d}; the side where
 * n·x − d &gt; 0 is one piece, the rest the other. Each cut face is closed with cap triangles in
 * the cap colour, and leaves a wound (a point and the outward direction) on the piece.
 */
public final class Slicer {
    private Slicer() {}

    /** Layer key of the cap triangles, drawn with the flesh texture. */
    public static final Object CAP = new Object() {
        @Override public String toString() { return "cap"; }
    };

    /** A mesh: triangles by layer key (a render type or {@link #CAP}), and its wounds. */
    public static final class Piece {
        public final Map<Object, List<float[]>> layers = new LinkedHashMap<>();
        /** Point and outward direction, 6 floats, in the piece's frame. */
        public final List<float[]> wounds = new ArrayList<>();
        /** Where the piece's frame sits in the frame it was cut in, and how far its corners reach. */
        public float cx, cy, cz, radius;

        public void add(Object key, float[] tri) {
            layers.computeIfAbsent(key, k -> new ArrayList<>()).add(tri);
        }

        public int triangles() {
            int n = 0;
            for (List<float[]> l : layers.values()) n += l.size();
            return n;
        }

        /** Moves the mesh and wounds so the mean corner is the origin; cx, cy, cz keep the shift. */
        public void centre() {
            float[] m = middle(this);
            float r = 0;
            for (List<float[]> l : layers.values())
                for (float[] t : l)
                    for (int o = 0; o < 36; o += 12) {
                        t[o] -= m[0]; t[o + 1] -= m[1]; t[o + 2] -= m[2];
                        r = Math.max(r, t[o] * t[o] + t[o + 1] * t[o + 1] + t[o + 2] * t[o + 2]);
                    }
            for (float[] w : wounds) { w[0] -= m[0]; w[1] -= m[1]; w[2] -= m[2]; }
            cx += m[0]; cy += m[1]; cz += m[2];
            radius = (float) Math.sqrt(r);
        }
    }

    public static List<Piece> cut(Piece whole, List<float[]> planes, float capR, float capG, float capB) {
        return cut(whole, planes, capR, capG, capB, Integer.MAX_VALUE);
    }

    /** The pieces the planes leave, at most {@code maxPieces}: past that the smallest join the nearest. */
    public static List<Piece> cut(Piece whole, List<float[]> planes, float capR, float capG, float capB, int maxPieces) {
        List<Piece> pieces = new ArrayList<>(List.of(whole));
        float[] cap = {capR, capG, capB};
        for (float[] plane : planes) {
            List<Piece> next = new ArrayList<>();
            for (Piece p : pieces) split(p, plane, cap, next);
            pieces = next;
        }
        while (pieces.size() > Math.max(1, maxPieces)) {
            Piece small = pieces.get(0);
            for (Piece p : pieces) if (p.triangles() < small.triangles()) small = p;
            pieces.remove(small);
            float[] s = middle(small);
            Piece near = null;
            float best = Float.MAX_VALUE;
            for (Piece p : pieces) {
                float[] m = middle(p);
                float d = (m[0] - s[0]) * (m[0] - s[0]) + (m[1] - s[1]) * (m[1] - s[1]) + (m[2] - s[2]) * (m[2] - s[2]);
                if (d < best) { best = d; near = p; }
            }
            for (Map.Entry<Object, List<float[]>> l : small.layers.entrySet())
                for (float[] t : l.getValue()) near.add(l.getKey(), t);
            near.wounds.addAll(small.wounds);
        }
        return pieces;
    }

    /** Splits one piece by one plane into up to two pieces, each closed over the cut. */
    private static void split(Piece p, float[] plane, float[] cap, List<Piece> out) {
        Piece above = new Piece(), below = new Piece();
        List<float[]> cutAt = new ArrayList<>();        // segments on the plane, 6 floats each
        for (Map.Entry<Object, List<float[]>> l : p.layers.entrySet())
            for (float[] t : l.getValue()) clip(t, plane, l.getKey(), above, below, cutAt);
        for (float[] w : p.wounds) (side(w, 0, plane) > 0 ? above : below).wounds.add(w);
        if (!cutAt.isEmpty()) {
            close(above, cutAt, plane, -1, cap);
            close(below, cutAt, plane, 1, cap);
        }
        if (above.triangles() > 0) out.add(above);
        if (below.triangles() > 0) out.add(below);
    }

    private static float side(float[] v, int o, float[] plane) {
        return v[o] * plane[0] + v[o + 1] * plane[1] + v[o + 2] * plane[2] - plane[3];
    }

    /** Clips one triangle into the two sides, and keeps the segment it leaves on the plane. */
    private static void clip(float[] t, float[] plane, Object key, Piece above, Piece below, List<float[]> cutAt) {
        float[] s = {side(t, 0, plane), side(t, 12, plane), side(t, 24, plane)};
        boolean a0 = s[0] > 0, a1 = s[1] > 0, a2 = s[2] > 0;
        if (a0 == a1 && a1 == a2) { (a0 ? above : below).add(key, t.clone()); return; }
        List<float[]> up = new ArrayList<>(4), down = new ArrayList<>(4), on = new ArrayList<>(2);
        for (int i = 0; i < 3; i++) {
            int j = (i + 1) % 3;
            float[] vi = new float[12];
            System.arraycopy(t, i * 12, vi, 0, 12);
            (s[i] > 0 ? up : down).add(vi);
            if ((s[i] > 0) != (s[j] > 0)) {
                float k = s[i] / (s[i] - s[j]);
                float[] m = new float[12];
                for (int c = 0; c < 12; c++) m[c] = t[i * 12 + c] + (t[j * 12 + c] - t[i * 12 + c]) * k;
                up.add(m); down.add(m); on.add(m);
            }
        }
        fan(up, key, above);
        fan(down, key, below);
        if (on.size() == 2 && key(on.get(0), 0) != key(on.get(1), 0)) cutAt.add(new float[]{on.get(0)[0], on.get(0)[1], on.get(0)[2], on.get(1)[0], on.get(1)[1], on.get(1)[2]});
    }

    private static void fan(List<float[]> poly, Object key, Piece into) {
        for (int i = 1; i + 1 < poly.size(); i++) {
            float[] t = new float[36];
            System.arraycopy(poly.get(0), 0, t, 0, 12);
            System.arraycopy(poly.get(i), 0, t, 12, 12);
            System.arraycopy(poly.get(i + 1), 0, t, 24, 12);
            into.add(key, t);
        }
    }

    /**
     * Closes a piece over the cut: the segments are grouped by shared ends into outlines, and each
     * outline is filled as a fan around its mean point, facing {@code sign}·n.
     */
    private static void close(Piece p, List<float[]> segments, float[] plane, float sign, float[] cap) {
        int n = segments.size();
        int[] group = new int[n];
        for (int i = 0; i < n; i++) group[i] = i;
        Map<Long, Integer> ends = new HashMap<>();
        for (int i = 0; i < n; i++)
            for (int e = 0; e < 6; e += 3) {
                Integer other = ends.putIfAbsent(key(segments.get(i), e), i);
                if (other != null) group[find(group, i)] = find(group, other);
            }
        // Two axes across the plane for the cap's uv.
        float nx = plane[0], ny = plane[1], nz = plane[2];
        float[] ua = Math.abs(ny) < 0.9f ? new float[]{nz, 0, -nx} : new float[]{0, -nz, ny};
        float ul = (float) Math.sqrt(ua[0] * ua[0] + ua[1] * ua[1] + ua[2] * ua[2]);
        ua[0] /= ul; ua[1] /= ul; ua[2] /= ul;
        float[] va = {ny * ua[2] - nz * ua[1], nz * ua[0] - nx * ua[2], nx * ua[1] - ny * ua[0]};
        Map<Integer, float[]> mean = new HashMap<>();
        for (int i = 0; i < n; i++) {
            float[] m = mean.computeIfAbsent(find(group, i), g -> new float[4]);
            float[] s = segments.get(i);
            m[0] += s[0] + s[3]; m[1] += s[1] + s[4]; m[2] += s[2] + s[5]; m[3] += 2;
        }
        for (float[] m : mean.values()) {
            m[0] /= m[3]; m[1] /= m[3]; m[2] /= m[3];
            p.wounds.add(new float[]{m[0], m[1], m[2], nx * sign, ny * sign, nz * sign});
        }
        for (int i = 0; i < n; i++) {
            float[] s = segments.get(i), m = mean.get(find(group, i));
            float[] t = new float[36];
            corner(t, 0, m[0], m[1], m[2], ua, va, cap, plane, sign);
            corner(t, 12, s[0], s[1], s[2], ua, va, cap, plane, sign);
            corner(t, 24, s[3], s[4], s[5], ua, va, cap, plane, sign);
            p.add(CAP, t);
        }
    }

    private static void corner(float[] t, int o, float x, float y, float z, float[] ua, float[] va,
                               float[] cap, float[] plane, float sign) {
        t[o] = x; t[o + 1] = y; t[o + 2] = z;
        t[o + 3] = (x * ua[0] + y * ua[1] + z * ua[2]) * 2f;
        t[o + 4] = (x * va[0] + y * va[1] + z * va[2]) * 2f;
        t[o + 5] = cap[0]; t[o + 6] = cap[1]; t[o + 7] = cap[2]; t[o + 8] = 1f;
        t[o + 9] = plane[0] * sign; t[o + 10] = plane[1] * sign; t[o + 11] = plane[2] * sign;
    }

    /** A segment end, quantised to 1/4096 of a block so shared ends meet. */
    static long key(float[] s, int o) {
        long x = Math.round(s[o] * 4096f) & 0x1FFFFF, y = Math.round(s[o + 1] * 4096f) & 0x1FFFFF;
        long z = Math.round(s[o + 2] * 4096f) & 0x1FFFFF;
        return x << 42 | y << 21 | z;
    }

    static int find(int[] group, int i) {
        while (group[i] != i) i = group[i] = group[group[i]];
        return i;
    }

    /** The mean of every corner; the origin for an empty piece. */
    static float[] middle(Piece p) {
        double x = 0, y = 0, z = 0;
        int n = 0;
        for (List<float[]> l : p.layers.values())
            for (float[] t : l)
                for (int o = 0; o < 36; o += 12) { x += t[o]; y += t[o + 1]; z += t[o + 2]; n++; }
        return n == 0 ? new float[3] : new float[]{(float) (x / n), (float) (y / n), (float) (z / n)};
    }
}
