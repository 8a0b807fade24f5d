/*
 * Intercepts Camera.setup so that, when ClientZones.partial returns a different partial tick for
 * the entity, the camera is set up with that value instead of the frame's own. The handler calls
 * setup again with the stretched value, and a static flag lets that nested call fall through to
 * the normal body. It then cancels the outer call so setup runs only once.
 */
package com.alvevo.authcore.time.mixin.client;

import com.alvevo.authcore.time.client.ClientZones;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-runs camera setup with the entity's time-stretched partial tick when
 * ClientZones changes it.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {
    @Unique private static boolean reauthcore$time_inside;

    @Shadow
    public abstract void setup(
            BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partial);

    @Inject(method = "setup", at = @At("HEAD"), cancellable = true)
    private void reauthcore$time_stretch(BlockGetter level, Entity entity, boolean detached,
            boolean mirrored, float partial, CallbackInfo ci) {
        if (reauthcore$time_inside || entity == null) {
            return;
        }
        float stretched = ClientZones.partial(entity, partial);

        if (stretched == partial) {
            return;
        }

        reauthcore$time_inside = true;

        // The flag is cleared in finally because, if an exception left it set, every later setup
        // call would skip stretching.
        try {
            setup(level, entity, detached, mirrored, stretched);
        } finally {
            reauthcore$time_inside = false;
        }
        ci.cancel();
    }
}
