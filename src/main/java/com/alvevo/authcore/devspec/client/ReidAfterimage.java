package com.alvevo.authcore.devspec.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Afterimage renderer: an advance draws fading copies of the player model
 * from the launch point toward the player, and a held aim draws a faint
 * preview of where the dash will land.
 *
 * {@link #add} stamps a single trailing ghost; {@link #line} stamps static
 * copies along a path. Ghosts are client-local and drawn with a translucent
 * render type tinted over the player's own skin.
 */
@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class ReidAfterimage {

    private ReidAfterimage() {
    }

    public static int LIFE = 7; // ticks a ghost lingers (short, snappy)
    public static int COPIES = 3; // stamps along an advance path
    public static float alpha = 0.5f; // starting opacity

    // Ghost tint, multiplied over the player's own texture by RenderType#entityTranslucent.
    private static final float R = 0.84705883f, G = 0.8627451f, B = 0.8784314f;

    /**
     * A null to marks a trailing ghost; a non-null to is a static stamp drawn there. born and life
     * are in game ticks.
     */
    private record Ghost(int id, Vec3 from, Vec3 to, float yaw, float swing, float swingAmount, double born,
            int life) {
    }

    private static final List<Ghost> GHOSTS = new ArrayList<>();
    private static Vec3 preview; // held/charging dash landing target

    /** A faint ghost at the live aim target while a move is held/charged. */
    static void preview(AbstractClientPlayer p, Vec3 at) {
        preview = at;
    }

    /** A single ghost that trails from {@code from} toward the player. */
    static void add(AbstractClientPlayer p, Vec3 from) {
        // Drops the oldest ghost once more than 32 are queued; line caps at 48, so the two limits
        // differ.
        if (GHOSTS.size() > 32)
            GHOSTS.remove(0);
        GHOSTS.add(new Ghost(p.getId(), from, null, p.yBodyRot, p.walkAnimation.position(), p.walkAnimation.speed(),
                p.level().getGameTime(), LIFE));
    }

    /**
     * A LINE of static copies along a path (advances). Later stamps live
     * longer, so the line fades out from the start. Capped to bound the buffer.
     */
    static void line(AbstractClientPlayer p, Vec3 from, Vec3 to, int copies) {
        double now = p.level().getGameTime();
        for (int k = 0; k < copies; k++) {
            if (GHOSTS.size() > 48)
                GHOSTS.remove(0);
            // Three copies land at fractions 0, 0.5 and 1; one copy sits at from, and zero copies
            // adds nothing.
            Vec3 at = from.lerp(to, (double) k / Math.max(1, copies - 1));
            // Three copies live 12, 14 and 16 ticks, so the stamp nearest from vanishes first.
            GHOSTS.add(new Ghost(p.getId(), at, at, p.yBodyRot, p.walkAnimation.position(), 0f, now, 12 + k * 2));
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || (GHOSTS.isEmpty() && preview == null))
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            GHOSTS.clear();
            return; // ghosts don't survive a world transition
        }

        // The partial tick makes age and fade advance smoothly between ticks.
        double now = (double) mc.level.getGameTime() + e.getPartialTick();
        Vec3 cam = e.getCamera().getPosition();
        PoseStack pose = e.getPoseStack();

        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        // The held/charging landing preview — a faint pulsing stamp at the aim
        // target so the player reads where the dash lands.
        if (preview != null && mc.player != null) {
            // Alpha pulses between 0.12 and 0.32, one cycle about every 10.5 ticks.
            float pa = 0.22f + 0.10f * (float) Math.sin(now * 0.6);
            draw(mc, mc.player, preview, mc.player.yBodyRot, mc.player.walkAnimation.position(),
                    0f, pa, cam, pose, buf);
        }
        Iterator<Ghost> it = GHOSTS.iterator();
        while (it.hasNext()) {
            Ghost g = it.next();
            double age = now - g.born();
            double t = age / g.life();
            // At exactly its life a ghost still draws once, at zero alpha.
            if (t > 1.0) {
                it.remove();
                continue;
            }
            Entity ent = mc.level.getEntity(g.id());
            if (!(ent instanceof AbstractClientPlayer p)) {
                it.remove();
                continue;
            }
            // At t = 0.5 this gives a quarter of the starting alpha.
            float a = (float) ((1.0 - t) * (1.0 - t)); // ease-out fade
            if (g.to() != null) {
                // Static strobe: skip every third third-of-a-tick so the stamp flickers.
                if ((int) (age * 3.0) % 3 != 2)
                    draw(mc, p, g.to(), g.yaw(), g.swing(), 0f, alpha * a, cam, pose, buf);
            } else {
                // Trailing copies from the start point toward the player's current position.
                Vec3 to = p.getPosition(e.getPartialTick());
                // With 3 copies the fractions are 0, 1/3 and 2/3, never reaching the player, and
                // alpha is scaled by 1, 0.8 and 0.6.
                for (int k = 0; k < COPIES; k++)
                    draw(mc, p, g.from().lerp(to, (double) k / COPIES), g.yaw(), g.swing(), g.swingAmount(),
                            alpha * a * (1f - (float) k / COPIES * 0.6f), cam, pose, buf);
            }
        }
    }

    private static void draw(Minecraft mc, AbstractClientPlayer p, Vec3 at, float yaw, float swing,
            float swingAmount, float a,
            Vec3 cam, PoseStack pose, MultiBufferSource.BufferSource buf) {
        var er = mc.getEntityRenderDispatcher().getRenderer(p);
        if (!(er instanceof PlayerRenderer pr))
            return;
        PlayerModel<AbstractClientPlayer> model = pr.getModel();
        // The model is shared with the player's normal render, so stale attack, crouch, ride and
        // baby state is reset before posing.
        model.attackTime = 0f;
        model.crouching = false;
        model.riding = false;
        model.young = false;
        // Re-pose the shared model for THIS ghost, on the supplied timeline.
        model.setupAnim(p, swing, swingAmount, p.tickCount, 0f, 0f);

        RenderType rt = RenderType.entityTranslucent(p.getSkin().texture());
        Vec3 rel = at.subtract(cam); // camera-relative
        pose.pushPose();
        pose.translate(rel.x, rel.y, rel.z);
        pose.mulPose(Axis.YP.rotationDegrees(180f - yaw));
        pose.scale(-0.9375f, -0.9375f, 0.9375f);
        pose.translate(0f, -1.501f, 0f); // model origin → feet
        // 0xF000F0 is full block and sky light, so ghosts ignore local darkness.
        model.renderToBuffer(pose, buf.getBuffer(rt), 0xF000F0, OverlayTexture.NO_OVERLAY,
                FastColor.ARGB32.colorFromFloat(a, R, G, B));
        pose.popPose();
        // Flushing now draws each ghost within this stage rather than leaving it in the shared
        // buffer.
        buf.endBatch(rt);
    }
}
