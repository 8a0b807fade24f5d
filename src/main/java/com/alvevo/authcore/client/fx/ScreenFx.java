package com.alvevo.authcore.client.fx;

/**
 * Screen-space effect state, per frame: a set of floats plus RGB colours.
 * {@link CoreFx} fills it in.
 */
public final class ScreenFx {

    // ── low-power ───────────────────────────────────────────────────────────
    public float zoomBlur;      // radial zoom blur
    public float desaturate;    // colour drain
    public float aberration;    // chromatic split
    public float shake;         // camera shake

    // ── punch ───────────────────────────────────────────────────────────────
    public float flashR, flashG, flashB;
    public float flash;         // whiteout
    public float vignetteR, vignetteG, vignetteB;
    public float vignette;      // coloured edge
    public float impact;        // pulse strength
    public float impactMode;
    /**
     * Impact position defaults to screen centre (0.5, 0.5), not 0; reset restores it.
     */
    public float impactX = 0.5f, impactY = 0.5f;
    public float bloomRadius;
    public float bloom;

    // ── signature ───────────────────────────────────────────────────────────
    public float freeze;
    public float afterimage;
    public float grain;
    public float contrast;

    // ── unique ──────────────────────────────────────────────────────────────
    public float keepHot;
    public float synthetic;
    public float tape;
    /**
     * rewind uses -1 rather than 0 as "off", so idle and onlyTape test rewind < 0.
     */
    public float rewind = -1f;  // scan progress, -1 inactive
    public float rewindTear;

    /** Reset everything to identity. */
    public void reset() {
        // These values must match the field initialisers, or a reset frame would differ from a new
        // one.
        zoomBlur = desaturate = aberration = shake = 0f;
        flashR = flashG = flashB = flash = 0f;
        vignetteR = vignetteG = vignetteB = vignette = 0f;
        impactMode = impact = bloomRadius = bloom = 0f;
        impactX = impactY = 0.5f;
        freeze = afterimage = grain = contrast = 0f;
        keepHot = synthetic = 0f;
        tape = 0f;
        rewind = -1f;
        rewindTear = 0f;
    }

    /** True when nothing needs drawing. */
    public boolean idle() {
        // Values under 1e-4 count as off, so fading tails end the frame. tape is a flag, on above
        // 0.5. bloomRadius, impactMode, keepHot, synthetic and rewindTear are not checked: on
        // their own they never keep a frame active.
        return shake < 1e-4f && aberration < 1e-4f && desaturate < 1e-4f
                && zoomBlur < 1e-4f && flash < 1e-4f && vignette < 1e-4f && impact < 1e-4f
                && freeze < 1e-4f && afterimage < 1e-4f && contrast < 1e-4f && grain < 1e-4f
                && bloom < 1e-4f
                && tape < 0.5f && rewind < 0f;
    }

    /** True when only the tape is on and every other effect is off. */
    public boolean onlyTape() {
        return tape > 0.5f && rewind < 0f && shake < 1e-4f
                && aberration < 1e-4f && desaturate < 1e-4f
                && zoomBlur < 1e-4f && flash < 1e-4f && vignette < 1e-4f
                && impact < 1e-4f && freeze < 1e-4f && afterimage < 1e-4f
                && contrast < 1e-4f && grain < 1e-4f && bloom < 1e-4f;
    }

    /** Whiteout in one RGB (strongest source wins). */
    public void addFlash(int rgb, float strength) {
        // Strictly greater: an equal-strength flash keeps the earlier colour. Channels scale to
        // 0..1, e.g. 0xFF6A1E gives 1.0, 0.416, 0.118.
        if (strength > flash) {
            flash = strength;
            flashR = ((rgb >> 16) & 0xFF) / 255f;
            flashG = ((rgb >> 8) & 0xFF) / 255f;
            flashB = (rgb & 0xFF) / 255f;
        }
    }

    /** The strongest pending impact pulse decides mode and position. */
    public void addImpact(float strength, int mode, float x, float y) {
        // Ties keep the first pulse's mode and position.
        if (strength > impact) {
            impact = strength;
            impactMode = mode;
            impactX = x;
            impactY = y;
        }
    }

    /** Colour drain adds up over its sources. */
    public void addDesaturate(float amount) {
        desaturate += amount;
    }

    /**
     * Same rule as addFlash: only a stronger vignette replaces the colour.
     */
    public void addVignette(int rgb, float strength) {
        if (strength > vignette) {
            vignette = strength;
            vignetteR = ((rgb >> 16) & 0xFF) / 255f;
            vignetteG = ((rgb >> 8) & 0xFF) / 255f;
            vignetteB = (rgb & 0xFF) / 255f;
        }
    }
}
