package com.alvevo.authcore.toolkit;

/**
 * Colour arithmetic, a light model, gradients and a palette remap.
 *
 * <p>All colours are packed ARGB.
 */
public final class Shade {

    private Shade() {}

    /** Pack ARGB. */
    public static int argb(int a, int r, int g, int b) {
        // Each channel saturates at 0..255 instead of bleeding into its neighbour.
        return (clamp8(a) << 24) | (clamp8(r) << 16) | (clamp8(g) << 8) | clamp8(b);
    }

    /**
     * The unsigned shift keeps alpha 0..255 even when the int is negative.
     */
    public static int alpha(int c) { return c >>> 24; }
    public static int red(int c)   { return (c >> 16) & 0xff; }
    public static int green(int c) { return (c >> 8) & 0xff; }
    public static int blue(int c)  { return c & 0xff; }

    /** Replace alpha. */
    public static int withAlpha(int c, int a) { return (clamp8(a) << 24) | (c & 0xffffff); }

    /** Linear interpolation between two colours, {@code t} in [0,1]. */
    public static int mix(int a, int b, double t) {
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return argb(
                (int) Math.round(alpha(a) + (alpha(b) - alpha(a)) * t),
                (int) Math.round(red(a) + (red(b) - red(a)) * t),
                (int) Math.round(green(a) + (green(b) - green(a)) * t),
                (int) Math.round(blue(a) + (blue(b) - blue(a)) * t));
    }

    /** Scale a colour so its brightest channel is 255; alpha is kept. */
    public static int fullStrength(int c) {
        int m = Math.max(red(c), Math.max(green(c), blue(c)));
        // Black has no channel to scale by, so it comes back unchanged.
        if (m == 0) return c;
        // Channels are truncated: (100, 50, 0) scales by 2.55 to (255, 127, 0).
        return argb(alpha(c), red(c) * 255 / m, green(c) * 255 / m, blue(c) * 255 / m);
    }

    // ----------------------------------------------------------------------
    // Light
    // ----------------------------------------------------------------------

    /** Lambertian diffuse, clamped to [0,1]. {@code lx,ly,lz} toward the light. */
    public static double diffuse(double nx, double ny, double nz,
                                  double lx, double ly, double lz) {
        double d = nx * lx + ny * ly + nz * lz;
        // Surfaces facing away from the light get 0, not a negative term.
        return d < 0 ? 0 : d > 1 ? 1 : d;
    }

    /** Phong highlight. {@code shininess} is the exponent: 8 is soft, 64 is tight. */
    public static double highlight(double diffuse, double shininess) {
        // diffuse is 0..1 here. At 0.9, exponent 8 gives about 0.43 and 64 about 0.001.
        return Math.pow(diffuse, shininess);
    }

    /**
     * Rim light: glow where the surface turns away from the camera.
     *
     * @param facing n.v — 1 faces the camera, 0 is edge-on, -1 faces away
     * @param power  falloff; higher confines it to the very edge
     */
    public static double rim(double facing, double power) {
        // abs() treats back faces like front faces, so both glow toward edge-on.
        double f = 1.0 - Math.min(1.0, Math.abs(facing));
        return Math.pow(f, power);
    }

    /**
     * Combine diffuse + highlight + rim into a single colour.
     *
     * @param base      surface colour
     * @param ambient   floor level of the diffuse term, 0 = pure shadow to black
     * @param rimColour colour of the rim
     */
    public static int lit(int base, double diffuse, double ambient,
                           double highlight, double rim, int rimColour) {
        // An ambient of 0.2 keeps 20% of the base colour in full shadow.
        double k = ambient + (1 - ambient) * diffuse;
        // The sum can exceed 255. argb() clamps it, and highlight pushes toward white.
        int r = (int) (red(base) * k + 255 * highlight + red(rimColour) * rim);
        int g = (int) (green(base) * k + 255 * highlight + green(rimColour) * rim);
        int b = (int) (blue(base) * k + 255 * highlight + blue(rimColour) * rim);
        return argb(alpha(base), r, g, b);
    }

    // ----------------------------------------------------------------------
    // Gradients
    // ----------------------------------------------------------------------

    /** A multi-stop gradient, sampled by {@code t}. */
    public static final class Gradient {
        private final double[] at;
        private final int[] colour;

        public Gradient(double[] positions, int[] colours) {
            // An empty gradient is rejected because at() always reads the first stop.
            if (positions.length != colours.length || positions.length == 0) {
                throw new IllegalArgumentException("stops");
            }
            // Copies, so the caller's arrays can change without moving the stops.
            this.at = positions.clone();
            this.colour = colours.clone();
        }

        /**
         * Positions must ascend. Below the first or above the last stop, the end colour is
         * returned.
         */
        public int at(double t) {
            if (t <= at[0]) return colour[0];
            for (int i = 1; i < at.length; i++) {
                if (t <= at[i]) {
                    double k = (t - at[i - 1]) / (at[i] - at[i - 1]);
                    return mix(colour[i - 1], colour[i], k);
                }
            }
            return colour[colour.length - 1];
        }
    }

    // ----------------------------------------------------------------------
    // Palette remap
    //
    // Takes a greyscale texture and turns each pixel into a colour, so one
    // texture yields a family of materials.
    // ----------------------------------------------------------------------

    /**
     * Recolour a greyscale image through a three-band palette.
     *
     * @param greyArgb   source, white = bright. Only blue is read.
     * @param core       colour of the darkest band
     * @param body       colour of the middle band
     * @param whiteness  how far the spark colour is bleached from {@code body}
     *                   at full strength toward white, 0 = none, 1 = all white
     * @param floor      at or below this blue the pixel is transparent
     * @param mid        blue at which {@code core} hands over to {@code body}
     * @param hot        blue at which {@code body} hands over to the spark colour
     * @param spark      at or above this: the spark colour
     */
    public static int[] recolour(int[] greyArgb, int core, int body, double whiteness,
                                  int floor, int mid, int hot, int spark) {
        // The spark colour is body forced opaque, raised to full strength, then bleached toward
        // white.
        int sparkColour = mix(fullStrength(body) | 0xff000000, 0xffffffff, whiteness);
        int[] out = new int[greyArgb.length];
        for (int i = 0; i < out.length; i++) {
            int px = greyArgb[i];
            int l = blue(px); // grey: red == green == blue
            // Transparent pixels and those at or below floor come out fully transparent.
            if (alpha(px) == 0 || l <= floor) {
                out[i] = 0x00000000;
                continue;
            }
            // Bands are tested from brightest down, which assumes floor < mid ≤ hot ≤ spark.
            if (l >= spark) { out[i] = sparkColour; continue; }
            if (l >= hot) {
                // max(1, …) keeps equal thresholds from dividing by zero.
                double k = smooth((double) (l - hot) / Math.max(1, spark - hot));
                out[i] = mix(body | 0xff000000, sparkColour, k);
                continue;
            }
            if (l >= mid) {
                double k = smooth((double) (l - mid) / Math.max(1, hot - mid));
                out[i] = mix(core | 0xff000000, body | 0xff000000, k);
                continue;
            }
            // Reached only when l < mid, so mid is above zero. Below mid, core fades linearly to
            // black: l 32 with mid 64 gives half core.
            double k = (double) l / mid;
            out[i] = argb(255, (int) (red(core) * k), (int) (green(core) * k), (int) (blue(core) * k));
        }
        return out;
    }

    private static double smooth(double t) {
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        // Smoothstep 3t² − 2t³: 0.25 maps to about 0.156, and the ends stay at 0 and 1.
        return t * t * (3 - 2 * t);
    }

    private static int clamp8(int v) { return v < 0 ? 0 : Math.min(v, 255); }
}
