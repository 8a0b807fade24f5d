/*
 * Builds the pixel art for a bound tome icon and for curved ribbons drawn over it. The book, a
 * strip of page lines and a drop are painted once, when the class loads, from colour ramps and a
 * character grid. Within book(), later fills overwrite earlier ones, so the order of its steps
 * decides what shows. Ribbon samples a quadratic curve at 97 points and gives each nearby pixel to
 * its closest sample. It shades that pixel by arc length and sideways offset, picks a pixel near
 * the tail for a drop, and keeps the samples for distance queries.
 */
package com.alvevo.authcore.client;

import java.util.Arrays;

/**
 * Pixel art for the bound tome, its front pages, the ribbons and the blood drop.
 */
final class RibbonArt {

    static final int
            BW = 58, BH = 70,        // cover size
            TOP = 6,                 // page lines rise above the cover
            P0 = 0xFFF7F0DE, P1 = 0xFFEFE6D0, P2 = 0xFFE2D6BC, P3 = 0xFFC9BB9B, P5 = 0xFF6E604B,
            INK = 0xFF8E1414, TEXT = 0xFF2B211C;

    /**
     * Each row makes one step of a ribbon's ramp; the constructor indexes the resulting band 0 to
     * 4, matching the tone values t it computes.
     */
    private static final double[][] SATIN = {
            {-10, .95, .38}, {-5, 1, .66}, {0, 1, 1},
            {5, .88, 1.2}, {10, .7, 1.35}};

    private static final int[] LEATHER = PixelCanvas.ramp(0x262225,
            new double[][]{{-10, 1, .42}, {-5, 1, .68}, {0, 1, 1},
                    {5, .95, 1.4}, {10, .9, 1.9}});
    private static final int[] GREY = PixelCanvas.ramp(0x5E595C,
            new double[][]{{-10, 1, .50}, {-5, 1, .75}, {0, 1, 1},
                    {5, .95, 1.3}, {10, .9, 1.6}});

    private static final int[] BLOOD = PixelCanvas.ramp(0xA3101C,
            new double[][]{{-6, .95, .55}, {-3, 1, .78}, {0, 1, 1},
                    {6, .85, 1.25}, {12, .7, 1.45}});

    private static final String[] DROP = {
            "..1..",
            ".121.",
            ".121.",
            "13221",
            "12221",
            ".111."
    };

    /**
     * Static fields initialise top to bottom, so these must stay below LEATHER, GREY and BLOOD;
     * moved above them, book() and drop() would read null arrays.
     */
    static final PixelCanvas BOOK = book();
    static final PixelCanvas FRONT_PAGES = frontPages();
    static final PixelCanvas BLOOD_DROP = drop();

    private RibbonArt() {
    }

    private static PixelCanvas drop() {
        PixelCanvas c = new PixelCanvas(0, 0, 5, DROP.length);
        for (int y = 0; y < DROP.length; y++) {
            for (int x = 0; x < 5; x++) {
                char ch = DROP[y].charAt(x);
                // Digits pick every other ramp step: '1' gives BLOOD[0], '2' gives BLOOD[2] and
                // '3' gives BLOOD[4]; '.' leaves the pixel unset.
                if (ch != '.') c.set(x, y, BLOOD[(ch - '1') * 2]);
            }
        }
        return c;
    }

    private static PixelCanvas frontPages() {
        int w = BW + 5;
        // The canvas origin is at y = -TOP, so this strip sits above the cover's row 0; each i
        // fills one row, starting at y = -3.
        PixelCanvas c = new PixelCanvas(0, -TOP, w, TOP);
        int[] lines = {P1, P3, P2};
        for (int i = 0; i < 3; i++) c.fill(5, i - 3, w - 3, i - 2, lines[i]);
        return c;
    }

    private static PixelCanvas book() {
        // The origin is one row above -TOP so the back board drawn at -TOP - 1 fits; the extra 5
        // columns hold the page edges beyond BW.
        PixelCanvas c = new PixelCanvas(0, -TOP - 1, BW + 5, BH + TOP + 1);
        final int deep = LEATHER[0], shadow = LEATHER[1], base = LEATHER[2],
                light = LEATHER[3], bright = LEATHER[4];

        // back board, page lines above and page edges to the right
        c.fill(2, -TOP - 1, BW + 4, BH - 2, deep);
        int[] lift = {P5, P2, P3, P1, P3, P2};
        for (int i = 0; i < 6; i++) c.fill(5, i - 6, BW + 2, i - 5, lift[i]);
        int[] notch = {P1, P3, P5};
        // Each deeper edge column stops one row higher (BH - 4 - j), so the page edges step inward
        // at the bottom right.
        for (int j = 0; j < notch.length; j++) c.fill(BW + j, 0, BW + 1 + j, BH - 4 - j, notch[j]);

        // the board edge, then the dark leather
        c.fill(0, 0, BW, BH, deep);
        // The cover is drawn after the page lines and edges, so it hides them wherever they
        // overlap the cover area.
        c.fill(1, 1, BW - 1, BH - 1, shadow);
        c.fill(1, 1, BW - 1, 2, base);

        // the spine
        int[] spine = {shadow, base, light, base, shadow, shadow, deep};
        for (int i = 0; i < spine.length; i++)
            c.fill(1 + i, 1, 2 + i, BH - 1, spine[i]);
        c.fill(8, 1, 9, BH - 1, base);

        // four raised bands
        int[] band = {base, light, bright, light, base, shadow};
        // Each band lays two rows of ramp tones across the first six spine columns, then a one-row
        // shadow beneath.
        for (int y : new int[]{12, 26, 43, 57}) {
            for (int i = 0; i < 6; i++) {
                c.fill(1 + i, y, 2 + i, y + 2, band[i]);
                c.fill(1 + i, y + 2, 2 + i, y + 3, i == 0 ? shadow : deep);
            }
        }

        // the clasps
        int x0 = 12, x1 = 55;
        // Two clasps, at y 5 and 53; the deep fill is one pixel narrower and shorter than the base
        // fill, leaving a lighter rim on the right and bottom.
        for (int y : new int[]{5, 53}) {
            c.fill(x0, y, x1, y + 12, base);
            c.fill(x0, y, x1 - 1, y + 11, deep);
            c.fill(x0 + 3, y + 3, x1 - 3, y + 4, GREY[1]);
            c.fill(x0 + 3, y + 8, x1 - 3, y + 9, GREY[1]);
            c.fill(x0 + 3, y + 3, x0 + 4, y + 9, GREY[1]);
            c.fill(x1 - 4, y + 3, x1 - 3, y + 9, GREY[1]);
            c.fill(x0 + 3, y + 3, x1 - 8, y + 4, GREY[2]);
        }

        // the sealed bloom — lit on its outer edges, shaded from the bottom-right
        int cx = (x0 + x1) / 2, cy = 35;
        // cx = (12 + 55) / 2 = 33 by integer division; the scan box covers every point lobe can
        // accept, |y| up to 8 and |x| up to 11 + 8 = 19.
        for (int y = -8; y <= 8; y++)
            for (int x = -19; x <= 19; x++) {
                if (!lobe(x, y)) continue;
                boolean edgeUp = !lobe(x, y - 1), edgeLe = !lobe(x - 1, y),
                        edgeDn = !lobe(x, y + 1), edgeRe = !lobe(x + 1, y);
                // Pixels with open space above, or open space left while solid below, take light;
                // among the rest, any touching open space below or right take deep, the others
                // base.
                int tone = !edgeUp && (!edgeLe || edgeDn) ? (edgeDn || edgeRe ? deep : base)
                        : light;
                c.set(cx + x, cy + y, tone);
            }
        c.fill(cx - 12, cy - 2, cx - 10, cy, GREY[1]);                // outer bands
        c.set(cx - 12, cy - 2, GREY[3]);
        c.fill(cx + 11, cy + 1, cx + 13, cy + 3, GREY[1]);
        c.set(cx + 11, cy + 1, GREY[3]);
        c.set(cx - 5, cy - 5, GREY[2]);                               // petal shadow clicks
        c.set(cx + 4, cy - 5, GREY[2]);
        c.set(cx - 5, cy + 4, GREY[2]);
        c.set(cx + 4, cy + 4, GREY[2]);
        c.fill(cx - 3, cy - 4, cx + 3, cy + 4, GREY[2]);              // the stem
        c.fill(cx - 4, cy - 3, cx + 4, cy + 3, GREY[2]);
        c.fill(cx - 3, cy - 4, cx + 3, cy - 3, GREY[4]);              // cardinal lifts
        c.fill(cx - 4, cy - 3, cx - 3, cy + 3, GREY[3]);
        c.fill(cx - 3, cy + 3, cx + 3, cy + 4, GREY[0]);
        c.fill(cx + 3, cy - 3, cx + 4, cy + 3, GREY[1]);

        return c;
    }

    /**
     * Two discs of radius √65 ≈ 8.06, centred at x = ±11, joined by a bar with |x| ≤ 11 and |y| ≤
     * 4; for example (19, 0) gives 64 ≤ 65 and is inside, while (20, 0) gives 81 and is not.
     */
    private static boolean lobe(int x, int y) {
        int ax = Math.abs(x);
        if (Math.abs(y) > 8) return false;
        return (ax - 11) * (ax - 11) + y * y <= 65 || (ax <= 11 && Math.abs(y) <= 4);
    }

    /**
     * One ribbon curving from (x0,y0) to (x2,y2): its pixel art, the point
     * where a drop falls from its tail, and a distance check.
     */
    static final class Ribbon {
        final PixelCanvas art;
        final int dropX, dropY;
        /**
         * Samples at t = i / 96; they stay in the fields after construction for distance().
         */
        final double[] px = new double[97], py = new double[97];

        Ribbon(double x0, double y0, double x2, double y2, int chosen,
               boolean hit, boolean toLeft) {
            int[] band = PixelCanvas.ramp(chosen, SATIN);
            double ctrlX = x0 + (x2 - x0) * 0.18;
            // The control point lies 18% of the way across and above y0 by the larger of 0.55 ×
            // chord and 0.6 × rise; from (0,100) to (40,70) that gives 27.5 against 18, so ctrlX =
            // 7.2 and ctrlY = 72.5.
            double ctrlY = y0 - Math.max(Math.hypot(x2 - x0, y2 - y0) * 0.55, (y0 - y2) * 0.6);

            double[] len = new double[97];
            double minX = 1e9, minY = 1e9, maxX = -1e9, maxY = -1e9;
            for (int i = 0; i <= 96; i++) {
                double t = i / 96., o = 1 - t;
                px[i] = o * o * x0 + 2 * t * o * ctrlX + t * t * x2;
                py[i] = o * o * y0 + 2 * t * o * ctrlY + t * t * y2;
                // len[i] is the cumulative polyline length up to sample i, so len[96] is the
                // total.
                if (i > 0) len[i] = len[i - 1] + Math.hypot(px[i] - px[i - 1], py[i] - py[i - 1]);
                minX = Math.min(minX, px[i]);
                maxX = Math.max(maxX, px[i]);
                minY = Math.min(minY, py[i]);
                maxY = Math.max(maxY, py[i]);
            }
            // A 10-pixel margin holds the widest half-width (3.9 + 2.5 = 6.4) plus the one-pixel
            // outline.
            int ox = (int) Math.floor(minX) - 10, oy = (int) Math.floor(minY) - 10;
            int w = (int) Math.ceil(maxX) + 11 - ox, h = (int) Math.ceil(maxY) + 11 - oy;

            int[] near = new int[w * h];
            double[] distSq = new double[w * h];
            Arrays.fill(distSq, 1e9);
            // Each sample writes only into its 17×17 window; pixels outside every window keep 1e9
            // and are skipped below.
            final int span = 8;
            for (int i = 0; i <= 96; i++) {
                int cx = (int) Math.floor(px[i]) - ox, cy = (int) Math.floor(py[i]) - oy;
                for (int y = Math.max(0, cy - span); y <= Math.min(h - 1, cy + span); y++)
                    for (int x = Math.max(0, cx - span); x <= Math.min(w - 1, cx + span); x++) {
                        double dx = x + ox + .5 - px[i], dy = y + oy + .5 - py[i];
                        double d = dx * dx + dy * dy;
                        if (d < distSq[y * w + x]) {
                            distSq[y * w + x] = d;
                            near[y * w + x] = i;
                        }
                    }
            }

            double total = len[96];
            // 0 = empty, otherwise the ramp index plus one
            byte[] v = new byte[w * h];
            for (int idx = 0; idx < v.length; idx++) {
                if (distSq[idx] > 1e8) continue;
                int i = near[idx], i0 = Math.max(0, i - 1), i1 = Math.min(96, i + 1);
                double tdx = px[i1] - px[i0], tdy = py[i1] - py[i0];
                // The 1e-6 floor avoids dividing by zero when neighbouring samples coincide.
                double tl = Math.max(1e-6, Math.hypot(tdx, tdy));
                tdx /= tl;
                tdy /= tl;
                double dx = idx % w + ox + .5 - px[i], dy = idx / w + oy + .5 - py[i];
                // along projects the offset onto the unit tangent and adds arc length; across is
                // the signed perpendicular offset.
                double along = len[i] + dx * tdx + dy * tdy;
                double across = -dx * tdy + dy * tdx;
                // Width grows over the first 40 pixels of arc; the tail cut sits 7 short on the
                // centreline but reaches total at the edges, leaving a notched end.
                double half = 3.9 + 2.5 * Math.min(1, along / 40);
                if (along < 0 || Math.abs(across) > half || along > total - 7 * (1 - Math.abs(across) / half)) continue;

                // The sign is set by the tangent against (-0.8, 0.6), so the same physical edge is
                // shaded the same way wherever the curve turns.
                double side = tdy * .6 - tdx * .8 > 0 ? across : -across;
                double band0 = along / total - side * 0.012;
                int t = 2;
                // Tone starts at 2; arc fractions from 0.4 to 0.6 lift it to 3 (4 near the middle)
                // and 0.74 to 0.86 drop it to 1; edge pixels shift one step within 1–4, the first
                // 11 + side pixels get 0, and hit lifts tone 1 to 2 past 20.
                if (band0 > 0.4 && band0 < 0.6) t = band0 > 0.46 && band0 < 0.53 ? 4 : 3;
                if (band0 > 0.74 && band0 < 0.86) t = 1;
                if (side > half - 1.5) t = Math.min(4, t + 1);
                else if (side < -(half - 1.5)) t = Math.max(1, t - 1);
                if (along < 22 + side) t = 1;
                if (along < 11 + side) t = 0;
                if (hit && t == 1 && along > 20) t = 2;
                // Stored as t + 1 so that 0 marks an empty pixel.
                v[idx] = (byte) (t + 1);
            }

            art = new PixelCanvas(ox, oy, w, h);
            double ex = px[96], ey = py[96];
            double bestX = 0;
            // Integer.MIN_VALUE marks that no drop pixel was found; dropY then falls back to the
            // curve's end.
            int dX = (int) Math.floor(ex), dY = Integer.MIN_VALUE;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int value = v[y * w + x];
                    if (value > 0) {
                        art.set(x + ox, y + oy, band[value - 1]);
                        int ax = x + ox, ay = y + oy;
                        boolean onDropSide = toLeft ? ax < ex - 2 : ax > ex + 2;
                        // Candidates lie more than 2 pixels past the end on the toLeft side and
                        // within 9 of it; the lowest wins, and ties go to the one farthest out
                        // horizontally.
                        if (!onDropSide || Math.hypot(ax + .5 - ex, ay + .5 - ey) >= 9) continue;
                        if (ay > dY || (ay == dY && Math.abs(ax - ex) > bestX)) {
                            dX = ax;
                            dY = ay;
                            bestX = Math.abs(ax - ex);
                        }
                    } else if (at(v, w, h, x - 1, y) || at(v, w, h, x + 1, y)
                            || at(v, w, h, x, y - 1) || at(v, w, h, x, y + 1)) {
                        // Empty pixels touching the ribbon above, below, left or right take
                        // band[0], giving a one-pixel outline.
                        art.set(x + ox, y + oy, band[0]);
                    }
                }
            dropX = dX;
            dropY = dY == Integer.MIN_VALUE ? (int) Math.floor(ey) : dY;
        }

        private static boolean at(byte[] v, int w, int h, int x, int y) {
            return x >= 0 && y >= 0 && x < w && y < h && v[y * w + x] > 0;
        }

        /**
         * Returns the squared distance to the nearest of the 97 samples, not to the curve between
         * them.
         */
        double distance(double x, double y) {
            double best = 1e9;
            for (int i = 0; i <= 96; i++)
                best = Math.min(best, (px[i] - x) * (px[i] - x) + (py[i] - y) * (py[i] - y));
            return best;
        }
    }
}
