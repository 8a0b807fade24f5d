/*
 * Turns an effect name and a sin name into a fixed run of CoreFx calls. play looks up the sin's
 * tint through sin, draws one random angle, then lets the switch fire that effect's layers,
 * flashes and shakes. An unknown effect name falls to the default branch, which returns false and
 * starts nothing. All calls share one static RandomSource; nothing else is kept between calls.
 */
package com.alvevo.authcore.client.fx;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Named combat effects, played through the base {@link CoreFx} vocabulary and tinted by sin.
 * Unknown effect names are rejected.
 */
public final class LimbusFx {

    private LimbusFx() {}

    /** The sins; the index picks the tint in {@link #SIN_RGB}. */
    public static final List<String> SINS =
            List.of("wrath", "lust", "sloth", "gluttony", "gloom", "pride", "envy");
    /** Sin tints, RGB. */
    private static final int[] SIN_RGB = {0xE8341C, 0xF28A1C, 0xF2CB2A, 0x9DD52E, 0x2AA9E0, 0x2453C9, 0x9332D8};

    /**
     * These names match the switch cases in play, but play switches on the string itself and never
     * reads this list, so a name added here alone still returns false.
     */
    public static final List<String> EFFECTS = List.of(
            "coin_heads", "coin_tails", "clash", "clash_win", "clash_lose", "skill", "skill_heavy",
            "resonance", "absolute_resonance", "ego", "corrosion", "overclock", "panic", "stagger",
            "distortion");

    private static final int BLACK = 0x0A0808;
    private static final int CLASH = 0xFFD23A;
    /**
     * One source is shared by every call; each play call draws the angle and, for CRACK and
     * SPLATTER, a second value from it.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** RGB tint of a sin name; unknown names get the first sin's tint. */
    public static int sin(String name) {
        // indexOf gives -1 for a name not in SINS, and max lifts that to 0. For example, "envy"
        // gives index 6 and tint 0x9332D8, while "greed" gives -1, then 0, then 0xE8341C.
        int i = SINS.indexOf(name);
        return SIN_RGB[Math.max(0, i)];
    }

    /**
     * Play one named effect at world point {@code at} (may be null = screen-centre only),
     * in {@code sin}'s tint. Returns false for unknown effect names.
     */
    public static boolean play(String effect, String sinName, @Nullable Vec3 at) {
        int c = sin(sinName);
        // A value in [0, π). SPLIT, SLICE and MOTION_BLUR all take it in the same argument slot,
        // so the layers of one call share it.
        float r = RANDOM.m_188501_() * (float) Math.PI;
        switch (effect) {
            case "coin_heads" -> {
                CoreFx.flash(CLASH, 0.15f, 4);
                CoreFx.basic(CoreFx.Basic.SPLIT, 0.6f, 0, 0, r, 0, at, 3);
                CoreFx.shake(0.08f);
            }
            case "coin_tails" -> {
                CoreFx.desaturate(0.3f, 6);
                CoreFx.shake(0.04f);
            }
            case "clash" -> {
                CoreFx.flash(CLASH, 0.25f, 4);
                CoreFx.basic(CoreFx.Basic.RIPPLE, 1f, 0, 0, 0, 0.5f, at, 10);
                CoreFx.basic(CoreFx.Basic.SPLIT, 0.7f, 0, 0, r, 0, at, 6);
                CoreFx.speedLines(0.5f, CLASH, 6);
                CoreFx.shake(0.2f);
            }
            // The coin and clash effects use CLASH gold or no colour and ignore the sin. The sin
            // tint c first takes effect in skill.
            case "clash_win" -> {
                CoreFx.impact(CoreFx.INK, 2, at);
                CoreFx.basic(CoreFx.Basic.DUOTONE, 0.9f, CLASH, BLACK, 0, 0, at, 8);
                CoreFx.basic(CoreFx.Basic.SLICE, 1f, CLASH, 0, r, 0, at, 10);
                CoreFx.shake(0.4f);
            }
            case "clash_lose" -> {
                // The CRACK layer takes its own value in [0, 10) in that slot rather than r.
                CoreFx.basic(CoreFx.Basic.CRACK, 0.8f, 0, 0, RANDOM.m_188501_() * 10f, 0, at, 20);
                CoreFx.desaturate(0.5f, 20);
                CoreFx.shake(0.3f);
            }
            case "skill" -> {
                CoreFx.basic(CoreFx.Basic.SLICE, 0.8f, c, 0, r, 0, at, 8);
                CoreFx.basic(CoreFx.Basic.MOTION_BLUR, 0.6f, 0, 0, r, 0, at, 4);
                CoreFx.flash(c, 0.2f, 5);
                CoreFx.shake(0.25f);
            }
            case "skill_heavy" -> {
                CoreFx.impact(CoreFx.INK, 3, at);
                CoreFx.basic(CoreFx.Basic.DUOTONE, 1f, c, BLACK, 0, 0, at, 8);
                CoreFx.basic(CoreFx.Basic.SLICE, 1f, c, 0, r, 0, at, 12);
                CoreFx.basic(CoreFx.Basic.RIPPLE, 1f, 0, 0, 0, 0.8f, at, 14);
                CoreFx.speedLines(0.7f, c, 8);
                CoreFx.shake(0.6f);
            }
            case "resonance" -> {
                CoreFx.flash(c, 0.25f, 8);
                // This layer passes null instead of at, so by play's contract it is screen-centre
                // only whatever point the caller gives. Every layer of absolute_resonance, ego,
                // corrosion, overclock and panic does the same.
                CoreFx.basic(CoreFx.Basic.LEAK, 0.7f, c, 0, 0, 0, null, 20);
                CoreFx.bloom(0.5f, 20);
            }
            case "absolute_resonance" -> {
                CoreFx.flash(c, 0.35f, 10);
                CoreFx.speedLines(0.6f, c, 20);
                CoreFx.basic(CoreFx.Basic.SPLIT, 0.8f, 0, 0, r, 0, null, 20);
                CoreFx.bloom(0.8f, 24);
            }
            case "ego" -> {
                CoreFx.basic(CoreFx.Basic.LETTERBOX, 1f, BLACK, 0, 0, 0, null, 40);
                CoreFx.basic(CoreFx.Basic.DUOTONE, 0.85f, c, BLACK, 0, 0, null, 40);
                CoreFx.speedLines(0.6f, c, 30);
                CoreFx.vignette(c, 0.5f, 40);
            }
            case "corrosion" -> {
                CoreFx.basic(CoreFx.Basic.GLITCH, 0.8f, 0, 0, 0, 0, null, 60);
                // Corrosion takes no sin tint: its duotone and splatter colours are fixed.
                CoreFx.basic(CoreFx.Basic.DUOTONE, 0.7f, 0xC0141A, BLACK, 0, 0, null, 60);
                CoreFx.basic(CoreFx.Basic.SPLATTER, 0.8f, 0x050304, 0, RANDOM.m_188501_() * 10f, 0, null, 60);
                CoreFx.aberration(1f, 60);
                CoreFx.grade(0.3f, 0.6f, 60);
                CoreFx.shake(0.5f);
            }
            case "overclock" -> {
                CoreFx.basic(CoreFx.Basic.GLITCH, 0.5f, 0, 0, 0, 0, null, 30);
                CoreFx.basic(CoreFx.Basic.DUOTONE, 0.6f, c, BLACK, 0, 0, null, 30);
                CoreFx.speedLines(0.6f, c, 20);
                CoreFx.shake(0.35f);
            }
            case "panic" -> {
                CoreFx.basic(CoreFx.Basic.DOUBLE, 0.7f, 0, 0, 0, 0, null, 80);
                CoreFx.basic(CoreFx.Basic.FOCUS, 1f, 0, 0, 0, 0.3f, null, 80);
                CoreFx.basic(CoreFx.Basic.TINT, 0.4f, 0xA8C4FF, 0, 0, 0, null, 80);
                CoreFx.desaturate(0.6f, 80);
            }
            case "stagger" -> {
                CoreFx.basic(CoreFx.Basic.CRACK, 1f, 0, 0, RANDOM.m_188501_() * 10f, 0, at, 40);
                CoreFx.freeze(3);
                CoreFx.desaturate(0.5f, 30);
                CoreFx.shake(0.5f);
            }
            case "distortion" -> {
                // Distortion's vortex stays anchored at the world point, while its GLITCH and HUE
                // layers pass null.
                CoreFx.vortex(at, 0.8f, 0.9f, 0.6f, c, 40);
                CoreFx.basic(CoreFx.Basic.GLITCH, 0.6f, 0, 0, 0, 0, null, 40);
                CoreFx.basic(CoreFx.Basic.HUE, 0.8f, 0, 0, 0.5f, 0, null, 40);
                CoreFx.shake(0.4f);
            }
            // Unknown names return here before any CoreFx call. The sin lookup and the random draw
            // above have already run by then.
            default -> {
                return false;
            }
        }
        return true;
    }
}
