/*
 * Intercepts LevelRenderer.renderEntity so each entity is drawn with the partial tick that
 * ClientZones.partial returns for it. When that value differs from the frame's partial, the
 * handler re-invokes renderEntity with it under a static reentrancy flag, so the nested call runs
 * the normal body. It then cancels the outer call so the entity is drawn only once.
 */
package com.alvevo.authcore.time.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alvevo.authcore.time.client.ClientZones;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-renders an entity with its time-stretched partial tick when
 * ClientZones changes it.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
    @Unique private static boolean reauthcore$time_inside;

    /**
     * Mixin replaces this placeholder body, so the call below reaches LevelRenderer's own
     * renderEntity.
     */
    @Shadow
    private void renderEntity(Entity entity, double camX, double camY, double camZ, float partial,
            PoseStack pose, MultiBufferSource buffers) {
    }

    @Inject(method = "renderEntity", at = @At("HEAD"), cancellable = true)
    private void reauthcore$time_stretch(Entity entity, double camX, double camY, double camZ,
            float partial, PoseStack pose, MultiBufferSource buffers, CallbackInfo ci) {
        if (reauthcore$time_inside) {
            return;
        }
        float stretched = ClientZones.partial(entity, partial);

        if (stretched == partial) {
            return;
        }

        // Set before the nested call so that its HEAD injection returns at once instead of
        // recursing without end.
        reauthcore$time_inside = true;

        try {
            renderEntity(entity, camX, camY, camZ, stretched, pose, buffers);
        } finally {
            reauthcore$time_inside = false;
        }
        ci.cancel();
    }
}
