/*
 * Runs at the end of Camera.setup, after the vanilla pose for the frame is set. While the cinema
 * supplies a frame, that frame's rotation, position and detached flag replace the vanilla ones.
 * Then, if CameraFx has an active offset, it is applied on top of whichever pose was just set, so
 * the offset follows cinema shots as well as normal play.
 */
package com.alvevo.authcore.cinema.mixin;

import com.alvevo.authcore.cinema.client.CinemaClient;
import com.alvevo.authcore.client.CameraFx;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Instala il percorso della scena quando il Cinema ha la camera, poi applica l'offset di CameraFx. */
@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow private boolean f_90560_;   // detached

    @Shadow protected abstract void m_90581_(Vec3 pos);
    @Shadow protected abstract void m_90568_(double distance, double vertical, double horizontal);
    @Shadow protected abstract void m_90572_(float yRot, float xRot);

    @Inject(method = "setup", at = @At("TAIL"))
    private void reauthcore$cinema(BlockGetter level, Entity entity, boolean detachedIn,
                                   boolean mirrored, float partial, CallbackInfo ci) {
        // The frame is sampled with the same partial tick as setup. A null frame leaves the
        // vanilla pose untouched.
        CinemaClient.Frame f = CinemaClient.frame(partial);
        if (f != null) {
            m_90572_(f.yaw(), f.pitch());
            m_90581_(f.pos());
            // i punti di vista esterni restano detached
            this.f_90560_ = !f.firstPerson();
        }

        if (CameraFx.offsetActive()) {
            float[] off = CameraFx.offset();
            // The third offset component is negated before it becomes the horizontal argument, so
            // its sign runs opposite to off[2].
            m_90568_(off[0], off[1], -off[2]);
        }
    }
}
