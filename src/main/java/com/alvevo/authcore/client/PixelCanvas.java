package com.alvevo.authcore.client;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A small ARGB bitmap with an origin, drawn as horizontal runs, plus colour helpers.
 */
public final class PixelCanvas {

    public final int x0, y0, w, h;
    private final int[] argb;
    private int[] runs;

    public PixelCanvas(int x0, int y0, int w, int h) {
        this.x0 = x0; this.y0 = y0; this.w = w; this.h = h;
        this.argb = new int[w * h];
    }

    /** Out of range is ignored. */
    public void set(int x, int y, int colour) {
        // Coordinates are absolute: with x0 = 10, set(12, …) writes column 2.
        x -= x0; y -= y0;
        if (x < 0 || y < 0 || x >= w || y >= h) return;
        argb[y * w + x] = colour;
    }

    public int get(int x, int y) {
        x -= x0; y -= y0;
        // Outside the canvas reads 0, the same value draw() treats as transparent.
        return (x < 0 || y < 0 || x >= w || y >= h) ? 0 : argb[y * w + x];
    }

    public void fill(int ax, int ay, int bx, int by, int colour) {
        // Half-open: bx and by are excluded, and nothing is filled when ax >= bx or ay >= by.
        for (int y = ay; y < by; y++)
            for (int x = ax; x < bx; x++) set(x, y, colour);
    }

    /** Receives one run: from x1 to x2 (exclusive) on row y1, in one colour. */
    public interface Runs { void run(int x1, int y1, int x2, int colour); }

    /**
     * Transparent pixels are skipped, and adjacent equal pixels travel as one run.
     * The runs are computed on the first call and cached.
     */
    public void draw(int dx, int dy, Runs out) {
        if (runs == null) {
            // Runs are flattened as four ints each: x1, y1, x2 and colour.
            ArrayList<Integer> list = new ArrayList<>();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w;) {
                    int c = argb[y * w + x];
                    int from = x;
                    while (x < w && argb[y * w + x] == c) x++;
                    // Only the exact value 0 is skipped. Other colours with zero alpha still
                    // become runs.
                    if (c != 0) Collections.addAll(list, from + x0, y + y0, x + x0, c);
                }
            }
            runs = list.stream().mapToInt(Integer::intValue).toArray();
        }
        for (int i = 0; i < runs.length; i += 4)
            out.run(runs[i] + dx, runs[i + 1] + dy, runs[i + 2] + dx, runs[i + 3]);
    }

    /**
     * Tones derived from one base colour in HSV.
     *
     * @param tones {hueDegrees, saturationMultiplier, brightnessMultiplier} per tone
     */
    public static int[] ramp(int rgb, double[][] tones) {
        // The alpha byte of rgb is ignored.
        double r = ((rgb >> 16) & 0xFF) / 255.0, g = ((rgb >> 8) & 0xFF) / 255.0, b = (rgb & 0xFF) / 255.0;
        double max = Math.max(r, Math.max(g, b)), d = max - Math.min(r, Math.min(g, b));
        // Hue is in sixths, from -1 up to 6. It is divided by 6 below, and hsv() wraps the
        // negative part.
        double h = d == 0 ? 0 : max == r ? (g - b) / d : max == g ? 2 + (b - r) / d : 4 + (r - g) / d;
        double s = max == 0 ? 0 : d / max;
        int[] out = new int[tones.length];
        for (int i = 0; i < out.length; i++)
            out[i] = hsv(h / 6 + tones[i][0] / 360, s * tones[i][1], max * tones[i][2]);
        return out;
    }

    /** HSV to opaque RGB; h wraps into [0,1), s and v are clamped. */
    private static int hsv(double h, double s, double v) {
        h = h - Math.floor(h);   // not %: a negative hue must wrap to a positive one
        s = Math.max(0, Math.min(1, s));
        v = Math.max(0, Math.min(1, v));
        int i = (int) (h * 6); double f = h * 6 - i;
        double p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
        return switch (i % 6) {
            case 0 -> rgb(v, t, p); case 1 -> rgb(q, v, p); case 2 -> rgb(p, v, t);
            case 3 -> rgb(p, q, v); case 4 -> rgb(t, p, v); default -> rgb(v, p, q); };
    }
    /**
     * With every input in [0,1], each channel lands in 0 to 255 and the shifted bytes never
     * overlap.
     */
    private static int rgb(double r, double g, double b) { return 0xFF000000 | ((int) Math.rint(r * 255) << 16) | ((int) Math.rint(g * 255) << 8) | (int) Math.rint(b * 255); }

    /** Linear per-channel blend of two colours, opaque. */
    public static int mix(int a, int b, double t) {
        int out = 0xFF000000;
        // Shifts 0, 8 and 16 cover blue, green and red; the alpha byte is always replaced with FF.
        for (int s = 0; s <= 16; s += 8) {
            int ca = (a >> s) & 0xFF, cb = (b >> s) & 0xFF;
            // mix(black, white, 0.5) gives 128 per channel, since rint(127.5) rounds to even.
            out |= (int) Math.rint(ca * (1 - t) + cb * t) << s;
        }
        return out;
    }

    /** Multiplies each channel by k, capped at 255, opaque. */
    public static int scale(int a, double k) {
        int out = 0xFF000000;
        // Scaling 0xFF8040 by 1.5 gives 0xFFFFC060: red caps at 255, green goes from 128 to 192,
        // blue from 64 to 96.
        for (int s = 0; s <= 16; s += 8) out |= Math.min(255, (int) Math.rint(((a >> s) & 0xFF) * k)) << s;
        return out;
    }
}
