package com.alvevo.authcore.voxel.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.alvevo.authcore.sonar.SonarView;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While Sonar blinds the player, the clear colour is set to black after vanilla picks its fog
 * colour.
 */
@Mixin(FogRenderer.class)
public abstract class SonarBlackFogMixin {
    /**
     * At TAIL this runs after vanilla sets the clear colour, so the black is not overwritten.
     * Alpha 1 keeps it opaque.
     */
    @Inject(method = "setupColor", at = @At("TAIL"))
    private static void sonar$black(Camera camera, float partialTick, ClientLevel level, int renderDistance,
            float darkenAmount, CallbackInfo callback) {
        if (SonarView.blind()) RenderSystem.clearColor(0f, 0f, 0f, 1f);
    }
}
