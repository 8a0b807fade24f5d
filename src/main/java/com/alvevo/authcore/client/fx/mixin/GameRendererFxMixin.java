/*
 * Runs FxHooks.shake on the pose stack at the very start of GameRenderer.bobHurt, so whatever it
 * applies lands before that method's own transforms, on every call.
 */
package com.alvevo.authcore.client.fx.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alvevo.authcore.client.fx.FxHooks;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
abstract class GameRendererFxMixin {
    @Inject(method = "bobHurt", at = @At("HEAD"))
    private void reauthcore$fxShake(PoseStack poseStack, float partialTick, CallbackInfo ci) {
        FxHooks.shake(poseStack);
    }
}
