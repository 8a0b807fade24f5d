package com.alvevo.authcore.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the eyes on a Minecraft skin by color, not by fixed coordinates.
 *
 * <p>The whites are pixels that are clearly WHITE; the irises are the pixels
 * of the eye area that are neither skin nor white and touch the whites, on the
 * row that holds most of them (plus the eye pixel right below). A face filled
 * by a single eye is recognized as an eye-head.
 *
 * <p>Pure functions: nothing here touches Minecraft's rendering, so the
 * logic runs on any JDK - see main().
 */
public final class EyeFinder {

    /** The face region of a 64-unit skin. */
    private static final int FACE_X = 8, FACE_Y = 8;

    /** Vanilla Steve's irises, for blank or illegible skins. */
    private static final int[][] STEVE = {{10, 12}, {13, 12}};

    /** Manhattan RGB distance from the dominant skin tone: beyond this the
     *  pixel is not skin. */
    private static final int NOT_SKIN = 70;

    /** The line that splits left and right in a skin UV (the face center). */
    private static final double FACE_MID = FACE_X + FACE_Y / 2.0;   // 12

    private EyeFinder() {}

    /**
     * The two halves of the eyes. {@code right} holds the lower x of the face
     * = the side to the LEFT in the image; {@code left} the higher x. For a
     * normal face each half is one eye's pixels; for an eye-head the whole
     * eye is split in two grids. {@code irises} are the iris pixels.
     */
    public record Eyes(boolean eyeHead, List<int[]> right, List<int[]> left,
                       List<int[]> irises) {}

    /**
     * The eyes of a skin: an eye-head when one eye fills the face, otherwise
     * whites + irises. The eye-head is decided by its SHAPE - a white face
     * with dots or a smile of teeth does not make one.
     *
     * <p>It works in the coordinates of a 64-unit skin.
     */
    public static Eyes analyze(int[] argb, int width) {
        // The scale of the skin against 64 units. A 128 wide skin gives k = 2, and anything
        // narrower than 64 gives 1.
        int k = Math.max(1, width / 64);
        boolean[][] white = new boolean[16][16];
        int whites = 0, minX = 99, minY = 99, maxX = -1, maxY = -1;
        for (int y = FACE_Y; y < 16; y++) {
            for (int x = FACE_X; x < 16; x++) {
                int c = at(argb, width, k, x, y);
                // Alpha is read unsigned. Pixels with alpha below 128 are never whites.
                if (c >>> 24 >= 128 && isWhite(c)) {
                    white[x][y] = true;
                    whites++;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // At least 16 of the 64 face pixels must be white before the eye-head test runs.
        Eyes head = whites >= 16 ? eyeHead(white, minX, minY, maxX, maxY) : null;
        if (head != null) return head;

        // Normal eyes: each iris, with the whites right beside it, goes to
        // the side of the face it is on.
        List<int[]> iris = irises(argb, width, false);
        Set<Integer> r = new java.util.LinkedHashSet<>(), l = new java.util.LinkedHashSet<>();
        for (int[] p : iris) {
            // The face center is at x = 12, so x 8..11 goes to right and x 12..15 goes to left.
            Set<Integer> side = p[0] < FACE_MID ? r : l;
            // Packs the pixel into one int so the set drops duplicates. For example (13, 12)
            // becomes 12 * 64 + 13 = 781.
            side.add(p[1] * 64 + p[0]);
            for (int dx = -1; dx <= 1; dx += 2) {
                int nx = p[0] + dx;
                // Only the direct horizontal neighbours that are white are taken. The range check
                // also keeps nx inside the 16 wide arrays.
                if (nx >= FACE_X && nx < FACE_X + 8 && white[nx][p[1]]) {
                    side.add(p[1] * 64 + nx);
                }
            }
        }
        // Insertion order is kept, so each list starts with the iris pixels that were found first.
        return new Eyes(false, unpack(r), unpack(l), iris);
    }

    private static List<int[]> unpack(Set<Integer> packed) {
        List<int[]> out = new ArrayList<>();
        // Reverses the packing: 781 becomes (781 % 64, 781 / 64) = (13, 12).
        for (int v : packed) out.add(new int[]{v % 64, v / 64});
        return out;
    }

    /**
     * The eye-head test. What separates it from a painted white is CONTINUITY:
     * the colored part inside the whites must be one blob, sitting at their
     * center - not spots scattered across the face. Null when it is not one.
     */
    private static Eyes eyeHead(boolean[][] white, int minX, int minY, int maxX, int maxY) {
        // The non-white pixels inside the bounds of the whites; the largest
        // 4-connected group of them must hold most of them.
        boolean[][] colored = new boolean[16][16];
        int total = 0;
        for (int y = minY; y <= maxY; y++)
            for (int x = minX; x <= maxX; x++)
                if (!white[x][y]) { colored[x][y] = true; total++; }
        // Fewer than 4 colored pixels inside the white bounds cannot make an eye. A white face
        // with two dots stops here.
        if (total < 4) return null;
        boolean[][] seen = new boolean[16][16];
        List<int[]> best = new ArrayList<>();
        for (int y = minY; y <= maxY; y++)
            for (int x = minX; x <= maxX; x++) {
                if (!colored[x][y] || seen[x][y]) continue;
                List<int[]> comp = new ArrayList<>();
                ArrayDeque<int[]> todo = new ArrayDeque<>();
                todo.add(new int[]{x, y});
                seen[x][y] = true;
                while (!todo.isEmpty()) {
                    int[] p = todo.poll();
                    comp.add(p);
                    for (int[] q : new int[][]{{p[0] + 1, p[1]}, {p[0] - 1, p[1]},
                                               {p[0], p[1] + 1}, {p[0], p[1] - 1}}) {
                        // Neighbours outside the white bounds are skipped, so a group never leaves
                        // the rectangle being measured.
                        if (q[0] < minX || q[0] > maxX || q[1] < minY || q[1] > maxY
                                || !colored[q[0]][q[1]] || seen[q[0]][q[1]]) continue;
                        seen[q[0]][q[1]] = true;
                        todo.add(q);
                    }
                }
                // On a tie in size, the group found first is kept.
                if (comp.size() > best.size()) best = comp;
            }
        // The largest group must hold at least 70% of all colored pixels. With 10 colored pixels
        // that means 7 or more.
        if (best.size() < 4 || best.size() < 0.7 * total) return null;
        // The blob must sit at the center of the whites.
        double cx = 0, cy = 0;
        for (int[] p : best) {
            cx += p[0];
            cy += p[1];
        }
        cx /= best.size();
        cy /= best.size();
        // The blob's centroid must lie within 1.5 pixels of the bounds center on each axis. In the
        // self-check the bounds are 9..14, so the center is 11.5 and a centroid of 12 passes.
        if (Math.abs(cx - (minX + maxX) / 2.0) > 1.5
                || Math.abs(cy - (minY + maxY) / 2.0) > 1.5) {
            return null;
        }
        // With bounds 9..14, mid is 12: columns 9..11 go to right and columns 12..14 go to left.
        double mid = (minX + maxX + 1) / 2.0;   // between the two halves
        List<int[]> right = new ArrayList<>(), left = new ArrayList<>();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                (x < mid ? right : left).add(new int[]{x, y});
            }
        }
        // Every pixel of the bounds is assigned to one half, white or not. The irises are the blob
        // alone.
        return new Eyes(true, right, left, best);
    }

    /** The irises of the eyes in the face, in skin pixels. Steve's for
     *  illegible skins, see {@link #irises(int[], int, boolean)}. */
    public static List<int[]> irises(int[] argb, int width) {
        return irises(argb, width, false);
    }

    /** The irises of the eyes in the face, in skin pixels. With {@code strict}
     *  a face with no readable eye gives an empty list instead of Steve's. */
    public static List<int[]> irises(int[] argb, int width, boolean strict) {
        int k = Math.max(1, width / 64);
        int skin = dominant(argb, width, k);
        // The eye area: the pixels that differ from the dominant skin tone.
        boolean[][] eye = new boolean[16][16];     // rows 10..13, cols 9..14
        boolean[][] white = new boolean[16][16];   //   the sclera
        boolean any = false;
        // The window is fixed at columns 9..14, so the x - 1 and x + 1 reads further down stay
        // within 8..15.
        for (int y = 10; y <= 13; y++)
            for (int x = 9; x <= 14; x++) {
                int c = at(argb, width, k, x, y);
                // Only pixels that are opaque and more than 70 away from the dominant tone count
                // as eye pixels.
                if (c >>> 24 >= 128 && distance(c, skin) > NOT_SKIN) {
                    eye[x][y] = true;
                    white[x][y] = isWhite(c);
                    any = true;
                }
            }
        if (!any) return strict ? new ArrayList<>() : steve();

        // An iris is a non-white eye pixel beside a white one. When there
        // are no whites at all, every non-white eye pixel is an iris.
        boolean whiteEye = false;
        // This decides which iris rule applies. Faces with only dark dots and no whites take every
        // non-white eye pixel.
        for (int y = 10; y <= 13; y++)
            for (int x = 9; x <= 14; x++) whiteEye |= white[x][y];
        boolean[][] iris = new boolean[16][16];
        for (int y = 10; y <= 13; y++)
            for (int x = 9; x <= 14; x++)
                if (eye[x][y] && !white[x][y])
                    iris[x][y] = !whiteEye
                            || white[x - 1][y] || white[x + 1][y];

        // Keep the row that carries the most irises: marks on other rows
        // are dropped.
        int bestRow = -1, bestCount = 0;
        for (int y = 10; y <= 13; y++) {
            int count = 0;
            for (int x = 9; x <= 14; x++) if (iris[x][y]) count++;
            // A strict greater-than means that on a tie the upper row wins.
            if (count > bestCount) { bestCount = count; bestRow = y; }
        }
        // Reached when the eye area holds only whites and so gives no iris.
        if (bestRow < 0) return strict ? new ArrayList<>() : steve();
        List<int[]> out = new ArrayList<>();
        for (int x = 9; x <= 14; x++) {
            if (!iris[x][bestRow]) continue;
            out.add(new int[]{x, bestRow});
            // A non-white eye pixel right below belongs to the same iris.
            if (bestRow < 13 && eye[x][bestRow + 1] && !white[x][bestRow + 1])
                out.add(new int[]{x, bestRow + 1});
        }
        return out;
    }

    private static List<int[]> steve() {
        List<int[]> out = new ArrayList<>();
        // Copies are returned so that callers cannot change STEVE.
        for (int[] p : STEVE) out.add(p.clone());
        return out;
    }

    /** Skin pixel with k-scale (any skin size): the CENTER of the cell, never
     *  a fixed corner. */
    private static int at(int[] argb, int width, int k, int x, int y) {
        // Reads the middle of each scaled cell. At k = 2, x = 10 reads px = 21.
        int px = x * k + k / 2, py = y * k + k / 2;
        int i = py * width + px;
        // An index outside the image gives 0. Its alpha is 0, so every caller treats the pixel as
        // transparent.
        return i >= 0 && i < argb.length ? argb[i] : 0;
    }

    /** The most frequent color of the face: the skin being read, any skin.
     *  Discrete samples: never smooths the tone into one that matches nothing. */
    private static int dominant(int[] argb, int width, int k) {
        java.util.Map<Integer, Integer> counts = new java.util.HashMap<>();
        // This fallback is returned only when no opaque pixel is found in the face.
        int best = 0xFFC08060, bestCount = 0;
        for (int y = FACE_Y; y < 16; y++)
            for (int x = FACE_X; x < 16; x++) {
                int c = at(argb, width, k, x, y);
                if (c >>> 24 < 128) continue;
                // Colors are counted by RGB alone, so the same tone at different opaque alphas
                // counts as one color.
                int n = counts.merge(c & 0xFFFFFF, 1, Integer::sum);
                if (n > bestCount) { bestCount = n; best = c; }
            }
        return best;
    }

    private static int distance(int a, int b) {
        // For example, 0xB4845C against pure white gives 75 + 123 + 163 = 361.
        return Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF))
             + Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF))
             + Math.abs((a & 0xFF) - (b & 0xFF));
    }

    /** Clearly white: bright and barely colored. */
    private static boolean isWhite(int c) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        // The darkest channel must be above 185 and the channels must differ by less than 45.
        return min > 185 && max - min < 45;
    }

    /** Self-check battery. */
    public static void main(String[] args) {
        int skin = 0xFFB4845C, hair = 0xFF3B2A1A, white = 0xFFFFFFFF,
            blue = 0xFF4A3FA0, mouth = 0xFF6A3A2A;
        int[] steve = face(skin);
        for (int x = FACE_X; x < 16; x++) { set(steve, x, 8, hair); set(steve, x, 9, hair); }
        set(steve, 9, 12, white); set(steve, 10, 12, blue);
        set(steve, 13, 12, blue); set(steve, 14, 12, white);
        set(steve, 11, 14, mouth); set(steve, 12, 14, mouth);

        check(same(irises(steve, 64), new int[][]{{10, 12}, {13, 12}}),
                "steve: the two blue pixels beside the whites");

        int[] dots = face(skin);
        set(dots, 10, 11, 0xFF101010);
        set(dots, 13, 11, 0xFF101010);
        check(same(irises(dots, 64), new int[][]{{10, 11}, {13, 11}}),
                "no whites: the dark pixels are the irises");

        // A skin with whites and irises two rows tall.
        int[] tall = face(skin);
        set(tall, 9, 11, white); set(tall, 10, 11, blue); set(tall, 10, 12, blue);   // right
        set(tall, 14, 11, white); set(tall, 13, 11, blue); set(tall, 13, 12, blue);  // left
        check(same(irises(tall, 64),
                new int[][]{{10, 11}, {10, 12}, {13, 11}, {13, 12}}),
                "two-pixel-tall irises");

        // A scar away from the whites must not be taken for an eye.
        int[] scar = face(skin);
        set(scar, 9, 12, white); set(scar, 10, 12, blue);
        set(scar, 13, 12, blue); set(scar, 14, 12, white);
        set(scar, 12, 13, 0xFF801010);                     // row 13: no white beside it
        check(same(irises(scar, 64), new int[][]{{10, 12}, {13, 12}}),
                "a scar away from the whites is ignored");

        check(same(irises(face(skin), 64), STEVE), "nothing to find: steve's eyes");
        check(irises(face(skin), 64, true).isEmpty(), "strict (mobs): nothing to find, no eyes");

        // An HD skin (128): the same face at twice the scale.
        int[] hd = new int[128 * 128];
        for (int y = 0; y < 128; y++)
            for (int x = 0; x < 128; x++)
                hd[y * 128 + x] = steve[(y / 2) * 64 + (x / 2)];
        check(same(irises(hd, 128), new int[][]{{10, 12}, {13, 12}}),
                "HD skins are read at 64-unit scale");

        // --- analyze ---
        Eyes se = analyze(steve, 64);
        check(!se.eyeHead(), "steve non e' una testa-occhio");
        check(has(se.right(), 10, 12) && has(se.right(), 9, 12) && !has(se.right(), 13, 12),
                "steve: occhio destro = iride 10 + bianco 9");
        check(has(se.left(), 13, 12) && has(se.left(), 14, 12) && !has(se.left(), 10, 12),
                "steve: occhio sinistro = iride 13 + bianco 14");

        // Eye-head: a white square filling the face, a blue iris and a dark
        // pupil in the middle.
        int[] cyc = face(0xFF202030);                     // dark skin: white is clear
        // This makes 36 whites minus 9 blue pixels, which is 27 whites and well above the 16
        // needed.
        for (int y = 9; y <= 14; y++)
            for (int x = 9; x <= 14; x++) set(cyc, x, y, white);
        for (int y = 11; y <= 13; y++)
            for (int x = 11; x <= 13; x++) set(cyc, x, y, blue);
        set(cyc, 12, 12, 0xFF050505);
        Eyes ch = analyze(cyc, 64);
        check(ch.eyeHead(), "testa-occhio riconosciuta");
        // The iris is the whole blue square with its pupil.
        check(ch.irises().size() == 9,
                "l'iride+pupilla della testa-occhio: 9 pixel, non una riga sola");
        // The bounds are 6 rows by 6 columns, split 3 and 3, so each half holds 6 * 3 = 18 pixels.
        check(ch.right().size() == 18 && ch.left().size() == 18,
                "mezzo occhio a testa (18 + 18 pixel)");
        // The lower x is the right half.
        check(has(ch.right(), 9, 9) && has(ch.left(), 14, 14) && !has(ch.right(), 14, 9),
                "il lato destro e' a sinistra nell'immagine");

        // Clearly white but not an eye: two scattered points on a white face.
        int[] ghost = face(white);
        set(ghost, 10, 12, 0xFF101010); set(ghost, 13, 12, 0xFF101010);
        // The face is all white except two dots, so only 2 pixels are colored. That is below 4, so
        // it is not an eye-head.
        check(!analyze(ghost, 64).eyeHead(),
                "faccia bianca con due puntini: non e' una testa-occhio");

        // Teeth on a face are not an eye-head.
        int[] teeth = face(skin);
        // Only 12 whites in rows 14 and 15, which is under 16, so the eye-head test never runs.
        for (int x = 9; x <= 14; x++) { set(teeth, x, 14, white); set(teeth, x, 15, white); }
        set(teeth, 10, 12, blue); set(teeth, 13, 12, blue);
        check(!analyze(teeth, 64).eyeHead(),
                "la bocca con i denti non e' una testa-occhio");

        System.out.println("EyeFinder: all checks passed");
    }

    private static boolean has(List<int[]> pixels, int x, int y) {
        for (int[] p : pixels) if (p[0] == x && p[1] == y) return true;
        return false;
    }

    private static int[] face(int skin) {
        int[] img = new int[64 * 64];
        for (int y = 8; y < 16; y++)
            for (int x = 8; x < 16; x++) img[y * 64 + x] = skin;
        return img;
    }

    private static void set(int[] img, int x, int y, int c) {
        img[y * 64 + x] = c;
    }

    private static boolean same(List<int[]> got, int[][] want) {
        if (got.size() != want.length) return false;
        for (int[] w : want) {
            boolean found = false;
            for (int[] g : got) if (g[0] == w[0] && g[1] == w[1]) { found = true; break; }
            if (!found) return false;
        }
        return true;
    }

    private static void check(boolean ok, String what) {
        if (!ok) throw new AssertionError(what);
        System.out.println("ok  " + what);
    }
}
