package com.alvevo.authcore.client.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.alvevo.authcore.ReAuthCore;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Captures the opaque depth of the main target at AFTER_BLOCK_ENTITIES into a
 * separate texture, so fragment shaders can do soft-particle / thickness tests.
 *
 * <p>The capture only runs while requested; once a copy fails with a GL error
 * the capture is disabled for the rest of the session.
 */
@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class OpaqueDepthCapture {
    private OpaqueDepthCapture() {
    }

    private static int tex;
    private static int w;
    private static int h;
    /**
     * Frames still to capture: request() sets 2 and each AFTER_BLOCK_ENTITIES stage consumes one.
     */
    private static int wanted;
    private static boolean fresh;
    /**
     * Latched by the first failed copy and never reset.
     */
    private static boolean broken;

    /** Ask for a capture of the opaque depth over the next two frames. */
    public static void request() {
        wanted = 2;
    }

    /** Texture id of the latest capture, or 0 when none usable. */
    public static int texture() {
        // Callers must treat 0 as "no depth this frame", not as a texture.
        return fresh ? tex : 0;
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        // Clearing fresh here keeps an old capture from being handed out once requests stop.
        if (wanted <= 0 || broken) {
            fresh = false;
            return;
        }
        wanted--;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // A target with no depth texture or a zero size cannot be copied from, so nothing is
        // captured.
        if (main.getDepthTextureId() <= 0 || main.width <= 0 || main.height <= 0) {
            fresh = false;
            return;
        }

        // Preserve the GL state we touch.
        int activeUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Saved because the copy rebinds the read framebuffer.
        int boundRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        // The 2D binding is per texture unit, so unit 0 is selected before its binding is read and
        // later replaced.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int boundTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            if (tex == 0) {
                tex = GL11.glGenTextures();
            }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
            // Storage is reallocated only on a size change; 0L allocates it without uploading
            // data.
            if (w != main.width || h != main.height) {
                w = main.width;
                h = main.height;
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // Plain depth sampling, no comparison.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, w, h, 0,
                        GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
            }
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
            // Drains earlier errors so the check below sees only the copy's own.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {
            }
            // Copies the full w×h area from the read framebuffer's origin into level 0.
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
            int err = GL11.glGetError();
            if (err != GL11.GL_NO_ERROR) {
                broken = true;
                fresh = false;
                ReAuthCore.LOGGER.warn("Re:AuthCore could not copy the opaque depth (GL error {}): soft particles stay hard-edged", err);
                // The finally block still restores the bindings on this early return.
                return;
            }
            fresh = true;
        } finally {
            // Restored in reverse order of the changes, ending on the caller's active unit.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, boundRead);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundTex);
            GL13.glActiveTexture(activeUnit);
        }
    }
}
