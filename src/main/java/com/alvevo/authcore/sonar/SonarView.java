package com.alvevo.authcore.sonar;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of sonar: the rooms and bodies heard, drawn as fading dots while the player
 * is blind or hearing through borrowed ears.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "reauthcore")
public final class SonarView {

    /** Ticks an echo stays, fading as it goes. */
    private static final int HOLDS = 140;

    /** Most echoes held at once. */
    private static final int MOST = 80;

    /** Dots scattered on each open face. */
    private static final int PER_FACE = 3;

    /** Half the size of a dot. */
    private static final float DOT = 0.05f;

    /** Dots farther than this from the camera are not drawn. */
    private static final double FAR = 64.0;

    /** Points (x, y, z, brightness), their colours or null for the stain, and the tick they fade out. */
    private record Echo(float[] points, int[] colours, long until) {}

    /** Told where each ping landed. */
    public interface PingListener {
        void at(float x, float y, float z);
    }

    /**
     * Oldest at the front: new echoes go on the back and trimming takes from the front.
     */
    private static final Deque<Echo> ECHOES = new ArrayDeque<>();
    private static final int STAIN = 0x5CEBFF;

    private SonarView() {}

    // ---- 耳朵 — whose ears these are -----------------------------------------------------

    /** The entity whose ears are lent to the player, or -1 for none. */
    private static int earsOf = -1;

    /** The game tick at which the lent ears are given back. */
    private static long earsUntil;

    /** Lends the player the ears of an entity for some ticks. */
    public static void lend(int entity, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        earsOf = entity;
        // An absolute game tick. With no level loaded it counts from 0.
        earsUntil = (mc.level == null ? 0 : mc.level.getGameTime()) + ticks;
    }

    /** Conditions under which the player is blind and sees echoes. */
    private static final List<BooleanSupplier> BLIND = new ArrayList<>();
    private static final List<PingListener> PINGS = new ArrayList<>();
    public static void blindWhen(BooleanSupplier blind) { BLIND.add(blind); }

    /** Registers a listener told where each ping landed. */
    public static void onPing(PingListener listener) { PINGS.add(listener); }

    /** Gives the ears back and drops the echoes. */
    public static void unlend() { earsOf = -1; ECHOES.clear(); }

    /** Whether echoes are drawn: blind by any condition, or seeing through the lent ears' entity. */
    public static boolean blind() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return false;
        for (BooleanSupplier blind : BLIND) if (blind.getAsBoolean()) return true;
        // Lent ears show echoes only while the camera is on that very entity; lending alone is not
        // enough. The expiry tick is inclusive.
        return earsOf >= 0
                && mc.getCameraEntity() != null
                && mc.getCameraEntity().getId() == earsOf
                && mc.level.getGameTime() <= earsUntil;
    }

    /** A ping from the server: the room around the spot, the body that made the sound, or both. */
    public static void heard(float x, float y, float z, boolean room, int body) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long until = mc.level.getGameTime() + HOLDS;
        // Listeners are told before any echo is built, even when neither a room nor a body
        // results.
        for (PingListener ping : PINGS) ping.at(x, y, z);

        // Room and body become separate echoes with the same expiry.
        if (room) ECHOES.addLast(new Echo(scatter(mc.level, new Vec3(x, y, z)), null, until));

        // The body that made the sound, painted from its own skin.
        Entity source = body < 0 ? null : mc.level.getEntity(body);
        // A body that is the camera entity itself is not drawn.
        if (source != null && source != mc.getCameraEntity()) {
            SonarSilhouette.Cloud cloud = SonarSilhouette.of(source);
            if (cloud != null) ECHOES.addLast(new Echo(cloud.points(), cloud.colours(), until));
        }

        while (ECHOES.size() > MOST) ECHOES.removeFirst();
    }

    /**
     * Unlike unlend(), this keeps any lent ears.
     */
    public static void forget() { ECHOES.clear(); }

    // ---- 撒点 — scattering ----------------------------------------------------------------

    /** Dots on the open faces of solid blocks within five of the heard position, dimmer the
     *  farther they are from it. */
    private static float[] scatter(ClientLevel level, Vec3 heard) {
        // Seeded from the position, so repeated pings at the same spot give the same dots.
        RandomSource random = RandomSource.create(heard.hashCode());
        List<Float> made = new ArrayList<>();
        BlockPos middle = BlockPos.containing(heard);
        int reach = 5;

        for (BlockPos at : BlockPos.betweenClosed(
                middle.offset(-reach, -reach, -reach), middle.offset(reach, reach, reach))) {
            if (level.getBlockState(at).isAir()) continue;
            // Measured from the block's centre. Brightness below is 1 - away / 5, so a centre 2
            // away gives 0.6, and one at exactly 5 gives 0, which the draw skips.
            double away = Math.sqrt(at.distToCenterSqr(heard));
            if (away > reach) continue;

            for (Direction face : Direction.values()) {
                if (!level.getBlockState(at.relative(face)).isAir()) continue;

                // Three dots for each face against air, so blocks with more open faces get more
                // dots.
                for (int dot = 0; dot < PER_FACE; dot++) {
                    Vec3 spot = onFace(at, face, random.nextDouble(), random.nextDouble());
                    made.add((float) spot.x);
                    made.add((float) spot.y);
                    made.add((float) spot.z);
                    made.add((float) (1.0 - away / reach));
                }
            }
        }

        float[] flat = new float[made.size()];
        for (int index = 0; index < flat.length; index++) flat[index] = made.get(index);
        return flat;
    }

    private static Vec3 onFace(BlockPos at, Direction face, double u, double v) {
        // Dots sit just outside the face, clear of the block's own surface.
        double edge = 0.002;
        return switch (face.getAxis()) {
            case X -> new Vec3(at.getX() + (face.getStepX() > 0 ? 1 + edge : -edge), at.getY() + u, at.getZ() + v);
            case Y -> new Vec3(at.getX() + u, at.getY() + (face.getStepY() > 0 ? 1 + edge : -edge), at.getZ() + v);
            case Z -> new Vec3(at.getX() + u, at.getY() + v, at.getZ() + (face.getStepZ() > 0 ? 1 + edge : -edge));
        };
    }

    // ---- 渲染 — drawing -------------------------------------------------------------------

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for every stage; drawing happens only once, after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (!blind()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        // Expired echoes are pruned only here. While not blind they stay until the next draw or
        // until MOST pushes them out.
        ECHOES.removeIf(echo -> now >= echo.until());
        if (ECHOES.isEmpty()) return;

        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();

        // Billboarded dots, built directly in world space around the camera.
        Quaternionf turn = camera.rotation();
        // Half-size vectors in the camera's plane, so each dot is 0.1 wide and always faces the
        // viewer.
        Vector3f right = new Vector3f(1, 0, 0).rotate(turn).mul(DOT);
        Vector3f up = new Vector3f(0, 1, 0).rotate(turn).mul(DOT);

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer dots = buffers.getBuffer(RenderType.debugQuads());

        pose.pushPose();
        // Points are in world coordinates; subtracting the camera position puts them in the
        // camera-relative space this pose stack draws in.
        pose.translate(-eye.x, -eye.y, -eye.z);
        Matrix4f matrix = pose.last().pose();

        for (Echo echo : ECHOES) {
            // Each echo fades with the time it has left.
            float left = (echo.until() - now) / (float) HOLDS;
            float[] points = echo.points();
            int[] colours = echo.colours();
            // at + 3 keeps a trailing partial group from being read.
            for (int at = 0; at + 3 < points.length; at += 4) {
                double dx = points[at] - eye.x, dy = points[at + 1] - eye.y, dz = points[at + 2] - eye.z;
                // Squared, so 64 blocks is compared as 4096.
                if (dx * dx + dy * dy + dz * dz > FAR * FAR) continue;

                float bright = left * points[at + 3];
                if (bright <= 0.02f) continue;
                // One colour per point, so a point's colour index is its float offset divided by
                // four.
                int colour = colours == null ? STAIN : colours[at / 4];
                quad(dots, matrix, points[at], points[at + 1], points[at + 2], right, up, bright, colour);
            }
        }

        pose.popPose();
        // Flushes the dots after the pose is popped; the matrix was already baked into each
        // vertex.
        buffers.endBatch(RenderType.debugQuads());
    }

    /** One camera-facing square, its colour dimmed by bright. */
    private static void quad(VertexConsumer dots, Matrix4f matrix, float x, float y, float z,
                             Vector3f right, Vector3f up, float bright, int colour) {
        // Fading dims the colour while alpha stays 255. For example, 0x5CEBFF at 0.5 gives (46,
        // 117, 127).
        int red = (int) (((colour >> 16) & 0xFF) * bright);
        int green = (int) (((colour >> 8) & 0xFF) * bright);
        int blue = (int) ((colour & 0xFF) * bright);
        // Corners go round the square: bottom-left, bottom-right, top-right, top-left.
        dots.addVertex(matrix, x - right.x - up.x, y - right.y - up.y, z - right.z - up.z).setColor(red, green, blue, 255);
        dots.addVertex(matrix, x + right.x - up.x, y + right.y - up.y, z + right.z - up.z).setColor(red, green, blue, 255);
        dots.addVertex(matrix, x + right.x + up.x, y + right.y + up.y, z + right.z + up.z).setColor(red, green, blue, 255);
        dots.addVertex(matrix, x - right.x + up.x, y - right.y + up.y, z - right.z + up.z).setColor(red, green, blue, 255);
    }
}
