/*
 * Drives client-side cinematic effects: static calls queue timed effects (lasting a tick count) or
 * held effects (kept alive only while re-fed), and each frame render() runs them into one shared
 * ScreenFx plus a list of PostPass shader passes, which PostFxRenderer then draws. tick() is the
 * per-tick side: it decays shake trauma, runs delayed actions, warms one shader program, and
 * clears all queues once no level is loaded. capture() must supply this frame's view and
 * projection before render(), because uv(), the camera-relative positions and the entity redraw
 * all read the stored matrices and camera. Every entry point first checks cinematic() or
 * worldEffects(), and a broken post-pass backbone reported through problem() turns the whole
 * system off until reload().
 */
package com.alvevo.authcore.client.fx;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.client.Shaders;
import com.alvevo.authcore.toolkit.SheetShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Client-side cinematic screen and world effects. Classic mode plays none of them;
 * auto mode plays them only without a shader pack and on a GPU that passed its check.
 */
public final class CoreFx {
    public static final int INK = 0;
    public static final int INVERTED = 1;
    public static final int CRIMSON = 2;
    public static final int CYAN = 3;
    public static final int SHADOW_BLUE = 4;
    public static final int MAGENTA = 5;
    public static final int NEGATIVE = 6;
    public static final int WHITE_ON_RED = 7;
    public static final int RED_ON_WHITE = 8;
    public static final int WHITE_ON_GOLD = 9;
    public static final int GOLD_ON_WHITE = 10;
    public static final int WHITE_ON_YELLOW = 11;
    public static final int YELLOW_ON_WHITE = 12;
    public static final int YELLOW_ON_NAVY = 13;
    public static final int NAVY_ON_YELLOW = 14;
    public static final int EMBER = 15;
    public static final int BLACK_ON_EMBER = 16;
    public static final int EMBER_LINES = 17;
    public static final int SLASHED = 18;
    public static final int EMBER_HALFTONE = 19;
    public static final int GLITCH = 20;
    public static final int VIOLET = 21;
    public static final int SPECTRUM = 27;
    public static final int PRISM_LINES = 33;
    public static final int SPECTRAL_BANDS = 34;
    public static final int WIREFRAME = 35;
    public static final int INK_WASH = 36;
    public static final int PHANTOM = 37;
    public static final int SPECIAL_ZOOM = 38;
    public static final int MISPRINT = 39;
    public static final int DUEL = 40;
    public static final int COUNTER = 41;
    public static final int SHATTER = 42;
    public static final int POP_ART = 43;
    public static final int XRAY = 44;
    public static final int DEVIL = 45;
    public static final int SKETCH = 46;
    public static final int THERMAL = 47;
    public static final int IMPACT_STYLES = 48;

    private CoreFx() {}

    /**
     * The rendererBroken check comes first, so once it is set even the CINEMATIC mode returns
     * false. In AUTO mode the GPU check is consulted only when no shader pack is in use.
     */
    public static boolean cinematic() {
        if (rendererBroken) return false;
        return switch (GraphicsConfig.mode()) {
            case CLASSIC -> false;
            case CINEMATIC -> true;
            case AUTO -> !Shaders.inUse() && gpuPassed();
        };
    }

    /**
     * Any RuntimeException from the GPU check counts as a failure, so AUTO mode stays off instead
     * of throwing out of a render or tick call.
     */
    private static boolean gpuPassed() {
        try { return GpuCheck.passed(); }
        catch (RuntimeException noContext) { return false; }
    }

    /**
     * The world-effects flag defaults to true when unset, so a fresh config allows world passes
     * once cinematic() holds.
     */
    public static boolean worldEffects() {
        return cinematic() && GraphicsConfig.flag(GraphicsConfig.WORLD_EFFECTS, true);
    }

    /** Ask for a shader warm-up (a pass first used at its cue would hitch then). */
    public static void warm(String program) {
        // The set keeps insertion order and rejects duplicates, so asking twice for the same
        // program does not queue it twice, and tick() compiles programs in the order they were
        // asked for.
        WARM.add(program);
    }

    /**
     * Called once per frame with t as progress in 0..1 for timed effects, or a fixed 0.5 for held
     * ones. An effect writes into the shared ScreenFx and may append shader passes to world.
     */
    @FunctionalInterface
    public interface Effect {
        void apply(float t, ScreenFx screen, List<PostPass> world);
    }

    /**
     * start and length are System.nanoTime values, so progress is (now - start) / length.
     */
    private record Timed(long start, long length, Effect effect) {}
    /**
     * until is a nanoTime deadline; once now passes it, render() drops the entry.
     */
    private record Held(long until, Effect effect) {}

    /**
     * One renderer and one ScreenFx are shared by every effect, so effects must combine their
     * values by adding or taking the maximum, never by overwriting blindly.
     */
    private static final PostFxRenderer RENDERER = new PostFxRenderer();
    private static final ScreenFx SCREEN = new ScreenFx();
    private static final List<Timed> TIMED = new ArrayList<>();
    private static final Map<String, Held> HELD = new HashMap<>();
    /** Programs to compile before their cue, drained one per tick. */
    private static final Set<String> WARM = new LinkedHashSet<>(List.of(
            "depth_copy", "composite", "bloom_down", "bloom_up", "aura_blur", "aura_glow",
            "world", "rewind", "trail", "refract", "cloud", "speedlines", "wind", "memory",
            "lobotomy", "starsky", "starrewind", "swirl", "frost", "fog", "basic", "unmade"));
    /**
     * Only these programs survive accessibility() when the world-effects option is off; every
     * other pass, the world shape passes among them, is removed.
     */
    private static final Set<String> SCREEN_PASSES =
            Set.of("speedlines", "swirl", "frost", "fog", "basic", "unmade");
    /**
     * Records which problem names were already logged, so each one warns once per session until
     * reload() clears it.
     */
    private static final Set<String> PROBLEMS = new LinkedHashSet<>();

    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    private static Vec3 camera = Vec3.f_82478_;
    /**
     * Built up by shake(), capped at 1 and lowered by 0.035 per tick. Shake strength uses its
     * square, so small amounts stay gentle.
     */
    private static float trauma;
    /**
     * The shake value from this frame's effects, saved in render() before trauma is mixed in;
     * applyShake() adds a quarter of it.
     */
    private static float rumble;
    private static boolean tapeWanted;
    /** Fail-safe: true once the renderer broke — the classic effects take over. */
    private static boolean rendererBroken;
    /**
     * The partial tick from the latest render() call; held effects use it to place an entity
     * between ticks.
     */
    private static float partial;

    /** Keep the rewind tape recording from the outside. */
    public static void keepTape(boolean wanted) {
        tapeWanted = wanted;
    }

    /** Records the tape only inside a world, and only when the RBD rewind option is on. */
    public static void rbdTape(boolean inWorld) {
        // Overwrites any value set by keepTape, so whichever of the two was called last decides.
        tapeWanted = inWorld && inWorld && GraphicsConfig.flag(GraphicsConfig.RBD_REWIND, false);
    }

    /**
     * A short rewind with a burn of light and a touch of aberration. False when the
     * option is off or the rewind did not play.
     */
    public static boolean rbdReturn() {
        if (!GraphicsConfig.flag(GraphicsConfig.RBD_REWIND, false)) return false;
        // The burn and aberration are queued whatever the rewind returned, and each checks
        // cinematic() on its own.
        boolean played = rewind(36, 2.0f);
        burn(0xFFFFFF, 0.9f, 70);
        aberration(1.0f, 50);
        return played;
    }

    public static boolean play(int ticks, Effect effect) {
        if (!cinematic()) return false;
        long now = System.nanoTime();
        // Ticks become nanoseconds at 50 ms each: 10 ticks gives 500,000,000 ns. A count of zero
        // or below still lasts one tick.
        TIMED.add(new Timed(now, Math.max(1, ticks) * 50_000_000L, effect));
        // At most 64 timed effects; the oldest is dropped first when more arrive.
        if (TIMED.size() > 64) TIMED.remove(0);
        return true;
    }

    public static boolean sustain(String id, Effect effect) {
        if (!cinematic()) return false;
        // A held effect lives 100 ms, about two client ticks, past its latest feed. Calling again
        // with the same id replaces the effect and pushes the deadline back, so the caller must
        // re-feed it every tick to keep it shown.
        HELD.put(id, new Held(System.nanoTime() + 100_000_000L, effect));
        return true;
    }

    public static void release(String id) {
        HELD.remove(id);
    }

    public static boolean flash(int rgb, float strength, int ticks) {
        // The strength falls with the square of the time left: at t=0.5 a strength-1 flash gives
        // 0.25.
        return play(ticks, (t, s, world) -> s.addFlash(rgb, strength * sqr(1.0f - t)));
    }

    public static boolean burn(int rgb, float strength, int ticks) {
        return play(ticks, (t, s, world) -> {
            // The flash has gone by a quarter of the way through (1 - 4t reaches 0 at t=0.25),
            // while the afterimage fades linearly over the whole run.
            s.addFlash(rgb, strength * sqr(Math.max(0.0f, 1.0f - t * 4.0f)));
            s.afterimage = Math.max(s.afterimage, 1.0f - t);
        });
    }

    public static boolean impact(int mode, int ticks, @Nullable Vec3 at) {
        // The screen position is worked out once at queue time, so the impact stays where the
        // point was then even if the camera moves. A null point uses the screen centre.
        float[] uv = at == null ? new float[] {0.5f, 0.5f} : uv(at);
        return play(ticks, (t, s, world) -> s.addImpact(1.0f, mode, uv[0], uv[1]));
    }

    public static boolean shake(float amount) {
        if (!cinematic()) return false;
        trauma = Math.min(1.0f, trauma + amount);
        return true;
    }

    public static boolean shake(Vec3 source, float amount, double range) {
        // Linear falloff with distance: with a range of 10 and the camera 4 away, falloff is 0.6;
        // at or past the range it is 0, and shake() then adds nothing, though it still returns
        // true.
        float falloff = (float) Mth.m_14008_(1.0 - camera.m_82554_(source) / range, 0.0, 1.0);
        return shake(amount * falloff);
    }

    public static boolean aberration(float amount, int ticks) {
        return play(ticks, (t, s, world) -> s.aberration += amount * (1.0f - t));
    }

    public static boolean zoomBlur(float amount, int ticks) {
        return play(ticks, (t, s, world) -> s.zoomBlur += amount * (1.0f - t));
    }

    public static boolean desaturate(float amount, int ticks) {
        return play(ticks, (t, s, world) -> s.desaturate += amount * envelope(t));
    }

    public static boolean vignette(int rgb, float amount, int ticks) {
        return play(ticks, (t, s, world) -> s.addVignette(rgb, amount * envelope(t)));
    }

    public static boolean bloom(float amount, int ticks) {
        return play(ticks, (t, s, world) -> {
            s.bloom = Math.max(s.bloom, amount * envelope(t));
            s.bloomRadius = Math.max(s.bloomRadius, 1.0f);
        });
    }

    /** Adds contrast and film grain over an eased envelope. */
    public static boolean grade(float contrast, float grain, int ticks) {
        return play(ticks, (t, s, world) -> {
            s.contrast += contrast * envelope(t);
            s.grain += grain * envelope(t);
        });
    }

    public static boolean freeze(int ticks) {
        return play(ticks, (t, s, world) -> s.freeze = 1.0f);
    }

    /** A hit felt with weight 0..1: from 0.6 up the freeze is 3 ticks and a zoom blur joins. */
    public static void hit(float weight) {
        // At 0.45: freeze 1, aberration 0.525, shake 0.3075.
        freeze(weight >= 0.6f ? 3 : 1);
        aberration(0.3f + 0.5f * weight, 6);
        shake(0.15f + 0.35f * weight);
        if (weight >= 0.6f) zoomBlur(0.4f * weight, 6);
    }

    /** Plays the recorded tape backwards, with tearing that peaks mid-run. */
    public static boolean rewind(int ticks, float seconds) {
        return play(ticks, (t, s, world) -> {
            s.tape = 1.0f;
            // how far into the past the tape has been wound
            s.rewind = Math.max(s.rewind, t * seconds);
            // Tearing rises from 0.4 at the start to 1.0 at t=0.5 and falls back to 0.4 at the
            // end, following sin(t*pi).
            s.rewindTear = Math.max(s.rewindTear, 0.4f + 0.6f * (float) Math.sin(t * Math.PI));
        });
    }

    /** Most points a trail or wind pass carries. */
    private static final int MAX_TRAIL = 16;

    /**
     * The seven public wrappers differ only in the kind number sent as P0.w: pillar 0, ring 1,
     * circle 2, ward 3, quake 4, shockwave 5, dome 6. Only pillar passes a height; the rest send
     * 0.
     */
    public static boolean pillar(Vec3 at, float radius, float height, int rgb, float intensity,
            int ticks) {
        return world(at, radius, height, 0, rgb, intensity, ticks);
    }

    public static boolean ring(Vec3 at, float radius, int rgb, float intensity, int ticks) {
        return world(at, radius, 0f, 1, rgb, intensity, ticks);
    }

    public static boolean quake(Vec3 at, float radius, int rgb, float intensity, int ticks) {
        return world(at, radius, 0f, 4, rgb, intensity, ticks);
    }

    public static boolean shockwave(Vec3 at, float radius, int dustRgb, float intensity, int ticks) {
        return world(at, radius, 0f, 5, dustRgb, intensity, ticks);
    }

    public static boolean dome(Vec3 at, float radius, int rgb, float intensity, int ticks) {
        return world(at, radius, 0f, 6, rgb, intensity, ticks);
    }

    public static boolean circle(Vec3 at, float radius, int rgb, float intensity, int ticks) {
        return world(at, radius, 0f, 2, rgb, intensity, ticks);
    }

    public static boolean ward(Vec3 at, float radius, int rgb, float intensity, int ticks) {
        return world(at, radius, 0f, 3, rgb, intensity, ticks);
    }

    private static boolean world(Vec3 at, float radius, float height, int kind, int rgb,
            float intensity, int ticks) {
        // Returns false without queueing anything when world effects are off.
        if (!worldEffects()) return false;
        return play(ticks, (t, s, world) -> {
            // Worked out again each frame, since the camera moves while the target stays fixed in
            // the world.
            Vec3 rel = at.m_82546_(camera);   // camera-relative, for float precision
            world.add(new PostPass("world", u -> {
                u.v3("Target", rel);
                u.f4("P0", radius, t, height, kind);
                // The packed colour is split into 0..1 channels: 0xFF8000 gives 1.0, about 0.502
                // and 0.0.
                u.f4("P1", ((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f,
                        intensity);
            }));
            // Every world shape raises bloom to at least 0.8 with a radius of at least 1 for as
            // long as it plays.
            s.bloom = Math.max(s.bloom, 0.8f);
            s.bloomRadius = Math.max(s.bloomRadius, 1.0f);
        });
    }

    public static float partial() {
        return partial;
    }

    /** Seconds on a wrapped clock, so float precision holds. */
    private static float seconds() {
        // Wraps every 1,000,000,000,000 ns (1000 seconds) so the float keeps enough precision for
        // shader animation; shader time jumps back to 0 at each wrap.
        return (System.nanoTime() % 1_000_000_000_000L) / 1e9f;
    }

    private static float[] rgb(int rgb) {
        return new float[] {((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f,
                (rgb & 255) / 255f};
    }

    /**
     * Builds a trail pass from world points, sent camera-relative.
     *
     * @param widths  per-point width factors, or null for 1 everywhere
     */
    public static PostPass trailPass(List<Vec3> points, float[] widths, float width, int rgb,
            float whiteCore, float intensity, float head, float length) {
        int n = Math.min(MAX_TRAIL, points.size());
        // Always sized for MAX_TRAIL points; slots past n stay zero, and P0.x tells the shader how
        // many are real.
        float[] pts = new float[MAX_TRAIL * 4];
        for (int i = 0; i < n; i++) {
            Vec3 r = points.get(i).m_82546_(camera);
            pts[i * 4] = (float) r.f_82479_;
            pts[i * 4 + 1] = (float) r.f_82480_;
            pts[i * 4 + 2] = (float) r.f_82481_;
            // A missing widths array, or one shorter than the points, falls back to a width factor
            // of 1.
            pts[i * 4 + 3] = widths != null && i < widths.length ? widths[i] : 1f;
        }
        float[] c = rgb(rgb);
        // The time is read when the pass is built, so a pass built each frame moves while a stored
        // pass would stay still.
        float t = seconds();
        return new PostPass("trail", u -> {
            u.vec4s("Pts", pts);
            u.f4("P0", n, width, intensity, 18f);
            u.f4("P1", c[0], c[1], c[2], whiteCore);
            u.f4("P2", head, length, t, 0f);
        });
    }

    /** A one-shot trail: the head runs out fast, then the whole line fades. */
    public static boolean trail(List<Vec3> points, float width, int rgb, float intensity,
            int ticks) {
        if (!worldEffects() || points.size() < 2) return false;
        // Copies the points at call time, so later changes to the caller's list do not affect the
        // effect.
        List<Vec3> path = List.copyOf(points);
        return play(ticks, (t, s, world) -> {
            float head = Math.min(1f, t / 0.3f);       // the point arrives fast
            // Full strength until t=0.6, then linear to 0: at t=0.8, fade is 0.5. The head reaches
            // the far end at t=0.3.
            float fade = t < 0.6f ? 1f : (1f - t) / 0.4f;
            world.add(trailPass(path, null, width, rgb, 0.85f, intensity * fade, head, 1f));
            s.bloom = Math.max(s.bloom, 0.9f * fade);
            s.bloomRadius = Math.max(s.bloomRadius, 1f);
        });
    }

    /** A held trail, kept alive while it is fed every tick. */
    public static boolean trailHeld(String id, List<Vec3> points, float width, int rgb,
            float intensity) {
        if (!worldEffects() || points.size() < 2) return false;
        List<Vec3> path = List.copyOf(points);
        return sustain(id, (t, s, world) -> {
            // Always fully drawn, with head and length at 1; unlike the one-shot trail it has no
            // fade.
            world.add(trailPass(path, null, width, rgb, 0.8f, intensity, 1f, 1f));
            s.bloom = Math.max(s.bloom, 0.7f);
            s.bloomRadius = Math.max(s.bloomRadius, 1f);
        });
    }

    /**
     * Packs points the same way trailPass does, but every width factor is fixed at 1, and fade
     * goes in P2.w instead of scaling the intensity.
     */
    public static PostPass windPass(List<Vec3> points, float width, float bend, float opacity,
            int rgb, float flow, float streaks, float fade) {
        int n = Math.min(MAX_TRAIL, points.size());
        float[] pts = new float[MAX_TRAIL * 4];
        for (int i = 0; i < n; i++) {
            Vec3 r = points.get(i).m_82546_(camera);
            pts[i * 4] = (float) r.f_82479_;
            pts[i * 4 + 1] = (float) r.f_82480_;
            pts[i * 4 + 2] = (float) r.f_82481_;
            pts[i * 4 + 3] = 1f;
        }
        float[] c = rgb(rgb);
        float time = seconds();
        return new PostPass("wind", u -> {
            u.vec4s("Pts", pts);
            u.f4("P0", n, width, bend, opacity);
            u.f4("P1", c[0], c[1], c[2], 0f);
            u.f4("P2", time, flow, streaks, fade);
        });
    }

    /** One-shot wind along camera-relative points, eased in and out. */
    public static boolean wind(List<Vec3> points, float width, float bend, float opacity,
            int rgb, float flow, float streaks, int ticks) {
        if (!worldEffects() || points.size() < 2) return false;
        List<Vec3> path = List.copyOf(points);
        return play(ticks, (t, s, world) ->
                world.add(windPass(path, width, bend, opacity, rgb, flow, streaks, envelope(t))));
    }

    /** Held wind. Keeps the same geometry alive while it is fed. */
    public static boolean windHeld(String id, List<Vec3> points, float width, float bend,
            float opacity, int rgb, float flow, float streaks) {
        if (!worldEffects() || points.size() < 2) return false;
        List<Vec3> path = List.copyOf(points);
        return sustain(id, (t, s, world) ->
                world.add(windPass(path, width, bend, opacity, rgb, flow, streaks, 1f)));
    }

    /** Entity aura in one colour. */
    public static void aura(Entity body, int rgb, float strength, float grow) {
        // The single-colour form passes 0 as the dark colour and 0 tongues, and uses rgb for both
        // glow colours.
        Aura.hold(body, rgb, 0, strength, grow, 0f, rgb, rgb);
    }

    /** Entity aura with a dark colour and tongues. */
    public static void aura(Entity body, int rgb, int darkRgb, float strength, float grow,
            float tongues) {
        Aura.hold(body, rgb, darkRgb, strength, grow, tongues, rgb, rgb);
    }

    /** Entity aura with a dark colour, tongues, glow rim and glow colours. */
    public static void aura(Entity body, int rgb, int darkRgb, float strength, float grow,
            float tongues, int glowRimRgb, int glowRgb) {
        Aura.hold(body, rgb, darkRgb, strength, grow, tongues, glowRimRgb, glowRgb);
    }

    /**
     * A held emanation rising off an entity, with its trail of past positions (x, y, z, fade per
     * point). There is no emanation pass, so this returns false and the caller draws its fallback.
     */
    public static boolean emanate(String id, Entity body, float radius, float height, float density,
            float rise, int rgb, int darkRgb, @Nullable Vec3 at, float[] trail) {
        return false;
    }

    /** A ground sheet held at a fixed point. */
    public static boolean sheet(String id, Vec3 centre, double floorY, SheetShape shape) {
        return GroundSheet.hold(id, centre, floorY, shape);
    }

    /** A one-shot anchored sheet at {@code amp}, gone after {@code ticks}. */
    public static boolean sheetSnap(String id, Vec3 centre, double floorY, SheetShape shape,
                                     float amp, int ticks, boolean fromDome) {
        return GroundSheet.snap(id, centre, floorY, shape, amp, ticks, fromDome);
    }

    /** How far an entity is lifted by the sheet under it. */
    public static float sheetLift(Entity body, float partial) {
        return GroundSheet.lift(body, partial);
    }

    /** The floor height a sheet would anchor to under a world point. */
    public static double sheetFloor(Vec3 at) {
        return GroundSheet.floor(at);
    }

    /** Whether the renderer's aura glow is ready. */
    static boolean auraGlowReady() {
        return RENDERER.glowReady();
    }

    public static boolean refraction(String id, Entity body, float strength, int rimRgb,
            float rim) {
        if (!worldEffects()) return false;
        float[] c = rgb(rimRgb);
        // The radius is 0.75 of the value read by m_20205_, never under 0.45. Both values are read
        // once here, so a later change in the entity's size does not reach a running effect.
        float radius = Math.max(0.45f, body.m_20205_() * 0.75f);
        float height = body.m_20206_();
        return sustain(id, (t, s, world) -> {
            // The position is read each frame at the current partial tick, so the distortion
            // follows the entity as it moves.
            Vec3 feet = body.m_20318_(partial).m_82546_(camera);
            float time = seconds();
            world.add(new PostPass("refract", u -> {
                u.v3("Target", feet);
                u.f4("P0", radius, height, strength, time);
                u.f4("P1", c[0], c[1], c[2], rim);
            }));
        });
    }

    /**
     * A distortion orb that follows a live position — the feet provider is polled every
     * frame. A frame where it yields null draws nothing.
     */
    public static boolean refractionAt(String id, Supplier<Vec3> feet, float radius,
            float height, float strength) {
        if (!worldEffects()) return false;
        return sustain(id, (t, s, world) -> {
            // The supplier is called once per frame while the effect is held.
            Vec3 at = feet.get();
            if (at == null) return;
            Vec3 rel = at.m_82546_(camera);
            float time = seconds();
            world.add(new PostPass("refract", u -> {
                u.v3("Target", rel);
                u.f4("P0", radius, height, strength, time);
                // The colour is fixed at white with a rim of 0, so this form shows no tinted rim.
                u.f4("P1", 1f, 1f, 1f, 0f);
            }));
        });
    }

    /**
     * Builds a single pass with this moment's camera and time; cloudHeld builds the same pass anew
     * each frame so it tracks both.
     */
    public static PostPass cloudPass(Vec3 center, float across, float up, float density, int rgb) {
        float[] c = rgb(rgb);
        Vec3 rel = center.m_82546_(camera);
        float time = seconds();
        return new PostPass("cloud", u -> {
            u.v3("Target", rel);
            u.f4("P0", across, up, density, time);
            u.f4("P1", c[0], c[1], c[2], 0f);
        });
    }

    public static boolean cloudHeld(String id, Vec3 center, float across, float up, float density, int rgb) {
        if (!worldEffects()) return false;
        float[] c = rgb(rgb);
        return sustain(id, (t, s, world) -> {
            Vec3 rel = center.m_82546_(camera);
            float time = seconds();
            world.add(new PostPass("cloud", u -> {
                u.v3("Target", rel);
                u.f4("P0", across, up, density, time);
                u.f4("P1", c[0], c[1], c[2], 0f);
            }));
        });
    }

    /** A star-field rewind over the screen, seeded from the clock. */
    public static boolean starRewind(int ticks, int tint, float arc) {
        if (!cinematic()) return false;
        float[] c = rgb(tint);
        // A seed in 0..996 taken from the clock, fixed for this run so the star field does not
        // change mid-effect.
        float seed = (System.nanoTime() >>> 20) % 997L;
        return play(ticks, (t, s, world) -> {
            float time = seconds();
            world.add(new PostPass("starrewind", u -> {
                u.f4("P0", t, 1f, time, seed);
                u.f4("P1", c[0], c[1], c[2], arc);
                u.f4("P2", 0.5f, -0.35f, 11f, 0f);
            }));
        });
    }

    public static boolean starSkyHeld(String id, float strength, float resolve, float glitch, int zenith, int horizon, float density, float aurora, Vec3 shaftDir, float shaft) {
        // This shorter form sends a moon colour of 0 and a moonlight and rim of 0.
        return starSkyHeld(id, strength, resolve, glitch, zenith, horizon, density, aurora, shaftDir, shaft, 0, 0f, 0f);
    }

    public static boolean starSkyHeld(String id, float strength, float resolve, float glitch,
            int zenith, int horizon, float density, float aurora, Vec3 shaftDir, float shaft,
            int moon, float moonlight, float rim) {
        if (!cinematic()) return false;
        float[] z = rgb(zenith), h = rgb(horizon), m = rgb(moon);
        return sustain(id, (t, s, world) -> {
            float time = seconds();
            world.add(new PostPass("starsky", u -> {
                u.f4("P0", strength, resolve, glitch, time);
                u.f4("P1", z[0], z[1], z[2], density);
                u.f4("P2", h[0], h[1], h[2], aurora);
                u.f4("P3", (float) shaftDir.f_82479_, (float) shaftDir.f_82480_, (float) shaftDir.f_82481_, shaft);
                // The Facing and Caster uniforms carry extra values here, so the starsky shader
                // must read them as the moon colour, moonlight and rim.
                u.v3("Facing", new Vec3(m[0], m[1], m[2]));      // carries the moon colour
                u.v3("Caster", new Vec3(moonlight, rim, 0.0));   // carries moonlight and rim
            }));
        });
    }

    /** Screen speed lines that fade out over the cue. */
    public static boolean speedLines(float strength, int rgb, int ticks) {
        if (!cinematic()) return false;
        float[] c = rgb(rgb);
        // Strength eases out as 1 - t squared: at t=0.5 it is 0.75 of the given value, and it
        // reaches 0 at the end.
        return play(ticks, (t, s, world) -> world.add(speedLinesPass(strength * (1f - t * t), c)));
    }

    public static boolean speedLinesHeld(String id, float strength, int rgb) {
        if (!cinematic()) return false;
        float[] c = rgb(rgb);
        return sustain(id, (t, s, world) -> world.add(speedLinesPass(strength, c)));
    }

    private static PostPass speedLinesPass(float strength, float[] c) {
        float time = seconds();
        return new PostPass("speedlines", u -> {
            u.f4("P0", strength, time, 0f, 0.28f);
            u.f4("P1", c[0], c[1], c[2], 0f);
            u.f4("P2", 0.5f, 0.5f, 0f, 0f);
        });
    }

    /** A local screen vortex around a world point, or the screen centre. */
    public static boolean vortex(@Nullable Vec3 at, float strength, float turns, float radius,
                                  int rgb, int ticks) {
        if (!cinematic()) return false;
        float[] c = rgb(rgb);
        return play(ticks, (t, s, world) -> {
            float[] uv = at == null ? new float[] {0.5f, 0.5f} : uv(at);
            // Rises over the first sixth (t*6), then eases out as 1 - t squared: at t=0.5, k is
            // 0.75 of strength.
            float k = strength * Math.min(1f, t * 6f) * (1f - sqr(t));
            world.add(swirlPass(k, turns, 0.35f, c, 0.6f, uv, radius));
        });
    }

    public static boolean vortexHeld(String id, @Nullable Vec3 at, float strength, float turns,
                                      float radius, int rgb) {
        if (!cinematic()) return false;
        float[] c = rgb(rgb);
        return sustain(id, (t, s, world) -> {
            // Unlike impact(), the screen position is projected again each frame, so the vortex
            // stays on its world point as the camera turns.
            float[] uv = at == null ? new float[] {0.5f, 0.5f} : uv(at);
            world.add(swirlPass(strength, turns, 0.35f, c, 0.6f, uv, radius));
        });
    }

    private static PostPass swirlPass(float strength, float turns, float pull, float[] c,
                                       float tint, float[] uv, float radius) {
        return new PostPass("swirl", u -> {
            u.f4("P0", strength, turns, pull, 0f);
            u.f4("P1", c[0], c[1], c[2], tint);
            u.f4("P2", uv[0], uv[1], radius, 0f);
        });
    }

    public static boolean frost(float amount, int rgb, int ticks) {
        if (!cinematic()) return false;
        float[] c = rgb(rgb);
        return play(ticks, (t, s, world) -> world.add(frostPass(
                amount * Math.min(1f, t * 3f) * Math.min(1f, (1f - t) * 2.5f), c)));
    }

    public static boolean frostHeld(String id, float amount, int rgb) {
        if (!cinematic()) return false;
        float[] c = rgb(rgb);
        return sustain(id, (t, s, world) -> world.add(frostPass(amount, c)));
    }

    private static PostPass frostPass(float amount, float[] c) {
        return new PostPass("frost", u -> {
            u.f4("P0", amount, 0f, 22f, 0f);
            u.f4("P1", c[0], c[1], c[2], 0f);
        });
    }

    public static boolean unmade(float amount, int rgb, int ticks) {
        if (!cinematic()) return false;
        float[] c = rgb(rgb);
        return play(ticks, (t, s, world) -> world.add(unmadePass(
                amount * Math.min(1f, t * 2.5f) * Math.min(1f, (1f - t) * 2f), c)));
    }

    private static PostPass unmadePass(float amount, float[] c) {
        float time = seconds();
        return new PostPass("unmade", u -> {
            u.f4("P0", amount, time, 18f, 0f);
            u.f4("P1", c[0], c[1], c[2], 0f);
        });
    }

    /** A one-shot fog shroud over the screen. */
    public static boolean shroud(float amount, int rgb, int ticks) {
        if (!cinematic()) return false;
        float[] c = rgb(rgb);
        return play(ticks, (t, s, world) -> world.add(fogPass(amount * envelope(t), c)));
    }

    public static boolean shroudHeld(String id, float amount, int rgb) {
        if (!cinematic()) return false;
        float[] c = rgb(rgb);
        return sustain(id, (t, s, world) -> world.add(fogPass(amount, c)));
    }

    private static PostPass fogPass(float amount, float[] c) {
        float time = seconds();
        return new PostPass("fog", u -> {
            u.f4("P0", amount, time, 0f, 0f);
            u.f4("P1", c[0], c[1], c[2], 0f);
        });
    }

    /** The kinds of the screen-block shader. */
    public static final class Basic {
        /**
         * Each value is the kind number sent to the shader as P0.x, and it must equal the index of
         * the same name in NAMES, since cue() looks kinds up by position.
         */
        public static final int DUOTONE = 0, TINT = 1, POSTERIZE = 2, PIXELATE = 3,
                SCANLINES = 4, GLITCH = 5, SPLIT = 6, MOTION_BLUR = 7, RIPPLE = 8,
                HEAT = 9, LETTERBOX = 10, OUTLINE = 11, INVERT = 12, HUE = 13,
                SLICE = 14, STATIC = 15, LEAK = 16, SPLATTER = 17, CRACK = 18,
                FOCUS = 19, DOUBLE = 20, IRIS = 21, DITHER = 22, FILL = 23, BAND = 24;
        /** The names a cue speaks, indexed by kind. */
        public static final List<String> NAMES = List.of(
                "duotone", "tint", "posterize", "pixelate", "scanlines", "glitch",
                "split", "motion_blur", "ripple", "heat", "letterbox", "outline",
                "invert", "hue", "slice", "static", "leak", "splatter", "crack",
                "focus", "double", "iris", "dither", "fill", "band");
        private Basic() {}
    }

    /** A one-shot screen block, eased in and out. */
    public static boolean basic(int kind, float amount, int rgb, int rgb2, float a, float c,
            @Nullable Vec3 at, int ticks) {
        if (!cinematic()) return false;
        float[] c1 = rgb(rgb), c2 = rgb(rgb2);
        return play(ticks, (t, s, world) -> world.add(
                basicPass(kind, amount * envelope(t), c1, c2, a, c, at, t)));
    }

    public static boolean basicHeld(String id, int kind, float amount, int rgb, int rgb2,
            float a, float c, @Nullable Vec3 at) {
        if (!cinematic()) return false;
        float[] c1 = rgb(rgb), c2 = rgb(rgb2);
        return sustain(id, (t, s, world) -> world.add(
                basicPass(kind, amount, c1, c2, a, c, at, 1f)));
    }

    private static PostPass basicPass(int kind, float amount, float[] c1, float[] c2, float a, float c,
            @Nullable Vec3 at, float t) {
        // A null point uses the screen centre; otherwise the point is projected with this frame's
        // matrices.
        float[] uv = at == null ? new float[]{0.5f, 0.5f} : uv(at);
        float time = seconds();
        return new PostPass("basic", u -> {
            u.f4("P0", (float) kind, amount, time, a);
            u.f4("P1", c1[0], c1[1], c1[2], c);
            u.f4("P2", uv[0], uv[1], 0f, 0f);
            // P3.a carries the effect's progress
            u.f4("P3", c2[0], c2[1], c2[2], t);
        });
    }

    /** A delayed action, due at a tick count. */
    private record Later(long at, Runnable run) {}
    private static final List<Later> LATER = new ArrayList<>();
    private static long ticks;

    /** Runs an action after the given number of client ticks (at least one). */
    public static void after(int delay, Runnable then) {
        // The due tick counts from the current tick: a delay of 1 runs on the next tick() call,
        // and 0 or less is raised to 1.
        LATER.add(new Later(ticks + Math.max(1, delay), then));
    }

    /** A full-screen colour that fades in, holds and fades out. */
    public static boolean fade(int rgb, float strength, int in, int hold, int out) {
        if (!cinematic()) return false;
        float[] c = rgb(rgb);
        // The run length is the sum of the three phases, at least 1 tick.
        int total = Math.max(1, in + hold + out);
        return play(total, (t, s, world) -> {
            // k is the elapsed time in ticks. With in 5, hold 10 and out 5: at t=0.5, k is 10 and
            // alpha is 1; at t=0.9, k is 18 and alpha is 1 - 3/5 = 0.4.
            float k = t * total;
            float a = k < in ? k / Math.max(1, in)
                    : k < in + hold ? 1f : 1f - (k - in - hold) / Math.max(1, out);
            world.add(basicPass(Basic.FILL, strength * a, c, c, 0f, 0f, null, t));
        });
    }

    /** A vignette pulsing on a beat. */
    public static boolean pulse(int rgb, float strength, float hz, int ticks) {
        return play(ticks, (t, s, world) -> {
            // t*ticks/20 is the elapsed seconds, and |sin(pi*hz*s)| peaks hz times a second. The
            // sixth power turns each peak into a short spike over a floor of 0.35 strength, and
            // the last quarter of the run fades out.
            float beat = (float) Math.pow(Math.abs(Math.sin(t * ticks / 20.0f * hz * Math.PI)), 6.0);
            s.addVignette(rgb, strength * (0.35f + 0.65f * beat) * Math.min(1f, (1f - t) * 4f));
        });
    }

    /** A strobe — the flash switching on and off on a beat. */
    public static boolean strobe(int rgb, float strength, float hz, int ticks) {
        return play(ticks, (t, s, world) -> {
            // The whole count of half-periods so far decides the state, on when even. With hz 2,
            // 0.3 s gives 1.2, which floors to 1, so the flash is off then.
            boolean on = (((int) (t * ticks / 20.0f * hz * 2)) & 1) == 0;
            if (on) s.addFlash(rgb, strength * (1f - t));
        });
    }

    /**
     * Fire an effect by name. Unknown names are logged and skipped; absent parameters
     * fall to defaults.
     */
    public static void cue(JsonObject d, Vec3 at) {
        // Each field falls back when absent: flash for kind, 10 ticks, strength 1, white and
        // radius 4. The return values of the effect calls are ignored.
        String kind = d.has("kind") ? d.get("kind").getAsString() : "flash";
        int ticks = d.has("ticks") ? d.get("ticks").getAsInt() : 10;
        float strength = d.has("strength") ? d.get("strength").getAsFloat() : 1f;
        int rgb = 0xFFFFFF;
        if (d.has("color")) {
            // Accepts hex with or without a leading '#', so "#FF0000" gives 0xFF0000. Text that
            // does not parse leaves the colour white.
            try { rgb = Integer.parseInt(d.get("color").getAsString().replace("#", ""), 16); }
            catch (NumberFormatException ignored) {}
        }
        float radius = d.has("radius") ? d.get("radius").getAsFloat() : 4f;
        switch (kind) {
            case "flash"       -> CoreFx.flash(rgb, strength, ticks);
            case "burn"        -> CoreFx.burn(rgb, strength, ticks);
            case "impact"      -> CoreFx.impact(d.has("style") ? d.get("style").getAsInt() : 0, ticks, at);
            // Only the strength is used here; the tick count has no effect on a shake.
            case "shake"       -> CoreFx.shake(strength);
            case "aberration"  -> CoreFx.aberration(strength, ticks);
            case "zoom"        -> CoreFx.zoomBlur(strength, ticks);
            case "desaturate"  -> CoreFx.desaturate(strength, ticks);
            case "vignette"    -> CoreFx.vignette(rgb, strength, ticks);
            case "bloom"       -> CoreFx.bloom(strength, ticks);
            // The one strength value sets both contrast and grain.
            case "grade"       -> CoreFx.grade(strength, strength, ticks);
            case "freeze"      -> CoreFx.freeze(ticks);
            case "rewind"      -> CoreFx.rewind(ticks, d.has("seconds") ? d.get("seconds").getAsFloat() : 2f);
            case "pillar"      -> CoreFx.pillar(at, radius, d.has("height") ? d.get("height").getAsFloat() : 40f, rgb, strength, ticks);
            case "ring"        -> CoreFx.ring(at, radius, rgb, strength, ticks);
            case "shockwave"   -> CoreFx.shockwave(at, radius, rgb, strength, ticks);
            case "circle"      -> CoreFx.circle(at, radius, rgb, strength, ticks);
            case "dome"        -> CoreFx.dome(at, radius, rgb, strength, ticks);
            case "vortex"      -> CoreFx.vortex(at, strength, 0.6f, 0.6f, rgb, ticks);
            case "frost"       -> CoreFx.frost(strength, rgb, ticks);
            // When no colour is given, the effect uses its own default colour instead of white.
            case "unmade"      -> CoreFx.unmade(strength, d.has("color") ? rgb : 0xF4F1EA, ticks);
            case "shroud"      -> CoreFx.shroud(strength, rgb, ticks);
            case "basic"       -> {
                // An absent or unknown block name yields index -1, and the cue then plays nothing
                // and logs no warning.
                int block = Basic.NAMES.indexOf(
                        d.has("block") ? d.get("block").getAsString() : "");
                int rgb2 = 0;
                try { if (d.has("color2")) rgb2 = Integer.parseInt(d.get("color2").getAsString().replace("#", ""), 16); }
                catch (NumberFormatException ignored) {}
                if (block >= 0) CoreFx.basic(block, strength, rgb, rgb2,
                        d.has("a") ? d.get("a").getAsFloat() : 0f,
                        d.has("c") ? d.get("c").getAsFloat() : 0.5f, at, ticks);
            }
            case "game"        -> GameFx.play(
                    d.has("effect") ? d.get("effect").getAsString() : "", at);
            case "limbus"      -> LimbusFx.play(
                    d.has("effect") ? d.get("effect").getAsString() : "",
                    d.has("sin") ? d.get("sin").getAsString() : "wrath", at);
            case "rezero"      -> {
                String spell = d.has("spell") ? d.get("spell").getAsString() : "";
                // start the spell toward the camera: at most radius, at most half the gap
                Vec3 back = camera.m_82546_(at);
                // When the camera sits practically on the target, there is no direction to step
                // along, so the spell starts at the target itself.
                Vec3 from = back.m_82556_() < 1e-4 ? at
                        : at.m_82549_(back.m_82541_().m_82490_(Math.min(radius, back.m_82553_() * 0.5)));
                if (!ReZeroFx.cast(spell, from, at)) {
                    ReAuthCore.LOGGER.warn(
                            "[Cinema] incantesimo \"{}\" sconosciuto", spell);
                }
            }
            default -> ReAuthCore.LOGGER.warn("[Cinema] fx \"{}\" sconosciuto", kind);
        }
    }

    /**
     * Copies the matrices, so callers may reuse theirs afterwards. Any scene depth kept in the
     * previous frame is discarded, since the new frame's depth replaces it.
     */
    static void capture(Matrix4f view, Matrix4f projection) {
        VIEW.set(view);
        PROJECTION.set(projection);
        RENDERER.forgetKeptDepth();
    }

    /** Keep this frame's scene depth only when an effect may sample it later. */
    static void beforePostChain() {
        if (busy()) RENDERER.keepSceneDepth();
    }

    /**
     * True while anything could draw this frame: queued or held effects, remaining trauma, dynamic
     * lights, decals, wards, or a wanted tape while a level is loaded. Both the depth keep and
     * render() depend on it.
     */
    private static boolean busy() {
        return !TIMED.isEmpty() || !HELD.isEmpty() || trauma > 0f || DynamicLights.active() || Decals.active()
                || BulwarkView.frame(camera).length > 0
                || (tapeWanted && Minecraft.m_91087_().f_91073_ != null);
    }

    static void render(Camera cam, float partial) {
        // Camera and partial are stored first, since uv(), the world passes and held effects all
        // read them during this same call.
        camera = cam.m_90583_();
        CoreFx.partial = partial;
        VIEW_PROJECTION.set(PROJECTION).mul(VIEW);
        // The aura glow runs before the cinematic and busy check, so it is called on every frame.
        Aura.glow(RENDERER, cam, partial, VIEW);
        if (!cinematic() || !busy()) {
            // Clearing rumble makes applyShake() fall back to trauma alone when nothing is
            // playing.
            rumble = 0f;
            return;
        }

        long now = System.nanoTime();
        List<PostPass> passes = new ArrayList<>();
        // The shared screen state starts from reset each frame, and every running effect then adds
        // to it afresh.
        SCREEN.reset();

        Iterator<Timed> it = TIMED.iterator();
        while (it.hasNext()) {
            Timed fx = it.next();
            float t = (float) (now - fx.start) / fx.length;
            // Effects past their length are removed before they are applied, so the last frame an
            // effect runs has a t just under 1.
            if (t >= 1f) { it.remove(); continue; }
            safe(fx.effect, t, passes);
        }
        Iterator<Map.Entry<String, Held>> it1 = HELD.entrySet().iterator();
        while (it1.hasNext()) {
            Held held = it1.next().getValue();
            if (now > held.until) { it1.remove(); continue; }
            // Held effects have no progress of their own and always get the midpoint 0.5.
            safe(held.effect, 0.5f, passes);
        }
        // The lights and marks left by callers are drawn by their own shared passes.
        PostPass lights = DynamicLights.pass(VIEW, PROJECTION, camera), marks = Decals.pass(camera);
        if (lights != null) passes.add(lights);
        if (marks != null) passes.add(marks);
        // The wards received, 8 floats each (BulwarkView.frame), for the world shader's ward shape (kind 3).
        float[] wards = BulwarkView.frame(camera);
        // P0.x is the ward count (floats / 8) and P0.w is 3, the ward kind the world shader also
        // gets from ward().
        if (wards.length > 0) passes.add(new PostPass("world", u -> { u.f4("P0", wards.length / 8, 0f, 0f, 3f); u.vec4s("Pts", wards); }));
        if (tapeWanted) SCREEN.tape = 1f;   // keep recording, pass or not
        rumble = SCREEN.shake;
        // Effect shake is damped to 40% and trauma adds its square times 0.35: with trauma 0.5 and
        // no effect shake this gives 0.0875. The result is capped at 1.
        SCREEN.shake = Math.min(1f, SCREEN.shake * 0.4f + trauma * trauma * 0.35f);
        // Runs after every contribution so the player's settings scale or remove the final
        // combined values.
        accessibility(passes);

        // Nothing is drawn when no pass was added and the screen state is idle.
        if (passes.isEmpty() && SCREEN.idle()) return;
        Minecraft mc = Minecraft.m_91087_();
        // The world effects animate over world time within the day, not real time.
        float time = ((mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_() % 24000L) + partial) / 20f;
        RENDERER.render(passes, SCREEN, PROJECTION, VIEW, time);
        drawInColour(mc, cam, partial);
    }

    /**
     * Entities drawn again after the effects, each for a short time after it was last
     * kept — a caller releases nothing, it just stops calling.
     */
    private static final Map<Integer, Long> IN_COLOUR = new HashMap<>();

    public static void keepInColour(Entity entity) {
        // Keeps the entity for 100 ms past the latest call, so callers must call again each tick.
        if (entity != null) IN_COLOUR.put(entity.m_19879_(), System.nanoTime() + 100_000_000L);
    }

    private static void drawInColour(Minecraft mc, Camera cam, float partial) {
        if (IN_COLOUR.isEmpty() || mc.f_91073_ == null) return;
        long now = System.nanoTime();
        // Expired entries are removed before drawing, so the map does not grow with entities that
        // stopped being kept.
        IN_COLOUR.values().removeIf(until -> until < now);
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // the pose is the captured view, not whatever the pipeline left standing
        PoseStack pose = new PoseStack();
        pose.m_252931_(VIEW);
        Vec3 c = cam.m_90583_();
        for (int id : IN_COLOUR.keySet()) {
            Entity e = mc.f_91073_.m_6815_(id);
            // Ids that no longer resolve to an entity are skipped; another condition skips one
            // specific entity depending on the camera's state.
            if (e == null || (e == mc.m_91288_() && !cam.m_90594_())) continue;
            // The position is blended between the previous and current values by the partial tick,
            // then made relative to the camera, to match the view pose.
            double x = Mth.m_14139_(partial, e.f_19854_, e.m_20185_()) - c.f_82479_;
            double y = Mth.m_14139_(partial, e.f_19855_, e.m_20186_()) - c.f_82480_;
            double z = Mth.m_14139_(partial, e.f_19856_, e.m_20189_()) - c.f_82481_;
            try {
                dispatcher.m_114384_(e, x, y, z,
                        Mth.m_14179_(partial, e.f_19859_, e.m_146908_()),
                        partial, pose, buffers, dispatcher.m_114394_(e, partial));
            } catch (RuntimeException ignored) {
                // an entity with a broken renderer does not take the frame with it
            }
        }
        // Called once after the loop, so every kept entity is submitted before the buffers finish.
        buffers.m_109911_();
    }

    /**
     * A failing effect is logged and skipped; it stays queued and runs again next frame until it
     * expires or is released.
     */
    private static void safe(Effect effect, float t, List<PostPass> passes) {
        try {
            effect.apply(t, SCREEN, passes);
        } catch (RuntimeException ex) {
            ReAuthCore.LOGGER.error("Re:AuthCore FX effect failed", ex);
        }
    }

    private static void accessibility(List<PostPass> passes) {
        // Each setting scales its value and defaults to 1, so a value of 0 turns shake or flash
        // off. The afterimage follows the flash setting.
        SCREEN.shake *= GraphicsConfig.num(GraphicsConfig.SCREEN_SHAKE, 1.0f);
        float flash = GraphicsConfig.num(GraphicsConfig.FLASH_STRENGTH, 1.0f);
        SCREEN.flash *= flash;
        SCREEN.afterimage *= flash;
        if (!GraphicsConfig.flag(GraphicsConfig.IMPACT_FRAMES, true)) SCREEN.impact = 0f;
        if (!GraphicsConfig.flag(GraphicsConfig.ABERRATION, true)) {
            SCREEN.aberration = 0f;
            SCREEN.zoomBlur = 0f;
        }
        if (!GraphicsConfig.flag(GraphicsConfig.WORLD_EFFECTS, true))
            passes.removeIf(p -> !SCREEN_PASSES.contains(p.program()));
    }

    /** Multi-frequency yaw/pitch/roll camera shake. */
    static void applyShake(PoseStack poseStack) {
        float amount = (trauma * trauma + rumble * 0.25f)
                * GraphicsConfig.num(GraphicsConfig.SCREEN_SHAKE, 1.0f);
        // Below 0.0001 nothing rotates. The cinematic() check also keeps leftover trauma from
        // moving the camera in classic mode.
        if (amount <= 0.0001f || !cinematic()) return;
        // The clock wraps every 100 seconds, to keep float precision for the sine inputs.
        float t = (System.nanoTime() % 100_000_000_000L) / 1e9f;
        // Two sines at unrelated rates per axis give an irregular wobble. At amount 0.25 (trauma
        // 0.5) yaw reaches at most 0.65, pitch 0.55 and roll 0.75 in the units of the rotation
        // call.
        float yaw = (float) (Math.sin(t * 37.0) * 0.6 + Math.sin(t * 61.0) * 0.4)
                * 2.6f * amount;
        float pitch = (float) (Math.sin(t * 43.0 + 1.3) * 0.6 + Math.sin(t * 71.0) * 0.4)
                * 2.2f * amount;
        float roll = (float) Math.sin(t * 29.0 + 0.7) * 3.0f * amount;
        // The order of the three rotations is roll, then pitch, then yaw.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(roll));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
    }

    static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded every queue and shake value is cleared, so effects from a left
        // world never play in the next. Held entities, wards and the tick counter are not touched
        // here.
        if (mc.f_91073_ == null) {
            TIMED.clear();
            HELD.clear();
            LATER.clear();
            trauma = 0f;
            rumble = 0f;
            return;
        }
        // Full trauma of 1 decays to 0 in 29 ticks at 0.035 per tick.
        trauma = Math.max(0f, trauma - 0.035f);
        ticks += 1;
        if (!LATER.isEmpty()) {
            List<Later> due = new ArrayList<>();
            // Due entries are collected and removed first and run afterwards, so an action that
            // calls after() adds to LATER without upsetting the removal. due.add always returns
            // true, so the predicate is just the due test.
            LATER.removeIf(l -> l.at <= ticks && due.add(l));
            for (Later l : due) {
                try { l.run.run(); }
                catch (RuntimeException ex) {
                    ReAuthCore.LOGGER.error("Re:AuthCore FX: a delayed effect failed", ex);
                }
            }
        }
        // Warm at most one program per tick: each compile is a stall, and several
        // back to back would be a visible hitch.
        if (!WARM.isEmpty() && cinematic()) {
            String next = WARM.iterator().next();
            // The program is removed whether it warms or not, so a failure is logged once and not
            // retried every tick. Warming waits while cinematic() is false.
            WARM.remove(next);
            if (!RENDERER.warm(next)) {
                ReAuthCore.LOGGER.warn("Re:AuthCore FX shader {} did not warm", next);
            }
        }
    }

    static void problem(String what, String detail) {
        if (PROBLEMS.add(what)) ReAuthCore.LOGGER.warn("Re:AuthCore FX problem with {}: {}", what, detail);
        // A glow failure sets only Aura.failed, leaving the rest of the renderer running.
        if (what.equals("the aura glow")) Aura.failed = true;   // volumes stay on, the glow goes
        // the post-pass backbone broke — every effect depends on it
        if (what.equals("the effects renderer") || what.equals("effect composite")
                || what.equals("effect depth_copy")) {
            // These three names make cinematic() return false for the whole session, until
            // reload().
            rendererBroken = true;
            ReAuthCore.LOGGER.warn("Re:AuthCore FX: the cinematic renderer is off for this session; the classic effects play instead");
        }
    }

    /** Drops the programs and failure state so everything is tried again. */
    static void reload() {
        // Programs are dropped but WARM is not refilled here, so the next use compiles them on
        // demand.
        RENDERER.clearPrograms();
        rendererBroken = false;
        Aura.failed = false;
        PROBLEMS.clear();
    }

    public static float[] uv(Vec3 world) {
        Vec3 rel = world.m_82546_(camera);
        Vector4f clip = VIEW_PROJECTION.transform(new Vector4f((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_, 1f));
        // A w at or below 0.05 means the point is behind or almost at the camera, where dividing
        // would flip or blow up, so the screen centre is returned instead.
        if (clip.w <= 0.05f) return new float[] {0.5f, 0.5f};
        // Clip coordinates divided by w fall in -1..1 on screen and map to 0..1, clamped, so a
        // point off-screen lands on the nearest edge.
        return new float[] {
                Mth.m_14036_(clip.x / clip.w * 0.5f + 0.5f, 0f, 1f),
                Mth.m_14036_(clip.y / clip.w * 0.5f + 0.5f, 0f, 1f)
        };
    }

    public static Vec3 camera() {
        return camera;
    }

    private static float sqr(float x) {
        return x * x;
    }

    /** Ease in and out so one-shot effects never snap into existence. */
    private static float envelope(float t) {
        // Rises over the first fifth and falls over the last half: t=0.1 gives 0.5, t=0.2 to 0.5
        // gives 1, and t=0.8 gives 0.4.
        return Math.min(1f, t * 5f) * Math.min(1f, (1f - t) * 2f);
    }
}
