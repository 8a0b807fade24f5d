package com.alvevo.authcore.client.slice;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.client.FastTris;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side owner of cut, pierced and crushed bodies. An entity's mesh is
 * caught with a buffer that records triangles instead of drawing them, the
 * mesh is cut or deformed, and the pieces are simulated and drawn in world
 * space while the original entity is hidden.
 * <p>
 * Triangles are bucketed by their render type as they arrive; cut faces are
 * drawn with a flesh texture tinted by the entity's insides.
 */
@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class SlicedBodies {

    /** Texture of the cut surfaces, pools and drops. */
    private static final ResourceLocation FLESH =
            ResourceLocation.fromNamespaceAndPath("reauthcore", "textures/misc/cut_flesh.png");

    /** Most triangles a captured mesh may have and still be cut. */
    private static final int MAX_TRIANGLES = 60_000;
    /** Ticks after the hold during which a wet piece bleeds. */
    private static final int BLOOD_TICKS = 34;
    /** Triangle budget the automatic piece count is divided from. */
    private static final int PIECE_TRIANGLES = 6000;
    /** Loose bodies in the world at once; past this the oldest are removed. */
    private static final int BODY_CAP = 320;
    /** Triangles of all loose bodies together; past this the oldest are removed. */
    private static final int BODY_TRIANGLES = 50000;
    /** Below this many triangles a mesh is noise, not a split. */
    private static final int MIN_TRIANGLES = 4;

    // -- bodies and their matter ------------------------------------------------

    private static final class Drop {
        /**
         * World position and velocity per tick. No previous position is kept; rendering
         * extrapolates instead.
         */
        float x, y, z, vx, vy, vz, size;
        int life;
        Insides mat;
    }

    /**
     * The piece's mesh is relative to the body's centre. x, y and z are its world place, and ox,
     * oy and oz the place one tick earlier.
     */
    private static final class Body {
        final Slicer.Piece piece;
        double x, y, z, ox, oy, oz;
        float vx, vy, vz;
        float ax, ay, az;                  // tumble, radians per tick
        final Quaternionf rot = new Quaternionf(), rotO = new Quaternionf();
        int hold, age, life;               // hold = ticks suspended in place
        boolean rest;
        float halfY;
        Insides mat;
        /** Glide while held, for matter that rolls. */
        float dx, dy, dz;
        /** When set, the body tips onto its side before it falls. */
        Vector3f tipAxis;
        float tipLeft;

        Body(Slicer.Piece p) { this.piece = p; }
    }

    private static final class Pool {
        double x, y, z;
        /**
         * grown runs from 0 to 1 as the pool spreads.
         */
        float size, grown;
        int life;
        Insides mat;
    }

    /**
     * All three lists are ordered oldest first; trimming removes from the front.
     */
    private static final List<Body> BODIES = new ArrayList<>();
    private static final List<Drop> DROPS = new ArrayList<>();
    private static final List<Pool> POOLS = new ArrayList<>();
    /**
     * Entity id to the game time until which it is hidden at least.
     */
    private static final Map<Integer, Long> HIDDEN = new HashMap<>();
    private static final Random RNG = new Random();

    /** True while a capture pass is underway — re-entrancy guard for the
     *  {@link RenderLivingEvent.Pre} hook below. */
    private static boolean capturing;

    private SlicedBodies() {}

    // -- cutting ---------------------------------------------------------------

    /** Slices an entity along world space planes. Each plane is
     *  {@code nx,ny,nz,px,py,pz}: a normal and a point on the plane. */
    public static boolean cut(LivingEntity e, List<float[]> planes, int hold, float push, int life) {
        return cut(e, planes, hold, push, life, null, 0);
    }

    /** As above, with the insides and the piece count overridden; a null
     *  material or a non-positive count falls back to the defaults. */
    public static boolean cut(LivingEntity e, List<float[]> planes, int hold, float push, int life,
                              Insides mat, int pieces) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || e.level() != mc.level) return false;
        Capture capture = new Capture();
        float yaw = e.yBodyRot;
        // Set before rendering so onLiving neither cancels nor redraws the entity being captured.
        // It is cleared in finally even when rendering throws.
        capturing = true;
        try {
            EntityRenderer<? super LivingEntity> renderer = mc.getEntityRenderDispatcher().getRenderer(e);
            // One pose and one light for the whole carcase.
            capture.renderOf(renderer, e, yaw,
                    mc.getTimer().getGameTimeDeltaPartialTick(false));
            // Each vertex is committed only when the next one begins, so the last vertex of every
            // type would be lost without this.
            capture.flush();
        } catch (RuntimeException bad) {
            ReAuthCore.LOGGER.warn("[Slice] could not capture {}: {}", e.getType(), bad.toString());
            return false;
        } finally {
            capturing = false;
        }
        Slicer.Piece whole = capture.piece;
        if (whole.triangles() < MIN_TRIANGLES || whole.triangles() > MAX_TRIANGLES) {
            ReAuthCore.LOGGER.warn("[Slice] {}: {} triangles captured, not cutting",
                    e.getType(), whole.triangles());
            return false;        // the mob is left whole rather than corrupted
        }

        // The same partial tick as the capture, so the pieces line up with the mesh.
        Vec3 at = e.getPosition(mc.getTimer().getGameTimeDeltaPartialTick(false));
        // Without an override the insides are the mob's own.
        Insides in = mat != null ? mat : Insides.of(e);
        // Splits the packed 0xRRGGBB cap colour into 0..1 channels. Example: 0xAA2211 gives red
        // 170 / 255 ≈ 0.667.
        float cr = ((in.cap() >> 16) & 0xFF) / 255f, cg = ((in.cap() >> 8) & 0xFF) / 255f, cb = (in.cap() & 0xFF) / 255f;
        List<float[]> local = new ArrayList<>();
        for (float[] p : planes) {
            // Moves each plane into coordinates relative to the entity's position as n·x = d.
            // Example: normal (0,1,0) through y = 65.5 with the entity at y = 64 gives d = 1.5, a
            // cut 1.5 above the feet. The normal is used as given, so d is only a distance when
            // the normal has unit length.
            double d = (p[3] - at.x) * p[0] + (p[4] - at.y) * p[1] + (p[5] - at.z) * p[2];
            local.add(new float[]{p[0], p[1], p[2], (float) d});
        }
        List<Slicer.Piece> parts = Slicer.cut(whole, local, cr, cg, cb,
                pieces > 0 ? pieces : maxPieces(e, whole.triangles()));
        fall(parts, at, e.getDeltaMovement(), e.getBbHeight(), hold, push, life, in);
        trim();
        // The entity is drawn no more for at least 200 game ticks; onTick decides when it returns.
        HIDDEN.put(e.getId(), e.level().getGameTime() + 200);
        // Example: width 0.6 and amount 1 give a pool of 1.3. Amount 4 doubles that, to 2.6, the
        // cap.
        if (in.wet()) pool(at, Math.min(2.6f, 0.7f + e.getBbWidth()) * (float) Math.sqrt(in.amount()), in);
        if (in.sound() != null)
            mc.level.playLocalSound(at.x, at.y + e.getBbHeight() * 0.5, at.z, in.sound(), SoundSource.NEUTRAL, 0.9f, in.pitch(), false);
        return true;
    }

    /** Slices an already captured part of an entity and lets the pieces fall.
     *  The entity itself is not hidden. */
    public static void shed(LivingEntity e, Slicer.Piece part, List<float[]> planes,
                            int hold, float push, int life, Insides mat, int pieces) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || e.level() != mc.level || part == null || part.triangles() < 1) return;
        Vec3 at = e.getPosition(mc.getTimer().getGameTimeDeltaPartialTick(false));
        Insides in = mat != null ? mat : Insides.of(e);
        float cr = ((in.cap() >> 16) & 0xFF) / 255f, cg = ((in.cap() >> 8) & 0xFF) / 255f, cb = (in.cap() & 0xFF) / 255f;
        List<float[]> local = new ArrayList<>();
        for (float[] p : planes) {
            double d = (p[3] - at.x) * p[0] + (p[4] - at.y) * p[1] + (p[5] - at.z) * p[2];
            local.add(new float[]{p[0], p[1], p[2], (float) d});
        }
        fall(Slicer.cut(part, local, cr, cg, cb, Math.max(1, pieces)),
                at, e.getDeltaMovement(), e.getBbHeight(), hold, push, life, in);
        trim();
        if (in.sound() != null)
            mc.level.playLocalSound(at.x, at.y + e.getBbHeight() * 0.5, at.z, in.sound(), SoundSource.NEUTRAL, 0.9f, in.pitch(), false);
    }

    private static void fall(List<Slicer.Piece> parts, Vec3 at, Vec3 from, float height,
                             int hold, float push, int life, Insides in) {
        for (Slicer.Piece piece : parts) {
            piece.centre();
            Body b = new Body(piece);
            b.x = b.ox = at.x + piece.cx; b.y = b.oy = at.y + piece.cy; b.z = b.oz = at.z + piece.cz;
            // Directions are measured from mid-height, so pieces fly out from the body's middle.
            float bx = piece.cx, by = piece.cy - height * 0.5f, bz = piece.cz;
            // The distance is floored at 0.05, so a piece near the middle does not get a huge
            // direction.
            float l = Math.max(0.05f, (float) Math.sqrt(bx * bx + by * by + bz * bz));
            float k = push * (0.6f + RNG.nextFloat() * 0.8f);
            // Half of the entity's horizontal motion carries into each piece.
            b.vx = (float) from.x * 0.5f + bx / l * k;
            // Only the upward share pushes vertically, plus a small lift of 0.03. Pieces below the
            // middle are not thrown down.
            b.vy = Math.max(0f, by / l) * k * 0.7f + 0.03f;
            b.vz = (float) from.z * 0.5f + bz / l * k;
            // Smaller pieces spin faster; the radius is floored at 0.3. Example: push 0.2 gives
            // 0.15 / 0.3 = 0.5, so each axis turns by up to ±0.25 rad per tick.
            float spin = (0.05f + push * 0.5f) / Math.max(0.3f, piece.radius);
            b.ax = (RNG.nextFloat() - 0.5f) * spin;
            b.ay = (RNG.nextFloat() - 0.5f) * spin;
            b.az = (RNG.nextFloat() - 0.5f) * spin;
            if (in.rolls()) {                 // outward glide while the piece is held
                float d = in.drift() * (0.6f + RNG.nextFloat() * 0.8f);
                b.dx = bx / l * d;
                b.dy = (Math.max(0f, by / l) * 0.5f + 0.4f) * d;
                b.dz = bz / l * d;
            }
            b.hold = hold;
            // Up to 59 extra ticks, so pieces do not all vanish on the same tick.
            b.life = life + RNG.nextInt(60);
            // Example: radius 0.2 gives halfY 0.11. The value always lies between 0.03 and 0.25.
            b.halfY = Math.max(0.03f, Math.min(piece.radius * 0.55f, 0.25f));
            b.mat = in;
            BODIES.add(b);
            if (!in.wet()) chips(b);   // dry matter throws chips instead of bleeding
        }
    }

    /** Draws the entity normally again. */
    public static void unhide(int entityId) { HIDDEN.remove(entityId); }

    /** How many pieces a mesh may be cut into, from {@link #PIECE_TRIANGLES};
     *  large mobs are held to at most four. */
    private static int maxPieces(LivingEntity e, int triangles) {
        // Example: 1500 triangles gives 6000 / 1500 = 4 pieces. 300 triangles gives 20, held to
        // 12. 8000 gives 0, raised to 2. So the count is always between 2 and 12.
        int cap = Math.max(2, Math.min(12, PIECE_TRIANGLES / Math.max(1, triangles)));
        boolean heavy = e.getBbHeight() >= 2.5f || e.getBbWidth() >= 1.5f;
        return heavy ? Math.min(cap, 4) : cap;
    }

    /** Removes the oldest bodies while there are too many or they hold too
     *  many triangles together. */
    private static void trim() {
        int total = 0;
        for (Body b : BODIES) total += b.piece.triangles();
        // Bodies are appended, so index 0 is the oldest. The triangle limit always leaves at least
        // one body, even one that alone exceeds BODY_TRIANGLES.
        while (BODIES.size() > BODY_CAP || (total > BODY_TRIANGLES && BODIES.size() > 1))
            total -= BODIES.remove(0).piece.triangles();
    }

    // -- mechanics helpers -----------------------------------------------------

    /** Cuts an entity in two along a plane through its middle. */
    public static boolean halve(LivingEntity e, Vec3 normal, int hold, float push, int life) {
        Vec3 n = normal.normalize();
        Vec3 c = e.getBoundingBox().getCenter();
        return cut(e, List.of(new float[]{(float) n.x, (float) n.y, (float) n.z,
                (float) c.x, (float) c.y, (float) c.z}), hold, push, life);
    }

    /** Current mesh of an entity at this frame's partial tick. */
    private static Slicer.Piece capture(LivingEntity e) {
        Minecraft mc = Minecraft.getInstance();
        return capture(e, mc.getTimer().getGameTimeDeltaPartialTick(false), false);
    }

    /** Mesh of an entity as it stands at the given partial tick, relative to
     *  its position, or null if it cannot be captured or is too small or too
     *  large. {@code quiet} suppresses the warnings. */
    public static Slicer.Piece capture(LivingEntity e, float partial, boolean quiet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || e.level() != mc.level) return null;
        Capture capture = new Capture();
        capturing = true;
        try {
            // One pose and one light for the whole carcase.
            capture.renderOf(mc.getEntityRenderDispatcher().getRenderer(e), e, e.yBodyRot, partial);
            capture.flush();
        } catch (RuntimeException bad) {
            if (!quiet) ReAuthCore.LOGGER.warn("[Slice] could not capture {}: {}", e.getType(), bad.toString());
            return null;
        } finally { capturing = false; }
        Slicer.Piece whole = capture.piece;
        if (whole.triangles() < MIN_TRIANGLES || whole.triangles() > MAX_TRIANGLES) {
            if (!quiet) ReAuthCore.LOGGER.warn("[Slice] {}: {} triangles captured, left alone", e.getType(), whole.triangles());
            return null;
        }
        return whole;
    }

    /** Punches a square shaft of the given half width through an entity along
     *  {@code way}. The plug flies out along the shaft and the rest tips over. */
    public static boolean pierce(LivingEntity e, Vec3 through, Vec3 way, float radius, int life) {
        Slicer.Piece whole = capture(e);
        if (whole == null) return false;
        Minecraft mc = Minecraft.getInstance();
        Vec3 at = e.getPosition(mc.getTimer().getGameTimeDeltaPartialTick(false));
        // A zero-length way falls back to straight back from where the entity looks.
        Vec3 w = way.lengthSqr() < 1e-6 ? e.getLookAngle().scale(-1) : way.normalize();
        // Picks a helper axis that is not near parallel to w, then removes its w component.
        // Together with v = w × u this gives three perpendicular unit axes for the shaft's
        // cross-section.
        Vec3 u = Math.abs(w.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        u = u.subtract(w.scale(u.dot(w))).normalize();
        Vec3 v = w.cross(u);
        Vec3 c = through.subtract(at);
        List<float[]> planes = new ArrayList<>();
        for (Vec3 n : new Vec3[]{u, u.scale(-1), v, v.scale(-1)}) {
            // Each side of the shaft, facing inward, radius out from its line.
            Vec3 in = n.scale(-1);
            // Each side plane keeps the half-space that faces the shaft's line, written as in·x =
            // d. Example: with the line through c = 0, radius 0.25 and n = u, in = -u and d =
            // -0.25. A point on the line gives 0 - (-0.25) = 0.25 > 0, so it is inside, which is
            // the test below.
            double d = in.dot(c.add(n.scale(radius)));
            planes.add(new float[]{(float) in.x, (float) in.y, (float) in.z, (float) d});
        }
        Insides inside = Insides.of(e);
        float cr = ((inside.cap() >> 16) & 0xFF) / 255f, cg = ((inside.cap() >> 8) & 0xFF) / 255f, cb = (inside.cap() & 0xFF) / 255f;
        List<Slicer.Piece> pieces = Slicer.cut(whole, planes, cr, cg, cb);
        // Pieces whose centre lies inside all four planes make up the plug;
        // everything else stays with the carcase.
        Slicer.Piece rest = new Slicer.Piece();
        Slicer.Piece plug = new Slicer.Piece();
        for (Slicer.Piece piece : pieces) {
            float[] m = middle(piece);
            boolean in = true;
            // Strictly greater than zero, so a piece centred exactly on a side wall goes to the
            // rest, not the plug.
            for (float[] p : planes) in &= m[0] * p[0] + m[1] * p[1] + m[2] * p[2] - p[3] > 0f;
            Slicer.Piece into = in ? plug : rest;
            for (Map.Entry<Object, List<float[]>> layer : piece.layers.entrySet())
                for (float[] t : layer.getValue()) into.add(layer.getKey(), t);
            into.wounds.addAll(piece.wounds);
        }
        // Nothing has been added or hidden yet, so a refused pierce leaves the entity as it was.
        if (rest.triangles() < MIN_TRIANGLES) return false;
        if (plug.triangles() > 0) {
            plug.centre();
            // The plug is thrown out along the shaft.
            Body b = body(plug, at, inside, 2, life / 2);
            b.vx = (float) w.x * 0.55f;
            b.vy = (float) w.y * 0.55f + 0.12f;
            b.vz = (float) w.z * 0.55f;
            b.ax = (RNG.nextFloat() - 0.5f) * 0.6f;
            b.az = (RNG.nextFloat() - 0.5f) * 0.6f;
            BODIES.add(b);
        }
        rest.centre();
        Body b = body(rest, at, inside, 6, life);
        b.vx = (float) w.x * 0.08f; b.vz = (float) w.z * 0.08f;
        // The hit tips the carcase onto its side and it goes down from there.
        Vec3 tip = new Vec3(0, 1, 0).cross(new Vec3(w.x, 0, w.z));
        // A quarter turn, π/2, is what the tip works off.
        if (tip.lengthSqr() > 1e-6) { b.tipAxis = tip.normalize().toVector3f(); b.tipLeft = (float) Math.PI / 2f; }
        b.halfY = 0.25f;
        BODIES.add(b);
        trim();
        HIDDEN.put(e.getId(), e.level().getGameTime() + 200);
        if (inside.wet()) pool(at, Math.min(2.2f, 0.6f + e.getBbWidth()) * (float) Math.sqrt(inside.amount()), inside);
        if (inside.sound() != null) mc.level.playLocalSound(at.x, at.y + e.getBbHeight() * 0.5, at.z, inside.sound(), SoundSource.NEUTRAL, 0.9f, inside.pitch(), false);
        return true;
    }

    private static float[] middle(Slicer.Piece piece) {
        // Averages every corner of every triangle, so a shared vertex counts once per triangle it
        // belongs to. An empty piece gives the origin.
        double sx = 0, sy = 0, sz = 0; int n = 0;
        for (List<float[]> l : piece.layers.values())
            for (float[] t : l) for (int i = 0; i < 3; i++) { sx += t[i * 12]; sy += t[i * 12 + 1]; sz += t[i * 12 + 2]; n++; }
        return n == 0 ? new float[3] : new float[]{(float) (sx / n), (float) (sy / n), (float) (sz / n)};
    }

    private static Body body(Slicer.Piece piece, Vec3 at, Insides in, int hold, int life) {
        Body b = new Body(piece);
        b.x = b.ox = at.x + piece.cx; b.y = b.oy = at.y + piece.cy; b.z = b.oz = at.z + piece.cz;
        b.hold = hold;
        b.life = life + RNG.nextInt(40);
        b.halfY = Math.max(0.03f, Math.min(piece.radius * 0.55f, 0.25f));
        b.mat = in;
        return b;
    }

    /** Wrings and squashes an entity's mesh over {@code squeeze} ticks, then
     *  lets it drop and slump. */
    public static boolean crush(LivingEntity e, float wring, float squash,
                                int squeeze, int life) {
        return crush(e, wring, squash, squeeze, life, false);
    }

    public static boolean crush(LivingEntity e, float wring, float squash,
                                int squeeze, int life, boolean burst) {
        Slicer.Piece whole = capture(e);
        if (whole == null) return false;
        Minecraft mc = Minecraft.getInstance();
        Vec3 at = e.getPosition(mc.getTimer().getGameTimeDeltaPartialTick(false));
        Crushed c = new Crushed(Wring.parts(whole, Math.max(0.3f, e.getBbHeight()),
                Math.max(0.3f, e.getBbWidth()), e.yBodyRot));
        // A body already being wrung live starts from the turns it shows.
        Live live = LIVE.remove(e.getId());
        // The live entry is removed, so the live draw for this entity stops and the crushed copy
        // takes over from the same turns.
        if (live != null) System.arraycopy(live.shown, 0, c.from, 0, 6);
        float w = Math.max(0f, Math.min(1f, wring));
        for (int r = 0; r < 6; r++) {
            // Role 0 turns at most half a revolution, role 1 0.8, and every other role 1.7.
            // Example: at wring 1, role 2 reaches 1.7 × 2π ≈ 10.7 rad.
            float turns = r == 0 ? 0.5f : r == 1 ? 0.8f : 1.7f;
            // A limb not yet turned gets a random direction.
            float sign = Math.abs(c.from[r]) > 0.01f ? Math.signum(c.from[r])
                    : (RNG.nextBoolean() ? 1f : -1f);
            // The magnitude never drops below the turn already shown, so a crush never unwinds a
            // live wring. The sign keeps its direction.
            c.to[r] = sign * Math.max(Math.abs(c.from[r]), w * turns * (float) Math.PI * 2f);
        }
        c.burst = burst;
        c.x = at.x; c.y = c.oy = at.y; c.z = at.z;
        c.height = Math.max(0.3f, e.getBbHeight());
        c.width = Math.max(0.3f, e.getBbWidth());
        c.wring = Math.max(0f, Math.min(1f, wring));
        c.squash = Math.max(0f, Math.min(1f, squash));
        // At least 1, so the squeeze progress and the spill interval never divide by zero.
        c.squeeze = Math.max(1, squeeze);
        c.life = life;
        c.mat = Insides.of(e);
        c.bend = RNG.nextFloat() * (float) Math.PI * 2f;
        CRUSHED.add(c);
        while (CRUSHED.size() > 24) CRUSHED.remove(0);   // oldest first
        HIDDEN.put(e.getId(), e.level().getGameTime() + 200);
        if (c.mat.sound() != null)
            mc.level.playLocalSound(at.x, at.y + c.height * 0.5, at.z, c.mat.sound(), SoundSource.NEUTRAL, 1f, c.mat.pitch() * 0.8f, false);
        return true;
    }

    // -- crushed and folded ---------------------------------------------------

    private static final class Crushed {
        /**
         * Turns per limb role in radians, from the start of the squeeze to its end. bent is
         * scratch for one triangle of 36 floats.
         */
        final List<Wring.Part> parts;
        final float[] from = new float[6], to = new float[6];
        double x, y, z, oy;
        float vy, height, width, wring, squash, bend, slump;
        /**
         * landedAt stays -1 until the body reaches the ground.
         */
        int age, squeeze, life, landedAt = -1;
        boolean burst;
        Insides mat;
        final float[] bent = new float[36];
        Crushed(List<Wring.Part> parts) { this.parts = parts; }
    }

    private static final List<Crushed> CRUSHED = new ArrayList<>();

    /** Progress of a squeeze for {@code t} in [0,1]: three jerky steps, each
     *  easing in quickly and then holding, with a slight tremor that fades
     *  towards the end. */
    static float squeezed(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        // Worked values: t = 0.4 gives s = 1.2, step i = 1, f = 0.2, jerk = 1 - (1 - 0.571)^3 ≈
        // 0.921, so about (1 + 0.921) / 3 ≈ 0.640 before the tremor. From f = 0.35 on, each step
        // holds at its full value.
        float steps = 3f, s = t * steps, i = (float) Math.floor(s), f = s - i;
        float jerk = f < 0.35f ? 1f - (float) Math.pow(1f - f / 0.35f, 3) : 1f;
        return Math.min(1f, (i + jerk) / steps + (float) Math.sin(t * 60f) * 0.012f * (1f - t));
    }

    /** A surface point's new place: flattened and widened by the squash and
     *  the slump, with a buckle towards {@code bendDir}. {@code h} is 0 at the
     *  feet and 1 at the head; the buckle from the wring is largest halfway
     *  up, the one from the slump grows towards the head. */
    static void bend(float x, float y, float z, float k, float slump, float height,
                     float width, float wring, float squash, float bendDir,
                     float[] out, int o) {
        // h is clamped, so points below the feet or above the height are bent as the feet or the
        // head.
        float h = Math.max(0f, Math.min(1f, y / height));
        float r = (float) Math.sqrt(x * x + z * z), a = (float) Math.atan2(z, x);
        // The height never falls below 10 % of the original.
        float down = Math.min(0.9f, k * squash * 0.85f + slump * 0.55f);
        r *= 1f + k * squash * 0.7f + slump * 0.25f;
        float nx = (float) Math.cos(a) * r, nz = (float) Math.sin(a) * r;
        float buckle = k * wring * 0.2f * width * (float) Math.sin(Math.PI * h)
                + slump * 0.25f * width * h;
        nx += (float) Math.cos(bendDir) * buckle;
        nz += (float) Math.sin(bendDir) * buckle;
        // A crumple on top of the smooth fold. It is seeded by the vertex
        // itself so it holds from one frame to the next.
        float crumple = (k * (wring + squash) + slump) * 0.035f * width;
        // Positions are rounded to sixteenths before hashing, so corners that coincide get the
        // same crumple and neighbouring triangles stay joined.
        int hx = Math.round(x * 16f), hy = Math.round(y * 16f), hz = Math.round(z * 16f);
        out[o] = nx + crumple * hash(hx, hy, hz, 1);
        out[o + 1] = y * (1f - down) + crumple * hash(hx, hy, hz, 2);
        out[o + 2] = nz + crumple * hash(hx, hy, hz, 3);
    }

    /** Stable noise in [-1,1] for a quantised position. */
    private static float hash(int x, int y, int z, int c) {
        // A fixed integer mix. The same cell and channel always give the same value, and the
        // channels 1 to 3 decorrelate x, y and z.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791 ^ c * 668265263;
        h ^= h >>> 13; h *= 0x5BD1E995; h ^= h >>> 15;
        // The low 16 bits, 0..65535, are mapped onto [-1, 1]: 0 gives -1 and 65535 gives 1.
        return (h & 0xFFFF) / 32767.5f - 1f;
    }

    private static void tickCrushed(Minecraft mc) {
        Iterator<Crushed> it = CRUSHED.iterator();
        while (it.hasNext()) {
            Crushed c = it.next();
            c.age++;
            c.oy = c.y;
            // The removal age matches the shrink in renderCrushed, which runs over the last 20 of
            // these ticks.
            if (c.age > c.life + c.squeeze + 40) { it.remove(); continue; }
            // Spills at intervals of a third of the squeeze, on ages one past a multiple. Example:
            // squeeze 30 spills at ages 1, 11 and 21.
            if (c.age <= c.squeeze && (c.age - 1) % Math.max(1, c.squeeze / 3) == 0) spill(c);
            // During the squeeze nothing moves. The deformation is driven at render time from age
            // and squeeze alone.
            if (c.age <= c.squeeze) continue;
            // A bursting body never falls. At the first tick after the squeeze it is replaced by
            // loose bodies.
            if (c.burst) {
                burst(mc, c);
                it.remove();
                continue;
            }
            if (c.landedAt < 0) {
                c.vy -= 0.06f;
                double ny = c.y + c.vy;
                // The floor is searched from 0.4 above the body. If no ground lies within five
                // blocks, floor is -1e9, the body never lands, and it falls until its age removes
                // it.
                double floor = floor(mc, c.x, c.y + 0.4, c.z);
                if (ny <= floor) {
                    ny = floor; c.vy = 0; c.landedAt = c.age;
                    if (c.mat.wet())
                        pool(new Vec3(c.x, floor, c.z), Math.min(2.4f, 0.6f + c.width) * (float) Math.sqrt(c.mat.amount()), c.mat);
                }
                c.y = ny;
            } else {
                // Slump reaches 1 after nine ticks on the ground, at 0.12 per tick.
                c.slump = Math.min(1f, c.slump + 0.12f);
            }
        }
    }

    /** Matter forced out sideways around the body under the squeeze. */
    private static void spill(Crushed c) {
        for (int i = 0; i < 10 && DROPS.size() < 900; i++) {
            Drop d = new Drop();
            double a = RNG.nextDouble() * Math.PI * 2;
            float r = c.width * 0.4f;
            d.x = (float) (c.x + Math.cos(a) * r);
            d.y = (float) c.y + c.height * (0.3f + RNG.nextFloat() * 0.45f);
            d.z = (float) (c.z + Math.sin(a) * r);
            float k = 0.08f + RNG.nextFloat() * 0.12f;
            d.vx = (float) Math.cos(a) * k;
            d.vy = 0.05f + RNG.nextFloat() * 0.08f;
            d.vz = (float) Math.sin(a) * k;
            d.life = 12 + RNG.nextInt(16);
            d.size = c.mat.wet() ? 0.04f : 0.03f;
            d.mat = c.mat;
            DROPS.add(d);
        }
    }

    private static void renderCrushed(Minecraft mc, PoseStack pose, Vec3 cam, float partial,
                                      MultiBufferSource buffers, RenderType wound, double time) {
        for (Crushed c : CRUSHED) {
            double y = c.oy + (c.y - c.oy) * partial;
            // Bodies more than 96 blocks away along x or z are not drawn.
            if (c.x < cam.x - 96 || c.x > cam.x + 96 || c.z < cam.z - 96 || c.z > cam.z + 96) continue;
            // Age plus partial keeps the squeeze smooth between ticks. squeeze is at least 1, so
            // the division is defined.
            float k = squeezed((c.age + partial) / c.squeeze);
            // Slump is advanced by the same 0.12 per tick as tickCrushed, scaled by the partial.
            float slump = c.landedAt < 0 ? 0f : Math.min(1f, c.slump + 0.12f * partial);
            int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(c.x, y + 0.3, c.z));
            pose.pushPose();
            pose.translate(c.x - cam.x, y - cam.y, c.z - cam.z);
            // Shrinks away over its last 20 ticks.
            float left = c.life + c.squeeze + 40 - c.age - partial;
            float shrink = Math.max(0f, Math.min(1f, left / 20f));
            pose.scale(shrink, shrink, shrink);
            Matrix4f m = pose.last().pose();
            PoseStack.Pose n = pose.last();
            for (Wring.Part part : c.parts) {
                float turn = c.from[part.role] + (c.to[part.role] - c.from[part.role]) * k;
                float tight = Wring.squeezeOf(turn);
                for (Map.Entry<Object, List<float[]>> layer : part.piece.layers.entrySet()) {
                    boolean cap = layer.getKey() == Slicer.CAP;
                    RenderType type = cap ? wound : (RenderType) layer.getKey();
                    VertexConsumer vc = buffers.getBuffer(type);
                    for (float[] t : layer.getValue()) {
                        wrung(c, part, t, turn, tight, k, slump);
                        put(vc, m, n, c.bent, 0, light, -1);
                        put(vc, m, n, c.bent, 1, light, -1);
                        put(vc, m, n, c.bent, 2, light, -1);
                        // Quad render types get each triangle as a quad with the third corner
                        // repeated.
                        if (type.mode() == VertexFormat.Mode.QUADS) put(vc, m, n, c.bent, 2, light, -1);
                    }
                }
            }
            pose.popPose();
        }
    }

    /** One triangle through wring, fold and buckle, into {@code c.bent}. */
    private static void wrung(Crushed c, Wring.Part part, float[] t, float turn,
                              float tight, float k, float slump) {
        // The copy carries each vertex's uv, colour and normal. The steps below move the
        // positions; bend writes only x, y and z.
        System.arraycopy(t, 0, c.bent, 0, 36);
        for (int i = 0; i < 3; i++) {
            int o = i * 12;
            Wring.deform(t, o, part, turn, tight, c.bent);
            // The wring is applied first, and the fold then works on the wrung position.
            bend(c.bent[o], c.bent[o + 1], c.bent[o + 2], k, slump,
                    c.height, c.width, c.wring, c.squash, c.bend, c.bent, o);
        }
    }

    /** Breaks a fully wrung body apart: each limb role is baked at its final
     *  turn into its own piece, torn across the middle of its largest part,
     *  and the pieces are flung outwards. */
    private static void burst(Minecraft mc, Crushed c) {
        Vec3 at = new Vec3(c.x, c.y, c.z);
        float cr = ((c.mat.cap() >> 16) & 0xFF) / 255f;
        float cg = ((c.mat.cap() >> 8) & 0xFF) / 255f;
        float cb = (c.mat.cap() & 0xFF) / 255f;
        Map<Integer, Slicer.Piece> baked = new HashMap<>();
        Map<Integer, float[]> tear = new HashMap<>();
        Map<Integer, Integer> biggest = new HashMap<>();
        for (Wring.Part part : c.parts) {
            float turn = c.to[part.role];
            float tight = Wring.squeezeOf(turn);
            Slicer.Piece into = baked.computeIfAbsent(part.role, r -> new Slicer.Piece());
            for (Map.Entry<Object, List<float[]>> layer : part.piece.layers.entrySet())
                for (float[] t : layer.getValue()) {
                    wrung(c, part, t, turn, tight, 1f, 0f);
                    // Cloned because c.bent is one scratch array, rewritten for every triangle.
                    into.add(layer.getKey(), c.bent.clone());
                }
            // The part with the most triangles of each role other than 0 sets
            // the tear plane, across its middle along its axis.
            if (part.role != 0 && part.piece.triangles() > biggest.getOrDefault(part.role, 0)) {
                biggest.put(part.role, part.piece.triangles());
                // Only the first three floats hold the midpoint. The array is a full triangle's
                // length because wrung copies 36 floats.
                float[] mid = new float[36];
                mid[0] = part.px + part.ax * part.length * 0.5f;
                mid[1] = part.py + part.ay * part.length * 0.5f;
                mid[2] = part.pz + part.az * part.length * 0.5f;
                wrung(c, part, mid, turn, tight, 1f, 0f);
                // The tear plane keeps the part's unbent axis as its normal, shifted to pass
                // through the bent midpoint.
                float d = c.bent[0] * part.ax + c.bent[1] * part.ay + c.bent[2] * part.az;
                tear.put(part.role, new float[]{part.ax, part.ay, part.az, d});
            }
        }
        for (Map.Entry<Integer, Slicer.Piece> e : baked.entrySet()) {
            float[] plane = tear.get(e.getKey());
            // Roles without a tear plane, which always includes role 0, stay in one piece.
            List<Slicer.Piece> pieces = plane == null ? List.of(e.getValue())
                    : Slicer.cut(e.getValue(), List.of(plane), cr, cg, cb);
            for (Slicer.Piece piece : pieces) {
                piece.centre();
                Body b = body(piece, at, c.mat, 1, c.life);
                float bx = piece.cx, by = piece.cy - c.height * 0.5f, bz = piece.cz;
                float l = Math.max(0.05f, (float) Math.sqrt(bx * bx + by * by + bz * bz));
                float k = 0.30f * (0.6f + RNG.nextFloat() * 0.8f);
                b.vx = bx / l * k;
                b.vy = Math.max(0f, by / l) * k * 0.6f + 0.08f;
                b.vz = bz / l * k;
                float spin = 0.25f / Math.max(0.3f, piece.radius);
                b.ax = (RNG.nextFloat() - 0.5f) * spin;
                b.ay = (RNG.nextFloat() - 0.5f) * spin;
                b.az = (RNG.nextFloat() - 0.5f) * spin;
                BODIES.add(b);
                if (!c.mat.wet()) chips(b);
            }
        }
        trim();
        spill(c);
        spill(c);
        if (c.mat.wet()) {
            double floor = floor(mc, c.x, c.y + 0.4, c.z);
            if (floor > -1e8) pool(new Vec3(c.x, floor, c.z),
                    Math.min(2.6f, 0.8f + c.width) * (float) Math.sqrt(c.mat.amount()), c.mat);
        }
        if (c.mat.sound() != null)
            mc.level.playLocalSound(c.x, c.y + c.height * 0.5, c.z, c.mat.sound(), SoundSource.NEUTRAL, 1f, c.mat.pitch() * 0.7f, false);
    }

    // -- wrung under the jaws -------------------------------------------------

    /** A live wring in progress: the wanted and the shown turn per limb role,
     *  in radians. */
    private static final class Live {
        final float[] want = new float[6];
        final float[] shown = new float[6];
        /**
         * until is counted in entity ticks.
         */
        int until;
        long at;                       // wall clock of the last frame
    }

    private static final Map<Integer, Live> LIVE = new HashMap<>();

    /** Turns a living entity's limbs by the given degrees per role, roles as
     *  {@link Wring}, for at least one tick. Afterwards they ease back. */
    public static void wring(LivingEntity e, float[] degrees, int ticks) {
        Live live = LIVE.computeIfAbsent(e.getId(), k -> new Live());
        for (int i = 0; i < 6 && i < degrees.length; i++) live.want[i] = (float) Math.toRadians(degrees[i]);
        // Counted in the entity's own ticks, and always at least one tick ahead.
        live.until = e.tickCount + Math.max(1, ticks);
    }

    /** Whether the entity is being wrung live. */
    public static boolean wringing(Entity e) { return LIVE.containsKey(e.getId()); }

    /** Draws one living body wrung, in place of the vanilla draw. Returns false
     *  when there is nothing to draw and the normal draw should go ahead. */
    private static boolean drawLive(RenderLivingEvent.Pre<?, ?> e, Live live) {
        // Ease the shown turns toward the wanted ones by wall-clock time, so
        // the speed does not depend on the frame rate.
        long now = Util.getMillis();
        // The first frame has no previous time, so it takes dt = 1, which moves the shown turns
        // about 99.75 % of the way at once. Later frames cap dt at 0.1 s, so a stall cannot
        // overshoot.
        float dt = live.at == 0 ? 1f : Math.min(0.1f, (now - live.at) / 1000f);
        live.at = now;
        // An exponential ease: the share is the same for the same elapsed time however it is split
        // into frames. Example: a 16 ms frame gives 1 - e^-0.096 ≈ 0.092.
        float share = 1f - (float) Math.exp(-6.0 * dt);
        boolean turned = false;
        for (int i = 0; i < 6; i++) {
            live.shown[i] += (live.want[i] - live.shown[i]) * share;
            turned |= Math.abs(live.shown[i]) > 0.01f;
        }
        // Every turn is within 0.01 rad, so the normal draw is used.
        if (!turned) return false;
        LivingEntity body = e.getEntity();
        float partial = e.getPartialTick();
        // This capture renders the entity again; the capturing flag makes onLiving return at once
        // for that render.
        Slicer.Piece whole = capture(body, partial, true);
        if (whole == null) return false;
        float yaw = Mth.rotLerp(partial, body.yBodyRotO, body.yBodyRot);
        List<Wring.Part> parts = Wring.parts(whole, Math.max(0.3f, body.getBbHeight()),
                Math.max(0.3f, body.getBbWidth()), yaw);
        PoseStack pose = e.getPoseStack();
        Matrix4f m = pose.last().pose();
        PoseStack.Pose n = pose.last();
        int light = e.getPackedLight();
        float[] bent = new float[36];
        for (Wring.Part part : parts) {
            float turn = live.shown[part.role];
            float tight = Wring.squeezeOf(turn);
            for (Map.Entry<Object, List<float[]>> layer : part.piece.layers.entrySet()) {
                // Live meshes are captured, not cut, so every layer key is a render type.
                RenderType type = (RenderType) layer.getKey();
                VertexConsumer vc = e.getMultiBufferSource().getBuffer(type);
                for (float[] t : layer.getValue()) {
                    System.arraycopy(t, 0, bent, 0, 36);
                    for (int i = 0; i < 3; i++) Wring.deform(t, i * 12, part, turn, tight, bent);
                    put(vc, m, n, bent, 0, light, -1);
                    put(vc, m, n, bent, 1, light, -1);
                    put(vc, m, n, bent, 2, light, -1);
                    if (type.mode() == VertexFormat.Mode.QUADS) put(vc, m, n, bent, 2, light, -1);
                }
            }
        }
        return true;
    }

    private static void pool(Vec3 at, float size, Insides in) {
        Pool p = new Pool();
        // Pools last 500 ticks, and at most 40 exist; the oldest go first.
        p.x = at.x; p.y = at.y; p.z = at.z; p.size = size; p.life = 500;
        p.mat = in;
        POOLS.add(p);
        while (POOLS.size() > 40) POOLS.remove(0);
    }

    /** A generic {@link MultiBufferSource}: every buffer the renderer asks for
     *  becomes a triangle collector for its render type, and nothing is drawn. */
    private static final class Capture implements MultiBufferSource {
        final Slicer.Piece piece = new Slicer.Piece();
        private final Map<RenderType, Consumer> open = new HashMap<>();

        void renderOf(EntityRenderer renderer, Entity e, float yaw, float partial) {
            // A fresh pose stack, so vertices come out relative to the entity's position at this
            // partial tick.
            renderer.render(e, yaw, partial, new PoseStack(), this, 15728880);
        }

        @Override public VertexConsumer getBuffer(RenderType type) {
            // One collector per render type, all filling the same piece.
            return open.computeIfAbsent(type, t -> new Consumer(piece, t));
        }

        void flush() { for (Consumer c : open.values()) c.flush(); }
    }

    /** Collects one render type's vertices, emitting triangles per completed
     *  quad or triangle; other modes and skipped types are not kept. */
    private static final class Consumer implements VertexConsumer {
        private final Slicer.Piece piece;
        private final RenderType type;
        private final boolean keep;
        private final int corners;
        /**
         * Layout per vertex: 0-2 position, 3-4 uv, 5-8 rgba in 0..1, 9-11 normal, the same layout
         * put reads.
         */
        private final float[][] face;       // the vertices of the current face, pos+uv+rgba+normal
        private float[] now = new float[12];
        private int count;
        private boolean pending;            // a vertex has begun, not yet ended

        Consumer(Slicer.Piece piece, RenderType type) {
            this.piece = piece;
            this.type = type;
            // Only quad and triangle surfaces are kept, and not glints, text,
            // shadows, lightning, eyes or energy swirls, told apart by the
            // name inside the render type's description.
            String whole = type.toString();
            int open = whole.indexOf('[');
            int colon = whole.indexOf(':');
            // The name is taken from between the first '[' and the first ':' after it in the
            // type's text. Without those, the whole text is matched.
            String name = open >= 0 && colon > open ? whole.substring(open + 1, colon) : whole;
            VertexFormat.Mode mode = type.mode();
            corners = mode == VertexFormat.Mode.QUADS ? 4
                    : mode == VertexFormat.Mode.TRIANGLES ? 3 : 0;
            keep = corners > 0
                    && !name.contains("glint") && !name.contains("text") && !name.contains("shadow")
                    && !name.contains("lightning") && !name.contains("eyes")
                    && !name.contains("energy_swirl");
            // At least one slot, so skipped modes still get a valid array.
            face = new float[Math.max(1, corners)][];
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            // A new vertex ends the previous one.
            if (pending) commit();
            pending = true;
            now[0] = x; now[1] = y; now[2] = z;
            return this;
        }

        /** Commits the last vertex, which no following vertex has ended. */
        void flush() {
            if (pending) commit();
            pending = false;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            now[5] = r / 255f; now[6] = g / 255f; now[7] = b / 255f; now[8] = a / 255f; return this;
        }
        @Override public VertexConsumer setUv(float u, float v) { now[3] = u; now[4] = v; return this; }
        /**
         * Overlay and light are not kept; every redraw supplies its own.
         */
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) {
            now[9] = x; now[10] = y; now[11] = z; return this;
        }

        private void commit() {
            if (!keep) return;
            face[count++] = now;
            // A fresh array each time, because face keeps references to committed vertices.
            now = new float[12];
            if (count < corners) return;
            count = 0;
            piece.add(type, tri(face[0], face[1], face[2]));
            // A quad a, b, c, d is split into a-b-c and a-c-d.
            if (corners == 4) piece.add(type, tri(face[0], face[2], face[3]));
        }

        private static float[] tri(float[] a, float[] b, float[] c) {
            float[] t = new float[36];
            System.arraycopy(a, 0, t, 0, 12);
            System.arraycopy(b, 0, t, 12, 12);
            System.arraycopy(c, 0, t, 24, 12);
            return t;
        }
    }

    // -- rendering -------------------------------------------------------------

    /** Runs first so hidden and wrung bodies replace the normal draw. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLiving(RenderLivingEvent.Pre<?, ?> e) {
        if (capturing) return;        // never hide the body we are catching
        int id = e.getEntity().getId();
        // A hidden entity is never drawn, not even wrung.
        if (HIDDEN.containsKey(id)) { e.setCanceled(true); return; }
        Live live = LIVE.get(id);
        if (live != null && drawLive(e, live)) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.getInstance();
        // Without a level every entity id is stale, so all state is dropped.
        if (mc.level == null) { BODIES.clear(); DROPS.clear(); POOLS.clear(); HIDDEN.clear(); CRUSHED.clear(); LIVE.clear(); return; }
        // While paused nothing advances, and rendering keeps interpolating the same state.
        if (mc.isPaused()) return;
        tickCrushed(mc);
        LIVE.entrySet().removeIf(l -> {
            Entity en = mc.level.getEntity(l.getKey());
            if (en == null || en.isRemoved()) return true;
            if (en.tickCount <= l.getValue().until) return false;
            // The wring is over: the limbs ease back, and the entry stays
            // until they have.
            Arrays.fill(l.getValue().want, 0f);
            for (float shown : l.getValue().shown) if (Math.abs(shown) > 0.01f) return false;
            return true;
        });
        HIDDEN.entrySet().removeIf(h -> {
            Entity en = mc.level.getEntity(h.getKey());
            // An entry ends when the entity is gone, or when it is alive, unhurt to zero and not
            // dying, and either its time has passed or the stored time lies more than 200 ticks
            // ahead of the clock. A dead or dying entity stays hidden while it exists.
            return en == null || (en instanceof LivingEntity l && l.isAlive() && l.getHealth() > 0
                    && l.deathTime == 0 && (mc.level.getGameTime() > h.getValue()
                    || h.getValue() - mc.level.getGameTime() > 200));
        });

        Iterator<Body> it = BODIES.iterator();
        while (it.hasNext()) {
            Body b = it.next();
            b.age++;
            if (b.age > b.life) { it.remove(); continue; }
            // The previous place and rotation are stored before moving, for interpolation at
            // render time.
            b.ox = b.x; b.oy = b.y; b.oz = b.z;
            b.rotO.set(b.rot);

            // Matter still running from a wound.
            if (b.age < b.hold + BLOOD_TICKS && !b.piece.wounds.isEmpty() && b.mat.wet()) bleed(b);

            // Resting pieces are skipped only after the bleed above, so they keep bleeding through
            // the wound window.
            if (b.rest) continue;

            // Held in place for the first ticks.
            if (b.age <= b.hold) {
                if (b.mat.rolls()) {                // rolling matter keeps gliding and spinning slowly
                    b.x += b.dx; b.y += b.dy; b.z += b.dz;
                    b.rot.rotateLocalX(b.ax * 0.15f).rotateLocalY(b.ay * 0.15f).rotateLocalZ(b.az * 0.15f);
                }
                continue;
            }
            if (b.tipAxis != null && b.tipLeft > 0f) {
                // The tip speeds up as it goes, like a fall. From a full quarter turn the first
                // step is 0.05 rad, the next 0.05 + 0.05 × 0.25 = 0.0625, and so on. The last step
                // is cut to whatever is left, so the total is exactly the quarter turn.
                float step = Math.min(b.tipLeft, 0.05f + (float) (Math.PI / 2 - b.tipLeft) * 0.25f);
                // premul applies the tip about the world axis, after the body's current rotation.
                b.rot.premul(new Quaternionf().fromAxisAngleRad(b.tipAxis, step));
                b.tipLeft -= step;
            }

            // Gravity is 0.045 per tick, and horizontal drag keeps 98.5 % per tick.
            b.vy -= 0.045f;
            b.vx *= 0.985f; b.vz *= 0.985f;
            double nx = b.x + b.vx, ny = b.y + b.vy, nz = b.z + b.vz;

            // Walls are tested one axis at a time at the old height. A blocked axis stays put and
            // bounces back at 30 %.
            if (solid(mc, nx, b.y, b.z)) { b.vx *= -0.3f; nx = b.x; }
            if (solid(mc, b.x, b.y, nz)) { b.vz *= -0.3f; nz = b.z; }
            // The floor is looked for from the piece's top, and its bottom, y - halfY, rests on
            // it.
            double floor = floor(mc, nx, ny + b.halfY, nz);
            boolean rolling = false;
            if (ny - b.halfY < floor) {
                ny = floor + b.halfY;
                float hit = Math.abs(b.vy);
                // Only a hard landing bounces, keeping 28 % of the speed. Example: falling at 0.3,
                // it rises again at 0.084.
                b.vy = hit > 0.12f ? hit * 0.28f : 0f;
                // Rolling matter keeps most of its speed, wet matter less,
                // dry matter least.
                float keep = b.mat.rolls() ? 0.90f : (b.mat.wet() ? 0.62f : 0.30f);
                b.vx *= keep; b.vz *= keep;
                b.ax *= 0.55f; b.ay *= 0.55f; b.az *= 0.55f;
                if (b.mat.rolls()) { b.az = 0; b.ay = 0; b.ax = 0; rolling = true; }
                // Comes to rest when the landing was soft and the horizontal speed is under about
                // 0.028 per tick.
                if (hit < 0.12f && b.vx * b.vx + b.vz * b.vz < 0.0008f) b.rest = true;
            }
            b.x = nx; b.y = ny; b.z = nz;
            // A rolling piece turns about the horizontal axis across its
            // travel, by the distance over its radius.
            if (rolling) {
                float speed = (float) Math.sqrt(b.vx * b.vx + b.vz * b.vz);
                // The axis (vz, 0, -vx) / speed is level and at right angles to the travel. The
                // angle is the distance moved over the radius, with the radius floored at 0.06.
                // Example: speed 0.1 and radius 0.25 turn 0.4 rad per tick.
                if (speed > 1e-4f) b.rot.premul(new Quaternionf().fromAxisAngleRad(
                        b.vz / speed, 0, -b.vx / speed,
                        speed / Math.max(0.06f, b.piece.radius)));
            } else {
                b.rot.rotateLocalX(b.ax).rotateLocalY(b.ay).rotateLocalZ(b.az);
            }
        }

        Iterator<Drop> it1 = DROPS.iterator();
        while (it1.hasNext()) {
            Drop d = it1.next();
            if (--d.life <= 0) { it1.remove(); continue; }
            d.vy -= 0.04f;
            d.x += d.vx; d.y += d.vy; d.z += d.vz;
            // A drop ends as soon as it is inside a solid shape.
            if (solid(mc, d.x, d.y, d.z)) it1.remove();
        }
        Iterator<Pool> it2 = POOLS.iterator();
        while (it2.hasNext()) {
            Pool p = it2.next();
            // A pool reaches full spread after about 34 ticks.
            p.grown = Math.min(1f, p.grown + 0.03f);
            if (--p.life <= 0) it2.remove();
        }
    }

    /** Drops running out of the wounds of a piece. */
    private static void bleed(Body b) {
        // Drops are capped near 900 in all.
        if (DROPS.size() > 900) return;
        for (float[] w : b.piece.wounds) {
            // More matter inside, more drops.
            if (RNG.nextFloat() > 0.45f * Math.min(2f, b.mat.amount())) continue;
            // Wounds are stored as a point and an outward direction in the piece's own frame, so
            // both turn with the body.
            Vector3f at = new Quaternionf(b.rot).transform(new Vector3f(w[0], w[1], w[2]));
            Vector3f out = new Quaternionf(b.rot).transform(new Vector3f(w[3], w[4], w[5]));
            Drop d = new Drop();
            d.x = (float) b.x + at.x; d.y = (float) b.y + at.y; d.z = (float) b.z + at.z;
            float k = 0.05f + RNG.nextFloat() * 0.12f;
            d.vx = out.x * k + (RNG.nextFloat() - 0.5f) * 0.05f;
            d.vy = out.y * k + 0.03f;
            d.vz = out.z * k + (RNG.nextFloat() - 0.5f) * 0.05f;
            d.life = 14 + RNG.nextInt(14);
            d.size = 0.035f;
            d.mat = b.mat;
            DROPS.add(d);
        }
    }

    /** Dry matter does not bleed: each wound throws a burst of small chips
     *  instead. */
    private static void chips(Body b) {
        for (float[] w : b.piece.wounds) {
            for (int i = 0; i < 6 && DROPS.size() < 900; i++) {
                Drop d = new Drop();
                // Chips are thrown when the body is made, while its rotation is still the
                // identity, so the wound offsets need no rotating.
                d.x = (float) b.x + w[0]; d.y = (float) b.y + w[1]; d.z = (float) b.z + w[2];
                float k = 0.04f + RNG.nextFloat() * 0.10f;
                d.vx = w[3] * k + (RNG.nextFloat() - 0.5f) * 0.12f;
                d.vy = w[4] * k + 0.05f + RNG.nextFloat() * 0.08f;
                d.vz = w[5] * k + (RNG.nextFloat() - 0.5f) * 0.12f;
                d.life = 10 + RNG.nextInt(16);
                d.size = 0.02f + RNG.nextFloat() * 0.035f;
                d.mat = b.mat;
                DROPS.add(d);
            }
        }
    }

    private static boolean solid(Minecraft mc, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        VoxelShape s = mc.level.getBlockState(pos).getCollisionShape(mc.level, pos);
        // Solid only below the top of the block's collision shape. Example: in a bottom half slab,
        // a point 0.7 up the block is not solid.
        return !s.isEmpty() && y - pos.getY() < s.max(Direction.Axis.Y);
    }

    /**
     * Scans the block holding y and the four below it, and returns the first shape top at or below
     * y + 0.01. It returns -1e9 when none is found; callers test for that with -1e8.
     */
    private static double floor(Minecraft mc, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        for (int i = 0; i < 5; i++) {
            BlockPos at = pos.below(i);
            VoxelShape s = mc.level.getBlockState(at).getCollisionShape(mc.level, at);
            if (!s.isEmpty() && at.getY() + s.max(Direction.Axis.Y) <= y + 0.01)
                return at.getY() + s.max(Direction.Axis.Y);
        }
        return -1e9;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        // Drawn once per frame, after the entities.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (BODIES.isEmpty() && DROPS.isEmpty() && POOLS.isEmpty() && CRUSHED.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = e.getCamera().getPosition();
        PoseStack pose = e.getPoseStack();
        float partial = e.getPartialTick();
        double time = mc.level.getGameTime() + partial;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType wound = RenderType.entityCutoutNoCull(FLESH);

        for (Body b : BODIES) {
            // Interpolates between the last two ticks.
            double x = b.ox + (b.x - b.ox) * partial, y = b.oy + (b.y - b.oy) * partial, z = b.oz + (b.z - b.oz) * partial;
            if (x < cam.x - 96 || x > cam.x + 96 || z < cam.z - 96 || z > cam.z + 96) continue;
            int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(x, y + 0.2, z));
            pose.pushPose();
            pose.translate(x - cam.x, y - cam.y, z - cam.z);
            pose.mulPose(new Quaternionf(b.rotO).slerp(b.rot, partial));
            // Shrinks away over the last second instead of vanishing.
            float shrink = Math.min(1f, (b.life - b.age) / 20f);
            // Example: 10 ticks of life left draws at half size. A body is removed once age passes
            // life, so the scale is never negative here.
            pose.scale(shrink, shrink, shrink);
            Matrix4f m = pose.last().pose();
            PoseStack.Pose n = pose.last();
            for (Map.Entry<Object, List<float[]>> layer : b.piece.layers.entrySet()) {
                boolean cap = layer.getKey() == Slicer.CAP;
                RenderType type = cap ? wound : (RenderType) layer.getKey();
                VertexConsumer vc = buffers.getBuffer(type);
                // Cut faces of glowing matter are fully lit; pulsing matter
                // tints them over time.
                int l = cap && b.mat.glow() ? 15728880 : light;
                // -1 keeps the captured colours; put replaces them only for a non-negative tint.
                int tint = cap && b.mat.pulse() >= 0 ? b.mat.capAt(time) : -1;
                for (float[] t : layer.getValue()) {
                    put(vc, m, n, t, 0, l, tint);
                    put(vc, m, n, t, 1, l, tint);
                    put(vc, m, n, t, 2, l, tint);
                    if (type.mode() == VertexFormat.Mode.QUADS) put(vc, m, n, t, 2, l, tint); // triangle as a degenerate quad
                }
            }
            pose.popPose();
        }

        renderCrushed(mc, pose, cam, partial, buffers, wound, time);

        // Pools on the ground and drops in the air, in world coordinates
        // offset by the camera.
        VertexConsumer vc = buffers.getBuffer(wound);
        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f m = pose.last().pose();
        PoseStack.Pose n = pose.last();

        for (Pool p : POOLS) {
            int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(p.x, p.y + 0.2, p.z));
            // Wavy outline rather than a circle.
            float s = p.size * (0.4f + 0.6f * p.grown);
            double fy = floor(mc, p.x, p.y + 0.6, p.z);
            if (fy < -1e8) continue;                // no ground close enough to stain
            // Raises the pool 0.012 plus 0 to 0.007 above the ground, chosen by its hash code, so
            // overlapping pools seldom lie in one plane.
            float y = (float) fy + 0.012f + (p.hashCode() & 7) * 0.001f;
            // Fades out over the last 40 of its 500 ticks.
            float a = Math.min(1f, p.life / 40f);
            int c = darker(p.mat.spillAt(time), 0.75f);
            if (p.mat.glow()) light = 15728880;     // glowing matter stays lit on the ground
            // Ten wedges of 36°. The radius wobbles between 0.5 and 1 times s with three lobes
            // around, phased by the pool's size. The size itself grows from 40 % to 100 % as grown
            // goes from 0 to 1. Each wedge is centre, outer, outer, with the last corner repeated
            // to fill a quad.
            for (int i = 0; i < 10; i++) {
                double a0 = i * Math.PI / 5, a1 = (i + 1) * Math.PI / 5;
                float r0 = s * (0.75f + 0.25f * (float) Math.sin(a0 * 3 + p.size * 9));
                float r1 = s * (0.75f + 0.25f * (float) Math.sin(a1 * 3 + p.size * 9));
                float x0 = (float) p.x + (float) Math.cos(a0) * r0, z0 = (float) p.z + (float) Math.sin(a0) * r0;
                float x1 = (float) p.x + (float) Math.cos(a1) * r1, z1 = (float) p.z + (float) Math.sin(a1) * r1;
                flat(vc, m, n, (float) p.x, y, (float) p.z, c, a, light);
                flat(vc, m, n, x1, y, z1, c, a, light);
                flat(vc, m, n, x0, y, z0, c, a, light);
                flat(vc, m, n, x0, y, z0, c, a, light);
            }
        }
        for (Drop d : DROPS) {
            // Drops keep no previous place, so they are pushed ahead by their velocity times the
            // partial.
            float x = d.x + d.vx * partial, y = d.y + d.vy * partial, z = d.z + d.vz * partial;
            float sz = d.size;
            int light = d.mat.glow() ? 15728880 : LevelRenderer.getLightColor(mc.level, BlockPos.containing(x, y, z));
            int c = d.mat.spillAt(time);
            // two crossed quads
            drop(vc, m, n, x - sz, y - sz, z, c, light);
            drop(vc, m, n, x + sz, y - sz, z, c, light);
            drop(vc, m, n, x + sz, y + sz, z, c, light);
            drop(vc, m, n, x - sz, y + sz, z, c, light);
            drop(vc, m, n, x, y - sz, z - sz, c, light);
            drop(vc, m, n, x, y - sz, z + sz, c, light);
            drop(vc, m, n, x, y + sz, z + sz, c, light);
            drop(vc, m, n, x, y + sz, z - sz, c, light);
        }
        pose.popPose();
        // Flushes every buffer filled above, including the wound type shared by pools and drops.
        buffers.endBatch();
    }

    private static void put(VertexConsumer vc, Matrix4f m, PoseStack.Pose n, float[] t, int i, int light, int tint) {
        int o = i * 12;
        // A non-negative tint replaces the vertex colour; alpha is kept.
        float r = tint < 0 ? t[o + 5] : ((tint >> 16) & 0xFF) / 255f;
        float g = tint < 0 ? t[o + 6] : ((tint >> 8) & 0xFF) / 255f;
        float bl = tint < 0 ? t[o + 7] : (tint & 0xFF) / 255f;
        FastTris.put(vc, m, n, t[o], t[o + 1], t[o + 2], r, g, bl, t[o + 8],
                t[o + 3], t[o + 4], OverlayTexture.NO_OVERLAY, light, t[o + 9], t[o + 10], t[o + 11]);
    }

    private static int darker(int c, float k) {
        // Scales each colour channel by k and drops the top byte. Example: 0xC81E1E at 0.75 gives
        // 0x961616.
        return ((int) (((c >> 16) & 0xFF) * k)) << 16 | ((int) (((c >> 8) & 0xFF) * k)) << 8 | (int) ((c & 0xFF) * k);
    }

    private static void flat(VertexConsumer vc, Matrix4f m, PoseStack.Pose n, float x, float y, float z, int c, float a, int light) {
        // The uv follows world x and z, so the flesh texture tiles across the ground. The normal
        // points up.
        FastTris.put(vc, m, n, x, y, z, (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, (int) (a * 255),
                x * 0.3f, z * 0.3f, OverlayTexture.NO_OVERLAY, light, 0, 1, 0);
    }

    private static void drop(VertexConsumer vc, Matrix4f m, PoseStack.Pose n, float x, float y, float z, int c, int light) {
        // Every drop corner samples the texture's centre.
        FastTris.put(vc, m, n, x, y, z, (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, 255, 0.5f, 0.5f,
                OverlayTexture.NO_OVERLAY, light, 0, 1, 0);
    }
}
