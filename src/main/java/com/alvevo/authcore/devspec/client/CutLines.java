package com.alvevo.authcore.devspec.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Freestanding cut-lines in the world: ribbons of camera-aimed quads. Two passes: a dark
 *  underlay (debugQuads) then the colored core (lightning), both growing and fading live.
 *  A crescent is an arc around a center, spanned by two axes. Self-managing: expired
 *  entries are removed after each frame. */
@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class CutLines {
    /**
     * Width per block of camera distance. It is used as a lower bound, so far ribbons stay
     * visible.
     */
    private static final float PIXEL = 0.0022f;

    private record Line(Vec3 a, Vec3 b, float width, int dark, int bright, double born, int life, float core) {}
    private record Crescent(Vec3 c, Vec3 u, Vec3 v, float r, float sweep, float thick,
            int dark, int bright, double born, int life, float core, int open, int land, float flare) {}
    private static final List<Line> LINES = new ArrayList<>();
    private static final List<Crescent> CRESCENTS = new ArrayList<>();

    /** Cap on queued lines; when reached, the oldest line is dropped. */
    private static final int MAX = 2400;
    private record Spark(Vec3 at, Vec3 dir, float speed, int rgb, double born, int life) {}
    private static final List<Spark> SPARKS = new ArrayList<>();

    /** A curved slash: eight ribbons along the chord, bent by {@code bow} at the middle. */
    public static void slash(Vec3 a, Vec3 b, Vec3 bow, float width, int dark, int bright, int delay, int life, float core) {
        int n = 8;
        Vec3 prev = a;
        for (int i = 1; i <= n; i++) {
            double t = (double) i / n;
            double tm = (i - 0.5) / n; // widest near the middle of the slash
            // 4t(1-t) is 0 at both ends and 1 at t = 0.5, so the midpoint is offset by exactly
            // bow.
            Vec3 p = a.lerp(b, t).add(bow.scale(4 * t * (1 - t)));
            // Width follows sin at each segment's middle. The end segments (tm = 0.0625) get about
            // 0.2 of the width, the middle ones about 0.98, and the floor is 0.15.
            add(prev, p, (float) (width * Math.max(0.15, Math.sin(Math.PI * tm))),
                    dark, bright, delay, life, core);
            prev = p;
        }
    }

    private CutLines() {}

    /** Queue a cut-line (client-callable). delay = ticks until it exists. */
    public static void add(Vec3 a, Vec3 b, float width, int dark, int bright, int delay, int life, float core) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (LINES.size() >= MAX) LINES.remove(0);
        // born includes the delay. life is at least 2, so the divide in the line draw never hits
        // zero.
        LINES.add(new Line(a, b, width, dark, bright, mc.level.getGameTime() + delay, Math.max(2, life), core));
    }

    /** Queue a crescent; its timing follows crescentProfile. */
    public static void crescent(Vec3 c, Vec3 u, Vec3 v, float r, float sweep, float thick,
            int dark, int bright, int delay, int life, float core, int open, int land, float flare) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Crescents cap at 400 and sparks at 600, separately from MAX.
        if (CRESCENTS.size() >= 400) CRESCENTS.remove(0);
        // u and v are normalized, so r and thick are in blocks.
        CRESCENTS.add(new Crescent(c, u.normalize(), v.normalize(), r, sweep, thick,
                dark, bright, mc.level.getGameTime() + delay, Math.max(2, life), core, open, land, flare));
    }

    /** Spark burst from a point: {@code n} sparks in random directions, every third one white.
     *  Drawn in the lightning pass. */
    public static void sparks(Vec3 at, long seed, int n, int hot, int delay) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Seeded, so the same seed always gives the same burst.
        Random r = new Random(seed);
        double born = mc.level.getGameTime() + delay;
        for (int i = 0; i < n; i++) {
            // random direction with a slight upward bias
            Vec3 dir = new Vec3(r.nextFloat() - 0.5, r.nextFloat() - 0.35, r.nextFloat() - 0.5).normalize();
            if (SPARKS.size() >= 600) SPARKS.remove(0);
            SPARKS.add(new Spark(at, dir, 0.16f + r.nextFloat() * 0.30f,
                    (i % 3 == 0 ? 0xFFFFFF : hot), born, 6 + r.nextInt(6)));
        }
    }

    /**
     * Crescent alpha and width over its life:
     *   - {@code land < 0}: fades out over the whole life while the width shrinks to half;
     *   - before {@code land}: held near full alpha at full width;
     *   - after {@code land}: width jumps to {@code flare} and shrinks back to 1 as it fades out.
     *  @return {alpha, widthMod}. */
    static float[] crescentProfile(float age, int life, int land, float flare) {
        if (land < 0) {
            float t = Math.min(1f, age / life);
            // At half life: alpha 0.25, width 0.75.
            return new float[] {(1f - t) * (1f - t), 1f - 0.5f * t};
        } else if (age < land) {
            // Alpha is 1.0 at age 0 and settles toward 0.45. At age 2 it is about 0.65.
            return new float[] {0.45f + 0.55f * (float) Math.exp(-age * 0.5f), 1f};
        } else {
            // The max avoids a zero divide when land >= life. With life 20, land 10, flare 2 and
            // age 15, f is 0.5, alpha 0.25 and width 1.5.
            float f = Math.min(1f, (age - land) / Math.max(1f, life - land));
            return new float[] {(1f - f) * (1f - f), flare - (flare - 1f) * f};
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (LINES.isEmpty() && CRESCENTS.isEmpty() && SPARKS.isEmpty()) return;
            Minecraft mc = Minecraft.getInstance();
            // Without a level, game time no longer applies, so pending entries are discarded.
            if (mc.level == null) { LINES.clear(); CRESCENTS.clear(); SPARKS.clear(); return; }
            // The partial tick keeps growth and fades smooth between ticks.
            double now = mc.level.getGameTime() + event.getPartialTick();
            Vec3 cam = event.getCamera().getPosition();
            PoseStack pose = event.getPoseStack();
            Matrix4f m = pose.last().pose();
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

            // Pass 1 — dark underlays, flushed before the bright cores are drawn.
            VertexConsumer dark = buffers.getBuffer(RenderType.debugQuads());
            for (Line l : LINES) draw(dark, m, cam, l, now, true);
            for (Crescent c : CRESCENTS) draw(dark, m, cam, c, now, true);
            // The underlay batch must be flushed first, or the bright cores could end up beneath
            // it.
            buffers.endBatch(RenderType.debugQuads());
            // Pass 2 — bright cores and sparks.
            VertexConsumer light = buffers.getBuffer(RenderType.lightning());
            for (Line l : LINES) draw(light, m, cam, l, now, false);
            for (Crescent c : CRESCENTS) draw(light, m, cam, c, now, false);
            for (Spark s : SPARKS) draw(light, m, cam, s, now);
            buffers.endBatch(RenderType.lightning());

            // Pruned after drawing, so each entry gets its last frame. Delayed entries stay until
            // they expire.
            LINES.removeIf(l -> now > l.born() + l.life());
            CRESCENTS.removeIf(c -> now > c.born() + c.life());
            SPARKS.removeIf(s -> now > s.born() + s.life());
    }

    private static void draw(VertexConsumer vc, Matrix4f m, Vec3 cam, Crescent c, double now, boolean darkPass) {
        float age = (float) (now - c.born());
        // Negative age means the delay has not run out yet.
        if (age < 0 || age > c.life()) return;
        if (darkPass && c.dark() < 0) return;
        float[] prof = crescentProfile(age, c.life(), c.land(), c.flare());
        float alpha = prof[0];
        // Opening: the sweep widens with an ease-out over the first `open` ticks.
        float opened = c.open() <= 0 ? 1f : 1f - (float) Math.pow(1f - Math.min(1f, age / c.open()), 3);
        float sweep = c.sweep() * opened + 0.05f;
        float dist = (float) c.c().distanceTo(cam);
        // Never thinner than about two pixels at this distance.
        float thick = Math.max(c.thick() * prof[1], dist * PIXEL * 2f);
        if (darkPass) {
            // The underlay is 1.5 times thicker at half alpha, so a dark rim shows around the
            // core.
            arc(vc, m, cam, c, sweep, c.r(), thick * 1.5f, c.dark(), alpha * 0.5f);
        } else {
            arc(vc, m, cam, c, sweep, c.r(), thick, c.bright(), alpha * 0.6f);
            if (c.core() > 0) arc(vc, m, cam, c, sweep, c.r() + 0.02f,
                    Math.max(thick * 0.3f, dist * PIXEL), 0xFFFFFF, alpha * c.core());
        }
    }

    /** Arc ribbon of 16 segments centered on {@code u}, thickest in the middle and
     *  brightening toward its end. */
    private static void arc(VertexConsumer vc, Matrix4f m, Vec3 cam, Crescent c, float sweep, float r, float thick,
            int rgb, float alpha) {
        int segments = 16;
        Vec3 prevIn = null;
        Vec3 prevOut = null;
        float prevA = 0f;
        for (int i = 0; i <= segments; i++) {
            float f = (float) i / segments;
            double ang = -sweep / 2f + sweep * f;
            // sin is zero at f = 0 and f = 1, so the ribbon tapers to points at both ends.
            float w = thick * (float) Math.sin(Math.PI * f);
            Vec3 dir = c.u().scale(Math.cos(ang)).add(c.v().scale(Math.sin(ang)));
            // The band extends 35% of w inside the radius and 65% outside it.
            Vec3 in = c.c().add(dir.scale(r - w * 0.35f));
            Vec3 out = c.c().add(dir.scale(r + w * 0.65f));
            float a = alpha * (0.35f + 0.65f * f);
            // 17 points make 16 quads. The first pass only records the edge.
            if (prevIn != null) quadFade(vc, m, cam, prevIn, prevOut, out, in, rgb, prevA, a);
            prevIn = in;
            prevOut = out;
            prevA = a;
        }
    }

    /** A spark: a short streak thrown along its direction, slowing and falling as it fades. */
    private static void draw(VertexConsumer vc, Matrix4f m, Vec3 cam, Spark s, double now) {
        float age = (float) (now - s.born());
        if (age < 0 || age > s.life()) return;
        float f = age / s.life();
        float k = 1f - f * f; // ease-out: thrown, then decelerating
        // The drop grows with age squared: 1.2 blocks at age 10.
        Vec3 at = s.at().add(s.dir().scale(s.speed() * age * k)).add(0, -0.012 * age * age, 0);
        Vec3 tail = at.subtract(s.dir().scale(0.25 * k));
        // Side is perpendicular to both the view and the motion, so the streak faces the camera.
        // It is zero when viewed end-on.
        Vec3 side = at.subtract(cam).cross(s.dir());
        if (side.lengthSqr() < 1.0E-8) return;
        float w = Math.max(0.018f * k + 0.008f, (float) at.distanceTo(cam) * PIXEL);
        quad(vc, m, cam, tail, at, side.normalize().scale(w), s.rgb(), k);
    }

    /** Quad with alpha running from {@code aFrom} at a/b to {@code aTo} at c/d; the inner
     *  edge (a, d) gets a quarter of it. */
    private static void quadFade(VertexConsumer vc, Matrix4f m, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            int rgb, float aFrom, float aTo) {
        float r = (rgb >> 16 & 255) / 255f, g = (rgb >> 8 & 255) / 255f, bl = (rgb & 255) / 255f;
        float ka = clamp(aFrom * 0.25f), kb = clamp(aFrom), kc = clamp(aTo), kd = clamp(aTo * 0.25f);
        Vec3 a0 = a.subtract(cam), b0 = b.subtract(cam), c0 = c.subtract(cam), d0 = d.subtract(cam);
        // Each quad is emitted twice, once in reverse order, so it shows from both sides under
        // back-face culling.
        vertex(vc, m, a0, r * ka, g * ka, bl * ka, ka); vertex(vc, m, b0, r * kb, g * kb, bl * kb, kb);
        vertex(vc, m, c0, r * kc, g * kc, bl * kc, kc); vertex(vc, m, d0, r * kd, g * kd, bl * kd, kd);
        vertex(vc, m, d0, r * kd, g * kd, bl * kd, kd); vertex(vc, m, c0, r * kc, g * kc, bl * kc, kc);
        vertex(vc, m, b0, r * kb, g * kb, bl * kb, kb); vertex(vc, m, a0, r * ka, g * ka, bl * ka, ka);
    }

    private static float clamp(float k) { return Math.max(0f, Math.min(1f, k)); }

    private static void draw(VertexConsumer vc, Matrix4f m, Vec3 cam, Line l, double now, boolean darkPass) {
        double t = (now - l.born()) / l.life();
        if (t < 0 || t > 1) return;
        // ease-out growth over the first 20%, then a squared fade over the last 40%
        double grow = Math.min(1.0, t / 0.2);
        // Cubic ease-out: at t = 0.1, grow goes from 0.5 to 0.875.
        grow = 1.0 - (1.0 - grow) * (1.0 - grow) * (1.0 - grow);
        // At t = 0.8, fade is 0.5 before squaring and 0.25 after.
        float fade = t < 0.6 ? 1f : (float) ((1.0 - t) / 0.4);
        fade *= fade;
        Vec3 a = l.a();
        Vec3 b = l.a().lerp(l.b(), grow);
        Vec3 mid = a.lerp(b, 0.5);
        Vec3 dir = b.subtract(a);
        if (dir.lengthSqr() < 1.0E-6) return;
        Vec3 view = mid.subtract(cam);
        Vec3 side = dir.cross(view);
        if (side.lengthSqr() < 1.0E-8) return; // looking straight down the line
        float dist = (float) view.length();
        // Width shrinks to 60% as the line fades, but never below the distance floor.
        float w = Math.max(l.width() * (0.6f + 0.4f * fade), dist * PIXEL);
        if (darkPass) {
            if (l.dark() < 0) return;         // this ribbon has no dark underlay
            // The underlay is 1.6 times wider at 0.55 alpha.
            quad(vc, m, cam, a, b, side.normalize().scale(w * 1.6), l.dark(), 0.55f * fade);
        } else {
            quad(vc, m, cam, a, b, side.normalize().scale(w), l.bright(), 0.95f * fade);
            if (l.core() > 0) // thin white core down the middle of the ribbon
                quad(vc, m, cam, a, b, side.normalize().scale(w * 0.35), 0xFFFFFF, l.core() * fade);
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 cam,
            Vec3 a, Vec3 b, Vec3 half, int rgb, float alpha) {
        float r = (rgb >> 16 & 255) / 255f, g = (rgb >> 8 & 255) / 255f, bl = (rgb & 255) / 255f;
        float k = Math.max(0f, Math.min(1f, alpha)); // color is premultiplied by alpha
        Vec3 a0 = a.subtract(half).subtract(cam), a1 = a.add(half).subtract(cam);
        Vec3 b1 = b.add(half).subtract(cam), b0 = b.subtract(half).subtract(cam);
        vertex(vc, m, a0, r * k, g * k, bl * k, k); vertex(vc, m, a1, r * k, g * k, bl * k, k);
        vertex(vc, m, b1, r * k, g * k, bl * k, k); vertex(vc, m, b0, r * k, g * k, bl * k, k);
        vertex(vc, m, b0, r * k, g * k, bl * k, k); vertex(vc, m, b1, r * k, g * k, bl * k, k);
        vertex(vc, m, a1, r * k, g * k, bl * k, k); vertex(vc, m, a0, r * k, g * k, bl * k, k);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, float r, float g, float b, float a) {
        // Positions arrive with the camera position subtracted.
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a);
    }
}
