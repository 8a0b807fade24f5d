package com.alvevo.authcore.toolkit;

/**
 * A radial height profile across the sheet's face.
 *
 * <p>Built from a few radial terms summed together:
 * <ul>
 *   <li>a <b>lip</b>: a raised rim at {@code lipR} around a sunken bowl;</li>
 *   <li>a <b>bump</b>: a signed Gaussian at the centre;</li>
 *   <li>a <b>cone</b>: a dip that only ever drops the middle away.</li>
 * </ul>
 * The whole profile fades out between {@code fadeFrom * reach} and {@link #reach}.
 */
public final class SheetShape {

    /** Lip rim height and width, relative to the lip radius. */
    public static float rimHeight = 0.22f;
    public static float rimWidth = 0.35f;
    /** Where the sheet tapers to nothing, as a fraction of {@link #reach}. */
    public static float fadeFrom = 0.72f;
    /** Oscillation and damping of {@link #spring}. */
    public static float springTurns = 9.424778f;   // 1.5 turns
    public static float springDamp = 3.2f;

    /** Extra gain applied when {@link #swung} turns a negative swing into a dome. */
    public static float domeGain = 1.4f;

    /**
     * Radii default to non-zero because height() divides by lipR, bumpR and coneR.
     */
    public float lip, lipR = 1f;     // rim depth, rim position
    public float bump, bumpR = 1f;   // signed height, radius
    public float cone, coneR = 0.8f; // dip depth, radius
    public float pinch;
    public float dark;
    public float crack;
    public float reach = 2.6f;       // radius of the sheet
    public int darkRgb;

    public SheetShape lip(float depth, float radius) {
        this.lip = depth;
        this.lipR = radius;
        return this;
    }

    public SheetShape bump(float height, float radius) {
        this.bump = height;
        this.bumpR = radius;
        return this;
    }

    public SheetShape cone(float depth, float radius) {
        this.cone = depth;
        this.coneR = radius;
        return this;
    }

    public SheetShape pinch(float v) {
        this.pinch = v;
        return this;
    }

    public SheetShape dark(float v, int rgb) {
        this.dark = v;
        this.darkRgb = rgb;
        return this;
    }

    public SheetShape crack(float v) {
        this.crack = v;
        return this;
    }

    public SheetShape reach(float v) {
        this.reach = v;
        return this;
    }

    /** A shallow copy — every field is numeric. */
    public SheetShape copy() {
        SheetShape s = new SheetShape();
        s.lip = this.lip;
        s.lipR = this.lipR;
        s.bump = this.bump;
        s.bumpR = this.bumpR;
        s.cone = this.cone;
        s.coneR = this.coneR;
        s.pinch = this.pinch;
        s.dark = this.dark;
        s.crack = this.crack;
        s.reach = this.reach;
        s.darkRgb = this.darkRgb;
        return s;
    }

    /**
     * Every strength term zeroed; radii, reach and colour are kept.
     */
    public SheetShape flat() {
        // Works on a copy, so the shape it is called on is unchanged.
        SheetShape f = copy();
        f.crack = 0f;
        f.dark = 0f;
        f.pinch = 0f;
        f.cone = 0f;
        f.bump = 0f;
        f.lip = 0f;
        return f;
    }

    /** Linear interpolation of a whole shape; the colour is taken from {@code b}. */
    public static SheetShape lerp(SheetShape a, SheetShape b, float t) {
        // Starting from a copy of b is what carries b's darkRgb; every other field is overwritten
        // below.
        SheetShape s = b.copy();
        s.lip = mix(a.lip, b.lip, t);
        s.lipR = mix(a.lipR, b.lipR, t);
        s.bump = mix(a.bump, b.bump, t);
        s.bumpR = mix(a.bumpR, b.bumpR, t);
        s.cone = mix(a.cone, b.cone, t);
        s.coneR = mix(a.coneR, b.coneR, t);
        s.pinch = mix(a.pinch, b.pinch, t);
        s.dark = mix(a.dark, b.dark, t);
        s.crack = mix(a.crack, b.crack, t);
        s.reach = mix(a.reach, b.reach, t);
        return s;
    }

    /** Sheet height at distance {@code d} from the centre. */
    public float height(float d) {
        float h = 0f;
        // A quartic bowl sunk inside lipR plus a Gaussian rim centred on lipR. Example with lip 1,
        // lipR 1: d = 0 gives about -1, d = 1 gives 0.22.
        if (this.lip > 0f) {
            float x = d / this.lipR;
            float bowl = x < 1f ? (1f - x * x) * (1f - x * x) : 0f;
            float g = (d - this.lipR) / (SheetShape.rimWidth * this.lipR);
            h += this.lip * (SheetShape.rimHeight * (float) Math.exp(-g * g) - bowl);
        }
        // Signed: a negative bump digs a pit instead of raising a dome.
        if (this.bump != 0f) {
            h += this.bump * (float) Math.exp(-(d * d) / (this.bumpR * this.bumpR));
        }
        // Only subtracts, and only inside coneR; a cone of 0 or less is ignored.
        if (this.cone > 0f && d < this.coneR) {
            h -= this.cone * (float) Math.pow(1f - d / this.coneR, 1.8);
        }
        // With the default reach 2.6 the fade starts at 1.872, and height is 0 at and beyond 2.6.
        return h * (1f - SheetShape.smooth(SheetShape.fadeFrom * this.reach, this.reach, d));
    }

    /** Width of the pinch, tied to the widest active term. */
    public float pinchSigma() {
        // With no active term the width falls back to 0.3 × 1.05 = 0.315.
        return 1.05f
                * Math.max(this.lip > 0f ? this.lipR : 0.3f,
                Math.max(this.cone > 0f ? this.coneR : 0f,
                        this.bump != 0f ? this.bumpR : 0f));
    }

    // ------------------------------------------------- progress splines

    /** Damped oscillation over progress {@code x} in [0,1], reaching 0 at {@code x = 1}. */
    public static float spring(float x) {
        // spring(0) = 1; the trailing (1 - x) forces exactly 0 at x = 1 wherever the cosine is.
        return (float) (Math.cos(springTurns * x) * Math.exp(-springDamp * x)) * (1f - x);
    }

    /**
     * A copy swung by the signed value {@code g}: positive {@code g} becomes a lip of
     * depth {@code amp * g}, negative {@code g} a centre dome scaled by
     * {@link #domeGain}. The cone is dropped, and pinch, dark and crack are scaled
     * by the swing and progress {@code x}.
     */
    public SheetShape swung(float amp, float g, float x) {
        SheetShape s = this.copy();
        // Example amp 2: g = 0.5 gives lip 1 and no bump; g = -0.5 gives bump 1.4 and no lip; g =
        // 0 gives neither.
        s.lip = g > 0f ? amp * g : 0f;
        s.bump = g < 0f ? -amp * g * SheetShape.domeGain : 0f;
        s.cone = 0f;
        // Keep the dome at least as wide as the lip.
        s.bumpR = Math.max(s.bumpR, s.lipR * 0.8f);
        // dark survives only for positive g, while pinch follows the size of the swing either way.
        s.pinch *= Math.abs(g);
        s.dark *= Math.max(0f, g);
        s.crack *= 1f - x;
        return s;
    }

    public static float smooth(float a, float b, float x) {
        // Clamped, so x outside [a, b] gives exactly 0 or 1.
        float t = Math.max(0f, Math.min(1f, (x - a) / (b - a)));
        return t * t * (3f - 2f * t);
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
