/*
 * Hooks three points of LevelRenderer.renderLevel so FxHooks sees each frame in a fixed order:
 * capture at the start, beforePostChain just before each PostChain.process call, and render once
 * the level has been drawn. Any state passed between these steps lives in FxHooks. Because the
 * middle injection has no ordinal, it fires at every matching call inside renderLevel, so it may
 * run more than once or not at all in a frame.
 */
package com.alvevo.authcore.client.fx.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alvevo.authcore.client.fx.FxHooks;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
abstract class LevelRendererFxMixin {
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void reauthcore$fxCapture(PoseStack poseStack, float partialTick, long finishNanos, boolean outline,
                                      Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
                                      Matrix4f projection, CallbackInfo ci) {
        // The matrices are taken at the head, before renderLevel pushes its own transforms, and
        // the same projection the level uses is handed over.
        FxHooks.capture(poseStack.m_85850_().m_252922_(), projection);
    }

    /**
     * Injects before the call rather than after it, so FxHooks acts while the level's depth is
     * still as the world pass left it.
     */
    @Inject(method = "renderLevel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/PostChain;process(F)V"))
    private void reauthcore$fxKeepDepth(PoseStack poseStack, float partialTick, long finishNanos, boolean outline,
                                        Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
                                        Matrix4f projection, CallbackInfo ci) {
        FxHooks.beforePostChain();
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void reauthcore$fxRender(PoseStack poseStack, float partialTick, long finishNanos, boolean outline,
                                     Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
                                     Matrix4f projection, CallbackInfo ci) {
        // Runs after the whole level pass, post-processing included.
        FxHooks.render(camera, partialTick);
    }
}
