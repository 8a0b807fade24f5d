/*
 * Keeps a synchronized list of live sigils created by show, prunes dead ones and decays their
 * flash at the end of each client tick, and each frame after particles turns every live sigil into
 * textured quads by walking its SigilDef layers, recursing into nested sigils up to a depth cap.
 * Quads are gathered first and then drawn in two passes, alpha-blended then additive, batched by
 * texture through cached render types. drawNow reuses the same layer walk for a single frame
 * without touching the list. A mod-bus reload listener empties the SigilDef cache so definitions
 * load again on next use.
 */
package com.alvevo.authcore.client.sigil;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.alvevo.authcore.toolkit.SigilMotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class Sigils {

    /**
     * Guarded by synchronizing on the list itself; the tick mutates it while rendering iterates a
     * copy taken through live().
     */
    private static final List<Sigil> LIVE = new ArrayList<>();

    /** Hard ceiling on concurrent sigils; the oldest is dropped past it. */
    public static final int MAX = 96;

    private Sigils() {
    }

    /**
     * With writeSeconds above 0 the reveal starts at 0 and onStage advances it from age; otherwise
     * the sigil appears fully drawn. The returned instance lets the caller kill it or set flash
     * later.
     */
    public static Sigil show(ResourceLocation def, Sigil.Anchor anchor, double radius, int line, int words, double writeSeconds) {
        Sigil s = new Sigil(def, anchor, radius, line, words);
        s.writeSeconds = writeSeconds;
        s.reveal = writeSeconds > 0 ? 0 : 1;
        synchronized (LIVE) {
            // Index 0 is the earliest added, so once 96 are live each new sigil evicts the oldest.
            if (LIVE.size() >= MAX) LIVE.remove(0);
            LIVE.add(s);
        }
        return s;
    }

    /**
     * Draw a sigil immediately, for ONE frame, from a mid-render callback — no live list,
     * no lifetime, nothing to tick or expire. {@code t} drives the motion; nested sub-sigils
     * turn off the same clock.
     */
    public static void drawNow(Matrix4f m, ResourceLocation def,
                               Vec3 centre, Vec3 right, Vec3 up, Vec3 n,
                               double radius, int line, int words,
                               double t, double reveal, double charge, double alpha) {
        // A null anchor is fine here because layers never reads the anchor; this Sigil only
        // carries reveal, charge and colours, and since it never enters LIVE its lifetime and fade
        // fields play no part, alpha being passed in directly instead.
        Sigil s = new Sigil(def, null, radius, line, words);
        s.reveal = reveal;
        s.charge = charge;
        List<Quad> quads = new ArrayList<>();
        layers(quads, SigilDef.get(def), s, centre, right.normalize(), up.normalize(), n.normalize(), radius, alpha, t, 0);
        if (!quads.isEmpty()) draw(m, quads);
    }

    public static List<Sigil> live() {
        synchronized (LIVE) {
            // A copy, so the renderer can iterate without holding the lock while the tick removes
            // dead entries.
            return new ArrayList<>(LIVE);
        }
    }

    public static void clear() {
        synchronized (LIVE) {
            LIVE.clear();
        }
    }

    // ===== tick ===============================================================

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, only in the END phase.
        if (e.phase != TickEvent.Phase.END) return;
        // With no level loaded, every sigil is dropped.
        if (Minecraft.getInstance().level == null) {
            clear();
            return;
        }
        synchronized (LIVE) {
            LIVE.removeIf(Sigil::dead);
            for (Sigil s : LIVE) {
                // Flash decays geometrically: from 1 it falls to about 0.67 after two ticks and
                // below 0.1 after twelve (0.82^12 ≈ 0.092).
                s.flash *= 0.82;
            }
        }
    }

    // ===== render =============================================================

    // One textured quad, gathered first so quads can be batched by texture and blend.
    private record Quad(ResourceLocation tex, boolean add, Vec3 c, Vec3 x, Vec3 y, int argb, double written) {
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        List<Sigil> all = live();
        if (all.isEmpty()) return;

        float pt = event.getPartialTick();
        Vec3 cam = event.getCamera().getPosition();

        List<Quad> quads = new ArrayList<>();
        for (Sigil s : all) {
            double a = s.fade();
            // Fully faded sigils are skipped before their reveal and radius are updated, so those
            // values hold still while invisible.
            if (a <= 0.003) continue;

            if (s.writeSeconds > 0) {
                // For example, writeSeconds 2 and age 0.5 gives reveal 0.25, capped at 1 once age
                // reaches 2.
                s.reveal = Math.min(1, s.age() / s.writeSeconds);
            }

            // Ease toward the target radius.
            if (s.shownRadius < 0) s.shownRadius = s.radius;
            // Closes a quarter of the remaining gap per rendered frame; going from 1 to 2 shows
            // 1.25, then 1.4375, and so on. The first frame snaps straight to the target because
            // shownRadius starts at -1.
            s.shownRadius += (s.radius - s.shownRadius) * 0.25;

            Vec3 c  = s.anchor.centre(pt);
            Vec3 n  = s.anchor.normal(pt).normalize();
            Vec3 up = s.anchor.up(pt);
            // right = up × n; if up happens to be parallel to the normal the cross product
            // vanishes, so east is crossed instead. vup = n × right then completes an orthonormal
            // basis on the face.
            Vec3 right = up.cross(n);
            if (right.lengthSqr() < 1.0e-8) {
                right = new Vec3(1, 0, 0).cross(n);
            }
            right = right.normalize();
            Vec3 vup = n.cross(right).normalize();

            // Subtracting the camera position gives the camera-relative centre used with the
            // event's pose matrix in draw. Age drives all motion.
            layers(quads, SigilDef.get(s.def), s, c.subtract(cam), right, vup, n, s.shownRadius, a, s.age(), 0);
        }

        if (quads.isEmpty()) return;
        draw(event.getPoseStack().last().pose(), quads);
    }

    // Maximum nesting of sub-sigils.
    private static final int DEPTH = 3;

    /**
     * Appends one quad per drawable layer of def. r is the radius at this nesting level and a the
     * fade carried down; a nested sigil receives its layer's spun axes, tilted normal, size and
     * combined alpha as its own basis, radius and fade.
     */
    private static void layers(List<Quad> out, SigilDef def, Sigil s,
                                Vec3 c, Vec3 right, Vec3 up, Vec3 n, double r, double a,
                                double t, int depth) {
        for (SigilDef.Layer l : def.layers()) {
            // Gated on charge: a layer shows once the charge passes its threshold.
            double present = SigilMotion.present(s.charge, l.minCharge(), l.chargeFade());
            if (present <= 0.003) continue;
            // And on the reveal: a layer draws in as the reveal reaches its range.
            double written = SigilMotion.written(s.reveal, l.rev0(), l.rev1());
            if (written <= 0.003) continue;

            // Tilt is about the right axis, so up and n rotate together.
            Vec3 lu = up;
            Vec3 ln = n;
            if (l.tilt() != 0) {
                // Rotates up and n together about right; tilt 90 gives lu = n and ln = -up,
                // standing the layer on its edge.
                double tr = Math.toRadians(l.tilt());
                double ct = Math.cos(tr);
                double st = Math.sin(tr);
                lu = up.scale(ct).add(n.scale(st));
                ln = n.scale(ct).subtract(up.scale(st));
            }

            // Offset within the face, with z along the face normal.
            Vec3 lc = c.add(right.scale(l.ax() * r))
                       .add(up.scale(l.ay() * r))
                       .add(n.scale(l.z() * r));
            // Spin in degrees, spin0 plus the animated angle, rotating the in-plane axes; at 90
            // degrees x becomes lu and y becomes -right.
            double ang = Math.toRadians(l.spin0() + SigilMotion.angle(t, l.rate(), l.step(), l.move(), l.every(), l.phase()));
            double cs = Math.cos(ang);
            double sn = Math.sin(ang);
            Vec3 x = right.scale(cs).add(lu.scale(sn));
            Vec3 y = lu.scale(cs).subtract(right.scale(sn));

            // Half-extent, since the quad spans c ± x ± y: size 1 with r 2 draws a quad 4 units
            // across, scaled by the pop factor.
            double size = l.size() * r * SigilMotion.pop(t, l.pop());
            // The sigil's fade, the layer's own alpha and its charge presence combined.
            double alpha = a * l.alpha() * present;

            if (l.sigil() != null) {
                // Capped: a sigil that contains itself must paint nothing rather than hang the frame.
                if (depth < DEPTH) {
                    layers(out, SigilDef.get(l.sigil()), s, lc, x, y, ln, size, alpha, t, depth + 1);
                }
                continue;
            }
            // A layer with neither a nested sigil nor a texture contributes nothing.
            if (l.tex() == null) continue;

            int rgb = colour(s, l.colour());
            // Flash is whiteout, not a recolour — blend toward white.
            int fl = (int) Math.round(255 * Math.min(1, s.flash));
            // fl only serves as a threshold: flash below about 0.002 rounds to 0 and skips the
            // blend.
            if (fl > 0) rgb = mix(rgb, 0xFFFFFF, Math.min(1, s.flash));

            // The alpha byte goes into the top 8 bits, so rgb must fit in 24 bits, which the
            // colour roles and a six-digit hex literal do.
            int argb = ((int) Math.round(255 * Math.min(1, alpha)) << 24) | rgb;
            out.add(new Quad(l.tex(), l.additive(), lc, x.scale(size), y.scale(size), argb, written));
        }
    }

    /** Named roles bind to the sigil's configured colours; a literal {@code #rrggbb} pins a
     *  layer regardless. Anything else falls back to the line colour. */
    private static int colour(Sigil s, String role) {
        return switch (role) {
            case "line"  -> s.line;
            case "words" -> s.words;
            case "white" -> 0xFFFFFF;
            // For example "#ff8800" parses to 0xFF8800.
            default      -> role.startsWith("#") ? Integer.parseInt(role.substring(1), 16) : s.line;
        };
    }

    private static int mix(int a, int b, double k) {
        // Linear per-channel blend with truncation: black toward white at k 0.5 gives 127 per
        // channel, 0x7F7F7F.
        int r = (int) (((a >> 16) & 0xFF) * (1 - k) + ((b >> 16) & 0xFF) * k);
        int g = (int) (((a >> 8) & 0xFF) * (1 - k) + ((b >> 8) & 0xFF) * k);
        int bl = (int) ((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
        return (r << 16) | (g << 8) | bl;
    }

    private static void draw(Matrix4f m, List<Quad> quads) {
        MultiBufferSource.BufferSource buf = Minecraft.getInstance().renderBuffers().bufferSource();
        // Alpha-blended quads go first and additive ones second, so glow lands on top;
        // LinkedHashMap keeps textures in first-seen order and endBatch flushes each type
        // immediately.
        for (boolean add : new boolean[] {false, true}) {
            Map<ResourceLocation, List<Quad>> by = new LinkedHashMap<>();
            for (Quad q : quads) {
                if (q.add() == add) by.computeIfAbsent(q.tex(), k -> new ArrayList<>()).add(q);
            }
            for (var e : by.entrySet()) {
                RenderType type = SigilRenderType.of(e.getKey(), add);
                VertexConsumer vc = buf.getBuffer(type);
                for (Quad q : e.getValue()) {
                    quad(vc, m, q);
                }
                buf.endBatch(type);
            }
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Quad q) {
        // Alpha uses >>> so its top bit is not sign-extended.
        int a = (q.argb() >>> 24), r = (q.argb() >> 16) & 0xFF, g = (q.argb() >> 8) & 0xFF, b = q.argb() & 0xFF;
        Vec3 c = q.c();
        Vec3 x = q.x();
        Vec3 y = q.y();

        // Partly written: the quad is clipped to a wedge sweeping around from the top.
        if (q.written() < 0.999) {
            int segs = 64;
            // written 0.3 gives ceil(19.2) = 20 wedges, the last one ending exactly at 0.3 of a
            // full turn because of the min.
            int n = (int) Math.ceil(segs * q.written());
            for (int i = 0; i < n; i++) {
                double a0 = 2 * Math.PI * i / segs;
                double a1 = 2 * Math.PI * Math.min(q.written(), (i + 1.0) / segs);
                // Angle 0 points along +y (the top) and the sweep turns toward +x; the partial
                // shape is the circle inscribed in the quad, with UVs mapped onto the texture's
                // inscribed circle.
                Vec3 p0 = c.add(y.scale(Math.cos(a0))).add(x.scale(Math.sin(a0)));
                Vec3 p1 = c.add(y.scale(Math.cos(a1))).add(x.scale(Math.sin(a1)));
                float u0 = (float) (0.5 + 0.5 * Math.sin(a0));
                float v0 = (float) (0.5 - 0.5 * Math.cos(a0));
                float u1 = (float) (0.5 + 0.5 * Math.sin(a1));
                float v1 = (float) (0.5 - 0.5 * Math.cos(a1));
                // Each wedge is a triangle emitted as a quad with p1 repeated, because the render
                // type uses QUADS mode.
                vertex(vc, m, c, r, g, b, a, 0.5F, 0.5F);
                vertex(vc, m, p0, r, g, b, a, u0, v0);
                vertex(vc, m, p1, r, g, b, a, u1, v1);
                vertex(vc, m, p1, r, g, b, a, u1, v1);
            }
            return;
        }

        // Full quad; v runs from 0 at +y to 1 at -y, so the texture's top faces up the sigil.
        vertex(vc, m, c.subtract(x).subtract(y), r, g, b, a, 0, 1);
        vertex(vc, m, c.subtract(x).add(y), r, g, b, a, 0, 0);
        vertex(vc, m, c.add(x).add(y), r, g, b, a, 1, 0);
        vertex(vc, m, c.add(x).subtract(y), r, g, b, a, 1, 1);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, int r, int g, int b, int a, float u, float v) {
        // Vertex setters follow the POSITION_TEX_COLOR format the render type declares.
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(r, g, b, a)
                .setUv(u, v);
    }

    // ===== render type ========================================================
    //
    // Subclassed to reach RenderType's protected factory and shards. One type per texture and
    // blend mode; POSITION_TEX_COLOR carries no lightmap or normal.

    static final class SigilRenderType extends RenderType {

        /**
         * Keyed by texture plus "+" for additive or "-" for alpha blend, so each combination is
         * built once.
         */
        private static final Map<String, RenderType> TYPES = new HashMap<>();

        private SigilRenderType(String n, VertexFormat f, VertexFormat.Mode m, int s,
                                boolean c, boolean so, Runnable a, Runnable b) {
            super(n, f, m, s, c, so, a, b);
        }

        static RenderType of(ResourceLocation tex, boolean additive) {
            // Buffer of 32768 bytes, no crumbling, sorting on upload only for the alpha-blended
            // type; the texture uses blur without mipmaps, and COLOR_WRITE leaves depth unwritten.
            return TYPES.computeIfAbsent(tex + (additive ? "+" : "-"), k -> create(
                "reauthcore_sigil",
                DefaultVertexFormat.POSITION_TEX_COLOR,
                VertexFormat.Mode.QUADS,
                1 << 15,
                false, !additive,
                RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader))
                    .setTextureState(new RenderStateShard.TextureStateShard(tex, true, false))
                    .setTransparencyState(additive ? LIGHTNING_TRANSPARENCY : TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)));
        }
    }

    @EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent
        public static void onReload(RegisterClientReloadListenersEvent e) {
            // Emptying the cache makes the next SigilDef.get reload the json from the new
            // resources.
            e.registerReloadListener((ResourceManagerReloadListener) rm -> SigilDef.clear());
        }
    }
}
