package com.alvevo.authcore.client;

import com.alvevo.authcore.cinema.client.CinemaClient;
import com.alvevo.authcore.voxel.mixin.client.CameraAccess;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Animation-driven camera. While a PlayerAnimator clip bends the local player's body,
 * torso or head, the first-person eye moves to where that pose puts the head.
 *
 * <p>Without PlayerAnimator installed {@link Reader} fails to link, and the camera is
 * left untouched.
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class AnimationCamera {
    private AnimationCamera() {}

    /** Blocks the eye may travel, so a degenerate pose can never throw the camera away. */
    private static final double MAX_BLOCCHI = 1.2d;

    /** How far the eye leans per body radian. */
    private static final float LEVA_BUSTO = 6f;
    private static final float LEVA_CORPO = 14f;
    private static final float LEVA_TESTA = 4f;

    /**
     * Set once linking fails. From then on every frame returns at once.
     */
    private static boolean senzaLibreria;

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (senzaLibreria) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || !mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        // The cinema owns the eye while a scene runs.
        if (CinemaClient.active()) {
            return;
        }

        float partial = (float) event.getPartialTick();
        float[] v;
        try {
            v = Reader.read(p, partial);
        } catch (LinkageError nonCe) {
            senzaLibreria = true;
            return;
        } catch (RuntimeException rotto) {
            // A failing clip skips the frame, not the game.
            return;
        }
        if (v == null) {
            return;
        }

        // Body bend (x), torso tilt (x), head nod (x) — the three that move the eye.
        //   [0..2] body pos, [3..5] torso pos, [6..8] head pos,
        //   [9] body rot, [10] torso rot, [11] head rot — rotations in radians.
        float avanti = -(v[2] + v[5] + v[8])
                + LEVA_BUSTO * Mth.m_14031_(v[10])    // piegarsi in avanti
                + LEVA_CORPO * Mth.m_14031_(v[9])
                + LEVA_TESTA * Mth.m_14031_(v[11]);   // testa abbassata
        // Bending lowers the eye by lever*(1-cos). A torso tilted 90° drops it 6 pixels.
        float su = v[1] - LEVA_BUSTO * (1f - Mth.m_14089_(v[10]))
                - LEVA_CORPO * (1f - Mth.m_14089_(v[9]));   // inarcarsi alza lo sguardo

        // Dead clips read as zero: leave the camera where the player put it.
        if (Math.abs(avanti) < 0.05f && Math.abs(su) < 0.05f) {
            return;
        }

        float yaw = (float) Math.toRadians(Mth.m_14189_(partial, p.f_20884_, p.f_20883_));
        // The yaw turns the forward lean into world x and z. At yaw 0 the lean lies entirely on
        // +z.
        Vec3 sposta = new Vec3(
                -Mth.m_14031_(yaw) * avanti / 16f,
                su / 16f,
                Mth.m_14089_(yaw) * avanti / 16f);
        // Clamped to 1.2 blocks while keeping its direction.
        if (sposta.m_82553_() > MAX_BLOCCHI) {
            sposta = sposta.m_82541_().m_82490_(MAX_BLOCCHI);
        }
        CameraAccess cam = (CameraAccess) event.getCamera();
        // Added to the position the camera already has for this frame.
        cam.reauthcore$setPosition(event.getCamera().m_90583_().m_82549_(sposta));
    }

    /**
     * The only class that names a PlayerAnimator type — linking it is what may fail, and
     * the caller catches that.
     */
    private static final class Reader {
        static float[] read(LocalPlayer p, float partial) {
            if (!(p instanceof IAnimatedPlayer anim)) {
                return null;
            }
            AnimationApplier applier = anim.playerAnimator_getAnimation();
            if (applier == null || !applier.isActive()) {
                return null;
            }

            // Sample each part's transform for this frame.
            applier.setTickDelta(partial);
            TransformType pos = TransformType.POSITION;
            TransformType rot = TransformType.ROTATION;
            // A part the clip lacks reads as zero.
            Vec3f zero = Vec3f.ZERO;

            Vec3f bodyP = applier.get3DTransform("body", pos, zero);
            Vec3f torsoP = applier.get3DTransform("torso", pos, zero);
            Vec3f testaP = applier.get3DTransform("head", pos, zero);
            Vec3f bodyR = applier.get3DTransform("body", rot, zero);
            Vec3f torsoR = applier.get3DTransform("torso", rot, zero);
            Vec3f testaR = applier.get3DTransform("head", rot, zero);

            // Only each part's x rotation is kept, because the eye math uses pitch alone.
            return new float[]{
                    bodyP.getX(), bodyP.getY(), bodyP.getZ(),
                    torsoP.getX(), torsoP.getY(), torsoP.getZ(),
                    testaP.getX(), testaP.getY(), testaP.getZ(),
                    bodyR.getX(), torsoR.getX(), testaR.getX(),
            };
        }
    }
}
