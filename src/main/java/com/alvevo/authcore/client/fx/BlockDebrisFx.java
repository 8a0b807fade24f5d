/*
 * Client-side debris effect: block states listed in a debris message become small spinning block
 * models that are simulated each client tick and drawn after particles. add() unpacks the message
 * into cubes and launch() gives each one its starting motion for its mode. onTick() advances every
 * cube through step() and drops it once its age reaches its life. onRender() draws each cube
 * between its previous and current tick position. All cubes share one static list, ordered oldest
 * first.
 */
package com.alvevo.authcore.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alvevo.authcore.world.FxNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;

@EventBusSubscriber(value = Dist.CLIENT, modid = "reauthcore")
public final class BlockDebrisFx {

    /**
     * Cap on live cubes when a non-massive message arrives. The check counts every cube in the
     * list, including cubes left from earlier messages.
     */
    public static int maxCubes = 240;
    public static int maxCubesMassive = 1500;

    private static final double GRAVITY = 0.045;
    private static final double DRAG = 0.985;

    /**
     * px, py and pz hold the position from the start of the last tick, for interpolation. cx, cy
     * and cz are the message's target point. rise is a per-tick climb in mode 1 and a lift factor
     * in mode 3. delay is the number of ticks before the cube moves or shows, and light of -1
     * means no sample has been taken yet.
     */
    private static final class Cube {
        BlockState state;
        double x, y, z, px, py, pz, vx, vy, vz, cx, cy, cz, startY;
        float rx, ry, spinX, spinY, scale;
        int age, delay, life, hover, mode, light;
        double angle, radius, rise;
        boolean landed;
        float plateTilt;
    }

    private static final List<Cube> CUBES = new ArrayList<>();
    private static final RandomSource RND = RandomSource.create();
    private BlockDebrisFx() {}

    public static int count() { return CUBES.size(); }
    public static void clear() { CUBES.clear(); }

    /**
     * Quads are runs of four ints: state id, then block x, y and z. A tail shorter than four is
     * skipped; with 9 ints, only i = 0 and i = 4 are read. Air states make no cube.
     */
    public static void add(FxNetwork.Debris d) {
        int limit = d.massive() ? maxCubesMassive : maxCubes;
        int[] q = d.quads();
        for (int i = 0; i + 3 < q.length; i += 4) {
            BlockState s = Block.stateById(q[i]);
            if (s.isAir()) continue;
            Cube c = new Cube();
            c.state = s; c.mode = d.mode();
            // Adding 0.5 centers the cube in its block.
            c.x = c.px = q[i + 1] + 0.5; c.y = c.py = c.startY = q[i + 2] + 0.5; c.z = c.pz = q[i + 3] + 0.5;
            c.cx = d.tx(); c.cy = d.ty(); c.cz = d.tz();
            // A scale of zero or less falls back to 0.9, and life is at least 10 ticks.
            c.scale = d.scale() <= 0 ? 0.9f : d.scale();
            c.life = Math.max(10, d.life()); c.hover = d.hover();
            // A random 0 to 9 tick delay staggers the start of a burst.
            c.delay = RND.nextInt(10); c.light = -1;
            c.rx = RND.nextFloat() * 360f; c.ry = RND.nextFloat() * 360f;
            c.spinX = (RND.nextFloat() - 0.5f) * 16f; c.spinY = (RND.nextFloat() - 0.5f) * 16f;
            launch(c, d);
            // Each new cube evicts at most one old cube. A list already longer than this message's
            // limit, for example after a massive burst, keeps its size rather than shrinking.
            if (CUBES.size() >= limit) CUBES.remove(0);
            CUBES.add(c);
        }
    }

    /**
     * Sets the starting motion by mode, using the horizontal offset from the target. Mode 0 bursts
     * outward; at sp 0.6, a cube 3 blocks east gets vx between 0.36 and 0.84 plus up to half of
     * spread either way.
     */
    private static void launch(Cube c, FxNetwork.Debris d) {
        // A speed of zero or less falls back to 0.6.
        double sp = d.speed() <= 0 ? 0.6 : d.speed();
        double spread = d.spread();
        // len is clamped so that a cube on the target column gets a zero direction instead of NaN.
        double dx = c.x - c.cx, dz = c.z - c.cz, len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        switch (c.mode) {
            case 0 -> {
                c.vx = (dx / len) * sp * (0.6 + RND.nextDouble() * 0.8) + (RND.nextDouble() - 0.5) * spread;
                c.vz = (dz / len) * sp * (0.6 + RND.nextDouble() * 0.8) + (RND.nextDouble() - 0.5) * spread;
                c.vy = 0.25 + RND.nextDouble() * 0.45 * sp + RND.nextDouble() * 0.3;
            }
            case 1 -> {
                // Mode 1 keeps only polar coordinates around the target, and step() places the
                // cube on that circle.
                c.angle = Math.atan2(dz, dx); c.radius = len;
                c.rise = 0.02 + RND.nextDouble() * 0.05;
            }
            case 2 -> {
                c.vx = (RND.nextDouble() - 0.5) * 0.12 * (1 + spread);
                c.vz = (RND.nextDouble() - 0.5) * 0.12 * (1 + spread);
                c.vy = 0.2 + RND.nextDouble() * 0.35;
            }
            case 3 -> {
                c.rise = 1.0 + RND.nextDouble() * 2.5;
                c.vx = (RND.nextDouble() - 0.5) * 0.03;
                c.vz = (RND.nextDouble() - 0.5) * 0.03;
            }
            case 4 -> {
                c.vy = 0.22 + RND.nextDouble() * 0.1;
                c.plateTilt = (RND.nextFloat() - 0.5f) * 40f;
                // The plate turns only about X, at a slower rate than other modes.
                c.spinX = (RND.nextFloat() - 0.5f) * 6f;
                c.spinY = 0;
            }
            case 5 -> c.vy = -0.02;
            // Modes 6 and above head straight for the target at 0.4 times sp.
            default -> {
                double tx = c.cx - c.x, ty = c.cy - c.y, tz = c.cz - c.z;
                double l = Math.max(0.001, Math.sqrt(tx * tx + ty * ty + tz * tz));
                c.vx = (tx / l) * sp * 0.4; c.vy = (ty / l) * sp * 0.4; c.vz = (tz / l) * sp * 0.4;
            }
        }
    }

    private static void step(Cube c) {
        // The previous position is saved before the delay check, so a delayed cube interpolates
        // without moving.
        c.px = c.x; c.py = c.y; c.pz = c.z;
        // A delayed tick does not count toward age, so a cube lasts delay plus life ticks.
        if (c.delay > 0) { c.delay--; return; }
        c.age++;
        switch (c.mode) {
            case 1 -> {
                // The orbit speeds up with age while the radius shrinks by 0.6% per tick. After
                // 100 ticks the radius is about 0.548 of its start.
                c.angle += 0.12 + c.age * 0.003;
                c.radius *= 0.994;
                c.x = c.cx + Math.cos(c.angle) * c.radius;
                c.z = c.cz + Math.sin(c.angle) * c.radius;
                c.y += c.rise;
            }
            case 3 -> {
                if (c.age < c.hover) {
                    // The lift fades linearly to 20% by the end of the hover. For rise 2, hover 40
                    // and age 20: 2 × 0.06 × (1 − 0.5 × 0.8) = 0.072 per tick. A hover of 1 or
                    // less starts falling at once.
                    c.vy = Math.max(0, c.rise * 0.06 * (1.0 - Math.min(1.0, c.age / (double) Math.max(1, c.hover)) * 0.8));
                    c.vx *= 0.98; c.vz *= 0.98;
                    c.y += c.vy + Math.sin(c.age * 0.1 + c.x) * 0.004;
                    c.x += c.vx; c.z += c.vz;
                } else {
                    c.vy -= GRAVITY; c.x += c.vx; c.y += c.vy; c.z += c.vz;
                }
            }
            case 4 -> {
                if (!c.landed) {
                    // Plates use a lighter gravity than GRAVITY.
                    c.vy -= 0.0315;
                    c.y += c.vy;
                    c.rx += c.spinX;
                    // Lands on falling back below its starting height; the tilt is then fixed and the cube
                    // stops moving and spinning.
                    if (c.vy < 0 && c.y < c.startY && c.age > 8) { c.landed = true; c.rx = c.plateTilt; }
                }
            }
            case 5 -> {
                // The fall speeds up by 0.01 per tick and is capped at 0.14 per tick.
                c.vy = Math.max(-0.14, c.vy - 0.01);
                c.y += c.vy;
            }
            case 6 -> {
                double tx = c.cx - c.x, ty = c.cy - c.y, tz = c.cz - c.z;
                double l = Math.max(0.001, Math.sqrt(tx * tx + ty * ty + tz * tz));
                // A constant 0.03 pull toward the target plus 1% damping per tick makes the cube
                // settle around the target.
                c.vx += (tx / l) * 0.03; c.vy += (ty / l) * 0.03; c.vz += (tz / l) * 0.03;
                c.vx *= 0.99; c.vy *= 0.99; c.vz *= 0.99;
                c.x += c.vx; c.y += c.vy; c.z += c.vz;
            }
            default -> {
                // Modes 0 and 2, and any mode without its own case, are ballistic. Only horizontal
                // motion gets drag.
                c.vy -= GRAVITY; c.vx *= DRAG; c.vz *= DRAG;
                c.x += c.vx; c.y += c.vy; c.z += c.vz;
            }
        }
        // Mode 4 turns only in its own case, so that its rx stays fixed after landing.
        if (c.mode != 4) { c.rx += c.spinX; c.ry += c.spinY; }
        // Light is sampled every fourth tick of age. Until the first sample it stays -1, which the
        // renderer draws full-bright.
        if ((c.age & 3) == 0) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) c.light = LevelRenderer
                .getLightColor(level, BlockPos.containing(c.x, c.y, c.z));
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so cubes advance once per tick.
        if (event.phase != TickEvent.Phase.END || CUBES.isEmpty()) return;
        // With no level loaded, such as after leaving a world, every cube is dropped.
        if (Minecraft.getInstance().level == null) { CUBES.clear(); return; }
        // Walking backward keeps remove(i) from skipping the next cube.
        for (int i = CUBES.size() - 1; i >= 0; i--) {
            Cube c = CUBES.get(i);
            step(c);
            if (c.age >= c.life) CUBES.remove(i);
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CUBES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        PoseStack ps = event.getPoseStack();
        Vec3 cam = event.getCamera().getPosition();
        float pt = event.getPartialTick();
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        Quaternionf q = new Quaternionf();

        // Delayed cubes are hidden.
        for (Cube c : CUBES) {
            if (c.delay > 0) continue;
            double x = Mth.lerp(pt, c.px, c.x), y = Mth.lerp(pt, c.py, c.y), z = Mth.lerp(pt, c.pz, c.z);
            // The cube keeps full size until 80% of its life, then shrinks linearly to zero. With
            // life 50, age 45 gives 1 − (45 − 40) / 10 = 0.5.
            float fade = 1f - Mth.clamp((c.age - c.life * 0.8f) / (c.life * 0.2f), 0, 1);
            // Mode 5 also shrinks to half size over its life.
            float s = c.scale * fade * (c.mode == 5 ? (1f - 0.5f * ((float) c.age / c.life)) : 1f);
            if (s <= 0.02f) continue;
            ps.pushPose();
            ps.translate(x - cam.x, y - cam.y, z - cam.z);
            // The spin is carried on by the partial tick for smooth turning, except for a landed
            // plate.
            q.identity()
                .rotateY((float) Math.toRadians(c.ry + c.spinY * pt))
                .rotateX((float) Math.toRadians(c.rx + (c.mode == 4 && c.landed ? 0 : c.spinX * pt)));
            ps.mulPose(q);
            ps.scale(s, s, s);
            // Shifting by -0.5 centers the unit block model on the pivot, so rotation and scaling
            // happen about the cube center.
            ps.translate(-0.5, -0.5, -0.5);
            mc.getBlockRenderer().renderSingleBlock(c.state, ps, buf,
                c.light < 0 ? 0x00F000F0 : c.light, OverlayTexture.NO_OVERLAY);
            ps.popPose();
        }
        // One flush after the loop draws every cube's buffered geometry together.
        buf.endBatch();
    }
}
