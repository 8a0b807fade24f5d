/*
 * Keeps one spell view per knight entity id, each wrapping an RkCrystals simulation that advance()
 * steps 30 times per second of real time. tick() and render() both call advance() on the same
 * per-view clock, so the simulation keeps pace with either caller without stepping twice for one
 * interval. tick() drops views whose level, entity or simulation is gone and stops the knight's
 * act. render() draws the cone fan and star beams as lightning quads, then draws each crystal as
 * an extruded SpriteMesh aligned to the spell's frame.
 */
package com.alvevo.authcore.devspec.knight.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alvevo.authcore.devspec.knight.RkCrystals;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Knight spell visuals drawn in the world: the pointing cone as a transparent
 * fan and the star/shard bullet swarm.
 */
final class RkWorldView {
    private static final class View {
        final int knight; final RkCrystals move; double frameAcc; long lastNanos = System.nanoTime();
        View(int knight, RkCrystals move) { this.knight = knight; this.move = move; }
    }
    private static final Map<Integer, View> VIEWS = new HashMap<>();
    static float HEAR = 48f, CONE_LEN = 14f;
    static int STAR_DEPTH = 6, SHARD_DEPTH = 2;

    private RkWorldView() { }

    static void start(int[] i, float[] f) {
        if (i.length < 4 || f.length < 6) return;
        // The low word is masked to 32 unsigned bits so a negative i[3] cannot fill the high word;
        // e.g. i[2]=1, i[3]=-1 gives 0x1FFFFFFFF.
        long seed = ((long) i[2] << 32) | (i[3] & 0xFFFFFFFFL);
        VIEWS.put(i[0], new View(i[0], new RkCrystals(seed, new Vec3(f[0], f[1], f[2]), new Vec3(f[3], f[4], f[5]))));
        KnightRender.act(i[0], "point", 600);
    }

    static void end(int knight) { if (VIEWS.remove(knight) != null) KnightRender.stopAct(knight); }

    private static void advance(View w) {
        long now = System.nanoTime();
        // Elapsed time is capped at 0.25 s before conversion, so a stall queues at most 7.5 steps;
        // e.g. 50 ms adds 1.5 steps, running one and carrying 0.5.
        w.frameAcc += Math.min(0.25, (now - w.lastNanos) / 1e9) * 30.0;
        w.lastNanos = now;
        Minecraft mc = Minecraft.getInstance();
        while (w.frameAcc >= 1.0 && !w.move.over()) {
            w.frameAcc -= 1.0;
            w.move.step();
            for (int k = 0; k < w.move.sounds.size(); k++) {
                Vec3 at = w.move.soundAt.get(k);
                // Volume falls linearly with eye distance: 24 blocks with HEAR 48 gives 0.5. At
                // HEAR or beyond, or with no player, the sound is skipped.
                float vol = mc.player == null ? 0f
                        : (float) Math.max(0, 1 - mc.player.getEyePosition().distanceTo(at) / HEAR);
                if (vol <= 0f) continue;
                // An entry is a name, optionally followed by @ and a float that is passed before
                // the volume (1 when absent); the name gets the snd_ prefix.
                String[] p = w.move.sounds.get(k).split("@");
                RkClient.sound("snd_" + p[0], p.length > 1 ? Float.parseFloat(p[1]) : 1f, vol);
            }
            w.move.sounds.clear(); w.move.soundAt.clear();
        }
    }

    static void tick() {
        if (VIEWS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        VIEWS.values().removeIf(w -> {
            advance(w);
            boolean gone = mc.level == null || mc.level.getEntity(w.knight) == null || w.move.over();
            if (gone) KnightRender.stopAct(w.knight);
            return gone;
        });
    }

    static void render(PoseStack pose, MultiBufferSource.BufferSource buf, Camera cam) {
        if (VIEWS.isEmpty()) return;
        Vec3 cp = cam.getPosition();
        for (View w : VIEWS.values()) {
            advance(w);
            RkCrystals mv = w.move;
            float cone = mv.coneAngle();
            VertexConsumer add = buf.getBuffer(RenderType.lightning());
            if (cone > 0.5f) cone(add, pose, cp, mv, cone);
            for (RkCrystals.Crystal c : mv.crystals)
                if (!c.shard && (c.con == 2 || c.con == 3)) beams(add, pose, cp, mv, c);
            buf.endBatch(RenderType.lightning());
            for (RkCrystals.Crystal c : mv.crystals) {
                String spr = c.shard ? "spr_knight_starchild_parts" : "spr_knight_bullet_star";
                SpriteMesh.Mesh mesh = SpriteMesh.get(spr, c.frame(), c.shard ? SHARD_DEPTH : STAR_DEPTH);
                if (mesh.tex() == null) continue;
                pose.pushPose();
                pose.translate(c.pos.x - cp.x, c.pos.y - cp.y, c.pos.z - cp.z);
                face(pose, mv);
                if (c.shard) pose.mulPose(Axis.ZP.rotationDegrees(c.roll));
                float s = c.scale() * RkCrystals.PX;
                pose.scale(s, s, s);
                SpriteMesh.draw(pose, buf.getBuffer(RenderType.entityTranslucent(mesh.tex())),
                        mesh, c.color(), c.alpha(), 0xF000F0);
                pose.popPose();
            }
            buf.endBatch();
        }
    }

    private static void face(PoseStack pose, RkCrystals mv) {
        // JOML takes these arguments column by column, so the columns are right, up and backward.
        // Mesh +X, +Y and +Z therefore map to right, up and -fwd, turning the front face opposite
        // fwd.
        Vec3 r = mv.right, u = mv.up, b = mv.fwd.reverse();
        pose.mulPose(new Matrix4f((float) r.x, (float) r.y, (float) r.z, 0,
                (float) u.x, (float) u.y, (float) u.z, 0,
                (float) b.x, (float) b.y, (float) b.z, 0, 0, 0, 0, 1));
    }

    private static void cone(VertexConsumer vc, PoseStack pose, Vec3 cp, RkCrystals mv, float angleDeg) {
        Matrix4f m = pose.last().pose();
        Vec3 o = mv.finger.subtract(cp);
        // Rim radius is tan(angle) times CONE_LEN, with the angle capped at 80 degrees so tan
        // stays finite; e.g. 45 degrees gives 14 blocks.
        double rad = Math.tan(Math.toRadians(Math.min(80f, angleDeg))) * CONE_LEN;
        int n = 24;
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
            // The rim is an ellipse with only 0.3 of the radius along up, which flattens the fan.
            Vec3 e0 = mv.fwd.scale(CONE_LEN).add(mv.right.scale(Math.cos(a0) * rad)).add(mv.up.scale(Math.sin(a0) * rad * 0.3));
            Vec3 e1 = mv.fwd.scale(CONE_LEN).add(mv.right.scale(Math.cos(a1) * rad)).add(mv.up.scale(Math.sin(a1) * rad * 0.3));
            // Each segment is a quad with the apex repeated, drawing a triangle that fades from
            // 0.22 alpha at the finger to clear at the rim.
            vtx(vc, m, o, 1, 1, 1, 0.22f);
            vtx(vc, m, o.add(e0), 1, 1, 1, 0f);
            vtx(vc, m, o.add(e1), 1, 1, 1, 0f);
            vtx(vc, m, o, 1, 1, 1, 0.22f);
        }
    }

    private static void beams(VertexConsumer vc, PoseStack pose, Vec3 cp, RkCrystals mv, RkCrystals.Crystal c) {
        Matrix4f m = pose.last().pose();
        // State 3 draws full-alpha beams 120 pixels long. State 2 fades in over 30 timer units
        // with a sine flicker, and its length stays between 50 and 100; e.g. timer 15 gives prog
        // 0.5 and, since 15 % 2 is 1, length 50.
        float prog = Math.max(0f, Math.min(1f, c.timer / 30f));
        float aSin = (float) (Math.sin(c.timer * 3f) + 1) * 0.25f;
        float a = 1f, length = 120f;
        if (c.con == 2) {
            a = Math.max(0f, Math.min(1f, prog - aSin));
            length = 50f * Math.max(0f, Math.min(1f, prog - (c.timer % 2f) * 0.75f)) + 50f;
        }
        if (a <= 0) return;
        // Angle and length pairs in the right/up plane: three full-length beams and three
        // half-length ones.
        float[][] beams = {{90f, length}, {336f, length}, {204f, length},
                {156f, length / 2f}, {24f, length / 2f}, {270f, length / 2f}};
        Vec3 o = c.pos.subtract(cp);
        float hw = 5 * RkCrystals.PX;
        for (float[] bm : beams) {
            double r = Math.toRadians(bm[0]);
            Vec3 dir = mv.right.scale(Math.cos(r)).add(mv.up.scale(Math.sin(r)));
            // side is dir turned 90 degrees in that plane and scaled to 5 pixels, so the base
            // spans 10 pixels; the repeated tip makes each beam a triangle.
            Vec3 side = mv.right.scale(-Math.sin(r)).add(mv.up.scale(Math.cos(r))).scale(hw);
            Vec3 tip = o.add(dir.scale(bm[1] * RkCrystals.PX));
            vtx(vc, m, o.add(side), 1, 1, 1, a);
            vtx(vc, m, o.subtract(side), 1, 1, 1, a);
            vtx(vc, m, tip, 1, 1, 1, 0f);
            vtx(vc, m, tip, 1, 1, 1, 0f);
        }
    }

    private static void vtx(VertexConsumer vc, Matrix4f m, Vec3 p, float r, float g, float b, float a) {
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a);
    }
}
