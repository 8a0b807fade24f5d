package com.alvevo.authcore.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alvevo.authcore.client.Shaders;
import com.alvevo.authcore.toolkit.SheetShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws every live {@link SheetShape} in world space as a textured sheet laid over the ground,
 * after particles.
 *
 * <p>This is <b>render-only</b>: the terrain itself is left untouched. Each column borrows the top
 * texture and tint of the block beneath it, is subdivided into {@link #SUB} x {@link #SUB} quads and
 * shaded by the slope of the sheet. {@link #lift} reports the sheet's height at an entity's position.
 *
 * <p>The pass stands down while a shader pack is in use, and
 * {@link GraphicsConfig#GROUND_SHEET} turns all of it off.
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class GroundSheet {

    /** Strength and lower bound of the slope shading. */
    public static float shadeGain = 3.0f;
    public static float shadeMin = 0.35f;
    // Height of the sheet above its floor, so it does not z-fight with the block tops.
    public static float lift = 0.012f;
    /** Cracking is full within crackInner and fades to none at crackOuter; both in blocks. */
    public static float crackInner = 0.75f;
    public static float crackOuter = 1.85f;

    /** Sub-quads per side of each column. */
    private static final int SUB = 4;

    /** Light direction for the slope shading, normalised. */
    private static final float[] SUN = norm(0.35f, 0.9f, 0.25f);

    /** A sheet refreshed tick by tick, eased from {@code prev} to {@code now} during the tick it arrived. */
    private record Held(Vec3 centre, double floor, SheetShape prev, SheetShape now, long tick) {}
    /** A sheet that arrived whole and springs from its base shape over {@code ticks}, starting at {@code start}. */
    private record Snap(Vec3 centre, double floor, SheetShape base, float amp, int ticks, boolean fromDome, long start) {}

    private static final Map<String, Held> HELD = new HashMap<>();
    private static final Map<String, Snap> SNAPS = new HashMap<>();

    private GroundSheet() {}

    // -------------------------------------------------------------------------------- timebase

    static boolean available() {
        return Minecraft.m_91087_().f_91073_ != null && !Shaders.inUse()
                && (GraphicsConfig.flag(GraphicsConfig.GROUND_SHEET, true));
    }

    /**
     * A live sheet arrived: ease from the last shape seen (or a flat one) toward this shape.
     */
    static boolean hold(String id, Vec3 centre, double floor, SheetShape shape) {
        if (!available()) return false;
        long now = Minecraft.m_91087_().f_91073_.m_46467_();
        Held old = HELD.get(id);
        // Continue from the last shape only if it was seen within two ticks; otherwise start flat.
        SheetShape prev = old != null && now - old.tick <= 2 ? old.now
                : shape.flat();
        // A second update within the same tick keeps the shape the tick started from.
        if (old != null && old.tick == now) prev = old.prev;
        HELD.put(id, new Held(centre, floor, prev, shape.copy(), now));
        // A sheet id lives in one map at a time: hold drops any spring and snap drops any held
        // sheet.
        SNAPS.remove(id);
        return true;
    }

    /**
     * A sheet that arrived whole: spring it from its base over {@code ticks}. Snapping again
     * restarts the curve rather than resuming it.
     */
    static boolean snap(String id, Vec3 centre, double floor, SheetShape base, float amp, int ticks, boolean fromDome) {
        if (!available()) return false;
        HELD.remove(id);
        // The minimum of 1 keeps the divisor in live() non-zero. The start is stamped with the
        // current game time, which is why a repeat snap restarts.
        SNAPS.put(id, new Snap(centre, floor, base.copy(), amp, Math.max(1, ticks), fromDome, Minecraft.m_91087_().f_91073_.m_46467_()));
        return true;
    }

    private record Live(Vec3 centre, double floor, SheetShape shape) {}

    /** Every sheet worth drawing or measuring, at partial frame {@code p}. */
    private static List<Live> live(float p) {
        List<Live> out = new ArrayList<>();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level, both maps are cleared so old sheets do not reappear in the next world.
        if (level == null) { HELD.clear(); SNAPS.clear(); return out; }
        long now = level.m_46467_();

        HELD.values().removeIf(h -> now - h.tick > 2);   // drop sheets not refreshed for more than two ticks
        for (Held h : HELD.values()) {
            // The partial frame applies only in the tick the update arrived; one tick later the
            // sheet sits fully at its latest shape until refreshed.
            out.add(new Live(h.centre, h.floor, SheetShape.lerp(h.prev, h.now, now == h.tick ? p : 1f)));
        }

        // A spring stays until more than its ticks have passed: with start 100 and ticks 10 it is
        // last drawn at tick 110, with x clamped to 1.
        SNAPS.values().removeIf(s -> now - s.start > s.ticks);
        for (Snap s : SNAPS.values()) {
            // Progress through the spring, 0..1.
            float x = Mth.m_14036_((now - s.start + p) / s.ticks, 0f, 1f);
            float g = SheetShape.spring(x);
            SheetShape sh = s.base.swung(s.amp, s.fromDome ? -g : g, x);
            out.add(new Live(s.centre, s.floor, sh));
        }
        return out;
    }

    /**
     * Height of the sheet surface at {@code body}'s position.
     * Biggest magnitude wins when sheets overlap.
     */
    public static float lift(Entity body, float partial) {
        // Checking the maps first avoids building the live list on every call when no sheet
        // exists.
        if (HELD.isEmpty() && SNAPS.isEmpty()) return 0f;
        Vec3 p = body.m_20318_(partial);
        float best = 0f;
        for (Live l : live(partial)) {
            // A sheet is a layer above one floor, not a column up the world. Don't prop anyone up
            // who is plainly not standing on it.
            if (Math.abs(p.f_82480_ - l.floor) > 0.4) continue;
            float d = (float) Math.hypot(p.f_82479_ - l.centre.f_82479_, p.f_82481_ - l.centre.f_82481_);
            if (d >= l.shape.reach) continue;
            float h = l.shape.height(d);
            // The sign is kept, so a dip can win over a smaller rise.
            if (Math.abs(h) > Math.abs(best)) best = h;
        }
        return best;
    }

    // -------------------------------------------------------------------------------- the floor

    /**
     * Y of the top of the first solid, non-fluid block at or below {@code at}, searching up to seven
     * blocks down; NaN if there is none.
     */
    public static double floor(Vec3 at) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return Double.NaN;
        // Starting 0.2 above the point lets a point resting on, or just under, a block top find
        // that block first.
        BlockPos.MutableBlockPos pos = BlockPos.m_274561_(at.f_82479_, at.f_82480_ + 0.2, at.f_82481_).m_122032_();
        for (int i = 0; i < 7; i++) {
            BlockState s = level.m_8055_(pos);
            if (!s.m_60795_() && s.m_60819_().m_76178_()) {
                VoxelShape shape = s.m_60812_(level, pos);
                // Blocks with no collision shape are passed through. The result is the top of the
                // collision box, so slabs and similar blocks give fractional heights.
                if (!shape.m_83281_()) return pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            }
            pos.m_122173_(Direction.DOWN);
        }
        return Double.NaN;
    }

    // ----------------------------------------------------------------------------------- drawing

    /** Per-column surface: which face of which block to borrow, and how to lay it. */
    private record Top(TextureAtlasSprite sprite, int tint) {}

    private record Column(int x, int z, Top top, int rgb, int light, int crack) {}

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (HELD.isEmpty() && SNAPS.isEmpty()) return;
        // Clearing here stops sheets from reappearing once a shader pack is turned off or the flag
        // is turned back on.
        if (!available()) {
            HELD.clear();
            SNAPS.clear();
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Refresh the cached block tops every 200 ticks.
        if (level.m_46467_() % 200 == 0) TOPS.clear();

        Camera cam = event.getCamera();
        Vec3 eye = cam.m_90583_();
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        for (Live l : live(event.getPartialTick())) {
            // Skip sheets at or above the eye.
            if (eye.f_82480_ <= l.floor + 0.05) continue;
            List<Column> cols = columns(level, l);
            if (cols.isEmpty()) continue;

            // The base sheet, drawn from one buffer.
            RenderType sheet = RenderType.m_110469_();
            VertexConsumer vc = buffers.m_6299_(sheet);
            for (Column c : cols) draw(vc, m, eye, l, c, -1);
            // Ending the base batch here draws the sheet before its crack overlay, so the overlay
            // lands on top.
            buffers.m_109912_(sheet);

            // The crack overlay on top, one batch per destroy stage that is actually in use.
            if (!(l.shape.crack > 0.01f)) continue;
            // Stages 0 to 9 match the clamp on Column.crack; columns with -1 match no stage.
            for (int stage = 0; stage < 10; stage++) {
                RenderType crumble = ModelBakery.f_119229_.get(stage);
                VertexConsumer cv = null;
                for (Column c : cols) {
                    if (c.crack != stage) continue;
                    if (cv == null) cv = buffers.m_6299_(crumble);
                    draw(cv, m, eye, l, c, stage);
                }
                if (cv != null) buffers.m_109912_(crumble);
            }
        }
    }

    /**
     * Collect the columns under the sheet whose top surface sits at the floor and is exposed from
     * above, with the texture, tint, light and crack stage to draw each with.
     */
    private static List<Column> columns(ClientLevel level, Live l) {
        List<Column> out = new ArrayList<>();
        SheetShape s = l.shape;
        // Subtracting 0.01 picks the block whose top is the floor: floor 64.0 gives y 63, and a
        // bottom slab's floor 63.5 also gives 63.
        int y = Mth.m_14107_(l.floor - 0.01);
        // Square bounds around the reach; the corners are culled by distance below.
        int x0 = Mth.m_14107_(l.centre.f_82479_ - s.reach);
        int x1 = Mth.m_14107_(l.centre.f_82479_ + s.reach);
        int z0 = Mth.m_14107_(l.centre.f_82481_ - s.reach);
        int z1 = Mth.m_14107_(l.centre.f_82481_ + s.reach);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos up = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                float d = (float) Math.hypot(x + 0.5 - l.centre.f_82479_, z + 0.5 - l.centre.f_82481_);
                // 0.71 is about half a block's diagonal, so a column whose corner just touches the
                // reach is still kept.
                if (d > s.reach + 0.71f) continue;
                pos.m_122178_(x, y, z);
                BlockState st = level.m_8055_(pos);
                if (st.m_60795_() || !st.m_60819_().m_76178_()) continue;   // air or fluid
                VoxelShape shape = st.m_60812_(level, pos);
                if (shape.m_83281_()) continue;
                double surf = pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                // Only tops within 0.02 of the floor are covered, so steps and drops under the
                // sheet are left bare.
                if (Math.abs(surf - l.floor) > 0.02) continue;
                up.m_122178_(x, y + 1, z);
                BlockState above = level.m_8055_(up);
                if (above.m_60804_(level, up) || !above.m_60819_().m_76178_()) continue;  // not exposed

                // A null result from top() is not stored by computeIfAbsent, so such states are
                // looked up again on every frame and then skipped.
                Top top = TOPS.computeIfAbsent(st, GroundSheet::top);
                if (top == null) continue;
                int rgb = top.tint >= 0
                        ? Minecraft.m_91087_().m_91298_().m_92577_(st, level, pos, top.tint)
                        : 0xFFFFFF;  // untinted

                int crack = -1;
                if (s.crack > 0.01f) {
                    // Full cracking within crackInner, fading out toward crackOuter.
                    float f = d <= crackInner ? 1f : Mth.m_14036_(1f - (d - crackInner) / (crackOuter - crackInner), 0f, 1f);
                    // Worked numbers: crack 0.5 at full strength gives round(5)-1 = 4; crack 0.04
                    // gives round(0.4)-1 = -1, so no overlay. The cap at 9 holds the last destroy
                    // stage when crack exceeds 1.
                    crack = Math.min(9, Math.round(s.crack * 10f * f) - 1);
                }
                // Light is sampled in the block above, since the covered block itself is solid.
                out.add(new Column(x, z, top, rgb, LevelRenderer.m_109541_(level, up), crack));
            }
        }
        return out;
    }

    private static Top top(BlockState st) {
        BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(st);
        // A fixed seed makes a block with random model variants always give the same face; only
        // the first up-facing quad is used.
        List<BakedQuad> quads = model.getQuads(st, Direction.UP, RandomSource.m_216335_(42L),
                ModelData.EMPTY, null);
        if (!quads.isEmpty()) {
            BakedQuad q = quads.get(0);
            return new Top(q.m_173410_(), q.m_111304_() ? q.m_111305_() : -1);
        }
        // No up-facing quad: fall back to the particle sprite.
        TextureAtlasSprite p = model.getParticleIcon(ModelData.EMPTY);
        return p == null ? null : new Top(p, -1);
    }

    /** Top faces by block state; cleared periodically in {@link #onStage}. */
    private static final Map<BlockState, Top> TOPS = new HashMap<>();

    private static void draw(VertexConsumer vc, Matrix4f m, Vec3 eye, Live l,
                             Column c, int crack) {
        float[] p = new float[3];
        float[] q = new float[12];
        int[] rgba = new int[4];
        for (int i = 0; i < SUB; i++) {
            for (int j = 0; j < SUB; j++) {
                // Corners follow one consistent winding around each sub-quad.
                int[][] corner = {{i, j}, {i, j + 1}, {i + 1, j + 1}, {i + 1, j}};
                for (int k = 0; k < 4; k++) {
                    float fx = corner[k][0] / (float) SUB;
                    float fz = corner[k][1] / (float) SUB;
                    // The crack overlay is drawn untinted.
                    rgba[k] = vertex(l, c.x + fx, c.z + fz, eye, p, crack >= 0 ? 0xFFFFFF : c.rgb);
                    q[k * 3] = p[0]; q[k * 3 + 1] = p[1]; q[k * 3 + 2] = p[2];
                }
                for (int k = 0; k < 4; k++) {
                    float fx = corner[k][0] / (float) SUB;
                    float fz = corner[k][1] / (float) SUB;
                    // The crack texture spans the whole column in 0 to 1; the base maps onto the
                    // sprite's 16-pixel face.
                    float u = crack >= 0 ? fx : c.top.sprite().m_118367_(fx * 16f);
                    float v = crack >= 0 ? fz : c.top.sprite().m_118393_(fz * 16f);
                    int col = rgba[k];
                    vc.m_252986_(m, q[k * 3], q[k * 3 + 1], q[k * 3 + 2])
                            .m_6122_(col >> 16 & 255, col >> 8 & 255, col & 255, crack >= 0 ? 255 : col >>> 24)
                            .m_7421_(u, v)
                            .m_85969_(c.light)
                            .m_5601_(0f, 1f, 0f)
                            .m_5752_();
                }
            }
        }
    }

    /** Place one vertex on the sheet, relative to the camera, and return its shaded ARGB colour. */
    private static int vertex(Live l, double x, double z, Vec3 eye, float[] out, int rgb) {
        SheetShape s = l.shape;
        double dx = x - l.centre.f_82479_;
        double dz = z - l.centre.f_82481_;
        float d0 = (float) Math.sqrt(dx * dx + dz * dz);
        // Height comes from the unpinched distance, so pinching moves points sideways but leaves
        // their height as it was.
        float h = s.height(d0);

        // Pull points near the centre inward when the sheet is pinched.
        if (s.pinch > 0f) {
            float sig = s.pinchSigma();
            // With pinch 0.5 at the centre, k is 0.5 and the offset halves; far from the centre k
            // tends to 1 and nothing moves.
            float k = 1f - s.pinch * (float) Math.exp(-(d0 * d0) / (sig * sig));
            dx *= k;
            dz *= k;
        }

        double plane = l.floor + lift;
        double wx = l.centre.f_82479_ + dx;
        double wy = plane + h;
        double wz = l.centre.f_82481_ + dz;

        // A vertex below the floor plane is moved back along the view ray onto the plane, so it keeps
        // its place on screen without being hidden by the ground.
        double rx = wx - eye.f_82479_;
        double ry = wy - eye.f_82480_;
        double rz = wz - eye.f_82481_;
        // The condition keeps wy below the plane and the plane below the eye, so ry is negative
        // and t falls between 0 and 1; ry can never be zero here.
        if (wy < plane && eye.f_82480_ > plane) {
            double t = (plane - eye.f_82480_) / ry;
            rx *= t;
            ry *= t;
            rz *= t;
        }
        out[0] = (float) rx;
        out[1] = (float) ry;
        out[2] = (float) rz;

        // Central difference 0.05 blocks each side, taken at the unpinched position; the normal is
        // (-dh/dx, 1, -dh/dz) before normalising.
        float e = 0.05f;
        float hx = s.height(dist(x + e, z, l)) - s.height(dist(x - e, z, l));
        float hz = s.height(dist(x, z + e, l)) - s.height(dist(x, z - e, l));
        float[] n = norm(-hx / (2f * e), 1f, -hz / (2f * e));
        float lit = n[0] * SUN[0] + n[1] * SUN[1] + n[2] * SUN[2];
        // Flat ground has normal (0,1,0), so lit equals SUN[1] and shade is exactly 1. Slopes
        // facing the light would exceed 1 but are clamped, so only slopes facing away darken, down
        // to shadeMin.
        float shade = Mth.m_14036_(1f + shadeGain * (lit - SUN[1]), shadeMin, 1f);
        float r = (rgb >> 16 & 255) * shade;
        float g = (rgb >> 8 & 255) * shade;
        float b = (rgb & 255) * shade;

        // Darken sunken parts toward darkRgb by their depth relative to the deepest feature.
        if (s.dark > 0f && h < 0f) {
            // The 0.05 minimum keeps the depth ratio finite when lip and cone are both near zero.
            float depth = Math.max(Math.max(s.lip, s.cone), 0.05f);
            float k = s.dark * Mth.m_14036_(-h / depth, 0f, 1f);
            r = Mth.m_14179_(k, r, s.darkRgb >> 16 & 255);
            g = Mth.m_14179_(k, g, s.darkRgb >> 8 & 255);
            b = Mth.m_14179_(k, b, s.darkRgb & 255);
        }

        // Fade the alpha out toward the edge of the reach.
        int a = Math.round(255f * (1f - SheetShape.smooth(SheetShape.fadeFrom * s.reach, s.reach, d0)));
        // Every channel stays within 0 to 255, since shade is at most 1 and the blend is between
        // two such values; the casts truncate.
        return a << 24 | (int) r << 16 | (int) g << 8 | (int) b;
    }

    private static float dist(double x, double z, Live l) {
        return (float) Math.hypot(x - l.centre.f_82479_, z - l.centre.f_82481_);
    }

    private static float[] norm(float x, float y, float z) {
        // Normals built in vertex() always have y = 1 before normalising, so len is never zero
        // there.
        float len = Mth.m_14116_(x * x + y * y + z * z);
        return new float[]{x / len, y / len, z / len};
    }
}
