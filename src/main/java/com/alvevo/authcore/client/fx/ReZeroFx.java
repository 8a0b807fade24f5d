/*
 * Turns a spell id into a fixed bundle of calls on CoreFx, so each spell has its own motion and
 * not just its own colour. cast switches on the id and builds world-space geometry from the eye
 * point and the impact point. arc bows a path, jitter scatters points, and ground drops a point
 * onto the floor below it. cast then passes that geometry, with colour and numeric arguments, to
 * CoreFx and returns false for any id without a case. The shared RANDOM gives repeated casts of
 * the same spell different bolt positions, and ground reads the current client level, falling back
 * to the given point when there is none.
 */
package com.alvevo.authcore.client.fx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The unique ReZero effects. Each spell gets an identity — not just a different
 * colour, a different shape of motion. Vocabulary: trail / pillar / dome / quake /
 * shockwave / vortex / wind / frost / shroud / stakes.
 *
 * Geometry is derived from the cast's own emitter→target vector and built out of
 * {@link Vec3}.
 */
public final class ReZeroFx {

    /**
     * The ids cast accepts: each entry here has a matching case in the switch, so adding a spell
     * means adding it in both places.
     */
    public static final List<String> SPELLS = List.of(
            "goa", "el_goa", "ul_goa", "al_goa",
            "huma", "el_huma", "ul_huma", "al_huma",
            "dona", "el_dona", "ul_dona", "al_dona",
            "fura", "el_fura", "ul_fura", "al_fura",
            "shamak", "el_shamak", "ul_shamak", "al_shamak",
            "murak",
            "minya", "el_minya", "ul_minya",
            "jiwald", "akra", "emt", "door",
            "miasma", "puck",
            "hundred_slash", "gate");

    // ── Elemental timbres ───────────────────────────────────────────────────
    private static final int FIRE = 0xFF6A1E, ICE = 0xBFEFFF, WATER = 0x6EC8FF,
            EARTH = 0x8A6A44, WIND = 0xD8F5E6, YIN = 0x9A7CFF, YIN_DARK = 0x07040C,
            YANG = 0xFFE38A;

    /**
     * One random source shared by jitter, stakes and ul_goa, so every scattered bolt and arc
     * height in a cast draws from the same stream.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /**
     * Only static members, so the class is never instantiated.
     */
    private ReZeroFx() {
    }

    /**
     * Cast one spell. {@code from} is the eye, {@code to} the impact point. Returns
     * false if the id is unknown.
     */
    public static boolean cast(String spell, Vec3 from, Vec3 to) {
        // Ids are matched exactly and case-sensitively; anything unmatched falls to default and
        // returns false without touching CoreFx.
        switch (spell) {

            // ── GOA — fire ──────────────────────────────────────────────────
            case "goa" -> {
                // The 0.4 bow lifts the midpoint of the path above the straight line from eye to
                // target.
                CoreFx.trail(arc(from, to, 0.4), 0.30f, FIRE, 1.1f, 14);
                CoreFx.flash(FIRE, 0.18f, 6);
            }
            case "el_goa" -> {
                CoreFx.trail(arc(from, to, 0.6), 0.55f, FIRE, 1.3f, 16);
                CoreFx.flash(FIRE, 0.25f, 8);
                CoreFx.shake(to, 0.25f, 24);
            }
            // Five bolts each aim at a separately jittered point within the 2.5 radius, and each
            // gets its own bow of 0.3 plus a random draw. The last argument steps 10, 12, 14, 16,
            // 18 across i.
            case "ul_goa" -> { // a spread of bolts around the target
                for (int i = 0; i < 5; i++) {
                    CoreFx.trail(arc(from, jitter(to, 2.5), 0.3 + RANDOM.m_188500_()), 0.22f, FIRE, 1.1f, 10 + i * 2);
                }
                CoreFx.shake(to, 0.30f, 24);
            }
            case "al_goa" -> { // a pillar of flame from the floor, ringing out
                // ground(to) is evaluated twice here, once per call, each walking the level column
                // independently; both give the same point unless the level changes between them.
                CoreFx.pillar(ground(to), 3.0f, 14.0f, FIRE, 1.3f, 50);
                CoreFx.shockwave(ground(to), 10.0f, 0x5A2A10, 1.0f, 30);
                CoreFx.impact(CoreFx.EMBER, 3, to);
                CoreFx.flash(0xFFB070, 0.50f, 12);
                CoreFx.shake(to, 0.6f, 40);
            }

            // ── HUMA — water and ice ────────────────────────────────────────
            case "huma" -> {
                // Unlike most cases, this is anchored at ground(from), the caster's feet, not the
                // target.
                CoreFx.dome(ground(from), 2.2f, WATER, 0.8f, 40);
            }
            case "el_huma" -> {
                // Three straight two-point paths to jittered targets, with last arguments 8, 10
                // and 12.
                for (int i = 0; i < 3; i++) {
                    CoreFx.trail(List.of(from, jitter(to, 0.8)), 0.12f, ICE, 1.2f, 8 + i * 2);
                }
                CoreFx.frost(0.25f, ICE, 30);
            }
            case "ul_huma" -> {
                CoreFx.pillar(ground(to), 1.5f, 8.0f, ICE, 1.0f, 40);
                CoreFx.quake(ground(to), 3.0f, ICE, 0.6f, 14);
                CoreFx.frost(0.45f, ICE, 50);
                CoreFx.shake(to, 0.35f, 30);
            }
            case "al_huma" -> { // a straight beam, then a frozen wavefront
                CoreFx.trail(List.of(from, to), 0.8f, ICE, 1.5f, 20);
                CoreFx.impact(CoreFx.CYAN, 3, to);
                CoreFx.shockwave(ground(to), 8.0f, 0x9CC8E0, 0.8f, 26);
                CoreFx.frost(0.7f, ICE, 70);
                CoreFx.shake(to, 0.6f, 40);
            }

            // ── DONA — earth ────────────────────────────────────────────────
            case "dona" -> {
                CoreFx.quake(ground(to), 3.0f, EARTH, 0.8f, 16);
                CoreFx.shake(to, 0.3f, 24);
            }
            case "el_dona" -> {
                CoreFx.quake(ground(to), 5.0f, EARTH, 0.9f, 18);
                CoreFx.shockwave(ground(to), 6.0f, EARTH, 0.9f, 22);
                CoreFx.shake(to, 0.4f, 30);
            }
            case "ul_dona" -> {
                // Anchored at the caster's feet, like huma.
                CoreFx.dome(ground(from), 3.0f, EARTH, 0.9f, 60);
            }
            case "al_dona" -> {
                CoreFx.shockwave(ground(to), 12.0f, EARTH, 1.2f, 34);
                CoreFx.quake(ground(to), 8.0f, EARTH, 1.0f, 24);
                CoreFx.impact(CoreFx.SHATTER, 3, to);
                CoreFx.shake(to, 0.8f, 48);
            }

            // ── FURA — wind ─────────────────────────────────────────────────
            case "fura" -> {
                // Uses the one-argument shake with no position, unlike the other cases.
                CoreFx.wind(List.of(from, to), 0.8f, 1.0f, 0.5f, WIND, 2.0f, 6.0f, 14);
                CoreFx.shake(0.10f);
            }
            case "el_fura" -> {
                CoreFx.wind(arc(from, to, 0.3), 1.6f, 1.4f, 0.6f, WIND, 2.5f, 9.0f, 18);
                CoreFx.zoomBlur(0.4f, 10);
            }
            case "ul_fura" -> { // wind feeding a vortex at the target
                CoreFx.wind(arc(from, to, 1.0), 2.5f, 1.6f, 0.6f, WIND, 2.0f, 12.0f, 40);
                CoreFx.vortex(to, 0.5f, 0.4f, 0.5f, WIND, 40);
                CoreFx.shake(to, 0.35f, 30);
            }
            case "al_fura" -> {
                CoreFx.wind(arc(from, to, 0.5), 3.0f, 2.0f, 0.7f, WIND, 3.0f, 14.0f, 30);
                CoreFx.vortex(to, 0.6f, 0.25f, 0.7f, 0xFFFFFF, 20);
                CoreFx.aberration(1.4f, 30);
                CoreFx.shake(to, 0.6f, 40);
            }

            // ── SHAMAK — yin dark ───────────────────────────────────────────
            case "shamak" -> {
                CoreFx.shroud(0.6f, YIN_DARK, 80);
            }
            case "el_shamak" -> {
                CoreFx.shroud(0.45f, YIN_DARK, 60);
                CoreFx.aberration(0.6f, 60);
                CoreFx.desaturate(0.5f, 60);
            }
            case "ul_shamak" -> {
                CoreFx.shroud(1.0f, YIN_DARK, 110);
                CoreFx.grade(0.4f, 0.6f, 110);
            }
            case "al_shamak" -> {
                CoreFx.vortex(to, 1.0f, 1.2f, 0.7f, YIN, 30);
                CoreFx.desaturate(0.6f, 30);
                CoreFx.flash(YIN, 0.35f, 10);
            }

            // ── Murak — dimmed, narrowed ────────────────────────────────────
            case "murak" -> {
                CoreFx.vignette(0xCBB8FF, 0.3f, 40);
                CoreFx.desaturate(0.2f, 40);
            }

            // ── MINYA / EL / UL — yin stakes ────────────────────────────────
            case "minya" -> stakes(from, to, 4, 0.4f);
            case "el_minya" -> {
                stakes(from, to, 9, 1.2f);
                CoreFx.shake(to, 0.35f, 30);
            }
            case "ul_minya" -> {
                CoreFx.pillar(ground(to), 1.2f, 30.0f, YIN, 1.4f, 40);
                CoreFx.impact(23, 3, to);
                CoreFx.flash(YIN, 0.4f, 12);
                CoreFx.shake(to, 0.7f, 40);
            }

            // ── JIWALD — parallel blades of light ───────────────────────────
            case "jiwald" -> {
                // A sideways direction is derived from the eye-to-target vector and the vertical
                // axis, so the blades lie side by side across the line of fire.
                Vec3 side = to.m_82546_(from).m_82537_(new Vec3(0, 1, 0));
                // When the derived vector is nearly zero, its squared length is under 1.0E-4, as
                // for a straight-up or straight-down cast. A fixed 0.12 x offset then stands in so
                // the blades still separate instead of collapsing onto one line.
                side = side.m_82556_() < 1.0E-4 ? new Vec3(0.12, 0, 0) : side.m_82541_().m_82490_(0.12);
                // Five blades for i from -2 to 2. Each start is offset by side times i and each
                // end by side times 2i, so they fan out. The outer blade sits 2 spacings off at
                // the eye and 4 at the target.
                for (int i = -2; i <= 2; i++) {
                    CoreFx.trail(List.of(from.m_82549_(side.m_82490_(i)), to.m_82549_(side.m_82490_(i * 2))), 0.08f, YANG, 1.4f, 12);
                }
                CoreFx.bloom(0.5f, 12);
            }

            // ── AKRA ────────────────────────────────────────────────────────
            case "akra" -> {
                CoreFx.vignette(YANG, 0.35f, 60);
                CoreFx.bloom(0.6f, 60);
            }

            // ── EMT ─────────────────────────────────────────────────────────
            case "emt" -> {
                CoreFx.dome(ground(from), 4.0f, 0xDDE8FF, 0.9f, 100);
            }

            // ── DOOR ────────────────────────────────────────────────────────
            case "door" -> {
                CoreFx.vortex(to, 0.7f, 0.8f, 0.35f, 0xFFFFFF, 12);
                CoreFx.flash(0xFFF6E0, 0.30f, 6);
            }

            // ── Fields and special casts ────────────────────────────────────
            case "miasma" -> {
                CoreFx.shroud(0.35f, 0x14081C, 60);
                CoreFx.vignette(0x2A0E36, 0.5f, 60);
            }
            case "puck" -> {
                CoreFx.frost(1.0f, 0xE6F6FF, 140);
                CoreFx.desaturate(0.5f, 140);
                CoreFx.vignette(0xBFE6FF, 0.4f, 140);
            }
            case "hundred_slash" -> {
                CoreFx.wind(List.of(from, to), 0.25f, 2.5f, 0.4f, 0xFFFFFF, 6.0f, 3.0f, 8);
                CoreFx.impact(CoreFx.SLASHED, 2, to);
                CoreFx.shake(to, 0.5f, 30);
            }
            case "gate" -> {
                CoreFx.aberration(1.0f, 40);
                CoreFx.flash(YIN, 0.25f, 10);
                CoreFx.grade(0.30f, 0.50f, 40);
            }
            // Returning here skips the final return true, so the caller can tell an unknown id
            // from a spell that was cast.
            default -> {
                return false;
            }
        }
        return true;
    }

    // ── Shared motions ──────────────────────────────────────────────────────

    /** Stake bolts converging on the mark. */
    private static void stakes(Vec3 from, Vec3 to, int count, float spread) {
        // Each bolt jitters both ends independently, the target end with 1.5 times the spread, so
        // bolts scatter more at the mark than at the eye.
        for (int i = 0; i < count; i++) {
            CoreFx.trail(List.of(jitter(from, spread), jitter(to, spread * 1.5)),
                    0.10f, YIN, 1.3f, 8 + RANDOM.m_188503_(6));
        }
        // Flash and bloom run once per call, after all bolts, not once per bolt.
        CoreFx.flash(YIN, 0.2f, 8);
        CoreFx.bloom(0.6f, 14);
    }

    /** A bowed polyline between two points, lifted by a sine in the middle. */
    private static List<Vec3> arc(Vec3 a, Vec3 b, double lift) {
        // Seven points for i from 0 to 6, so the returned path always has six segments whatever
        // the distance.
        List<Vec3> path = new ArrayList<>();
        for (int i = 0; i <= 6; i++) {
            // f steps in sixths from 0 to 1. The lift is sin(f·π) times lift, which is 0 at both
            // ends and peaks at i = 3. With lift 0.6, the point at i = 1 rises 0.3.
            double f = i / 6.0;
            path.add(a.m_165921_(b, f).m_82520_(0, Math.sin(f * Math.PI) * lift, 0));
        }
        return path;
    }

    private static Vec3 jitter(Vec3 p, double r) {
        // The random draw is centred by subtracting 0.5. The x and z terms are doubled, so
        // vertical scatter is half the horizontal: for r = 2.5, up to 2.5 sideways but only 1.25
        // up or down.
        return p.m_82520_((RANDOM.m_188500_() - 0.5) * 2 * r, (RANDOM.m_188500_() - 0.5) * r, (RANDOM.m_188500_() - 0.5) * 2 * r);
    }

    /** Snap a point down to the block surface so ground-born FX sit ON the floor. */
    private static Vec3 ground(Vec3 p) {
        // No level means there is no floor to test, so the point is returned unchanged.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return p;
        }
        // A mutable position starting at the block that contains p is moved in place by the loop,
        // so no new position is made per step.
        BlockPos.MutableBlockPos m = BlockPos.m_274446_(p).m_122032_();
        // Walk down up to 8 blocks while the block below is air.
        for (int i = 0; i < 8; i++) {
            // Stops as soon as the block below is not air, leaving m on the lowest air block above
            // the surface.
            if (!level.m_8055_(m.m_7495_()).m_60795_()) {
                break;
            }
            // If all 8 steps find air, the result ends 8 blocks below the start instead of on a
            // floor.
            m.m_122184_(0, -1, 0);
        }
        // Only the height changes. x and z are kept exactly, and y becomes the whole-number block
        // height, so a target at y 70.6 over a floor whose top is 67 lands at 67.
        return new Vec3(p.f_82479_, m.m_123342_(), p.f_82481_);
    }
}
