/*
 * Tests the current OpenGL context once and caches the outcome for the rest of the session. The
 * first call to passed runs every check, stores the list of failure reasons in the static problems
 * field and logs the result, while later calls only test whether that list is empty. The checks
 * need a current GL context on the calling thread, and the framebuffer probe puts back the
 * bindings it changes.
 */
package com.alvevo.authcore.client.fx;

import com.alvevo.authcore.ReAuthCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Decides, once per session, whether this machine may draw the cinematic effects: it checks
 * for a software renderer, the number of texture units, the maximum texture size and
 * half-float render targets. If the check fails, AUTO falls back to the classic effects.
 */
final class GpuCheck {

    /**
     * Lowercase fragments, matched as substrings against the lowercased renderer name.
     */
    private static final String[] SOFTWARE = {
            "llvmpipe", "softpipe", "swiftshader", "microsoft basic render",
            "gdi generic", "software rasterizer", "lavapipe"};

    /** null = not checked yet; empty = passed; otherwise the reasons. */
    private static List<String> problems = null;

    private GpuCheck() {}

    /**
     * Only the first call touches GL or logs; the outcome then stays fixed for the session.
     */
    static boolean passed() {
        if (problems == null) {
            problems = run();
            String renderer = string(GL11.GL_RENDERER);
            if (problems.isEmpty()) {
                ReAuthCore.LOGGER.info("Re:AuthCore GPU check passed: {} ({})",
                        renderer, string(GL11.GL_VERSION));
            } else {
                ReAuthCore.LOGGER.warn("Re:AuthCore GPU check failed on {}: {} "
                        + "- AUTO graphics use the classic effects", renderer, problems);
            }
        }
        return problems.isEmpty();
    }

    private static List<String> run() {
        List<String> out = new ArrayList<>();
        // Locale.ROOT keeps lowercasing independent of the user's locale, so matching against the
        // fragments is not thrown off by rules such as the Turkish dotted i.
        String renderer = string(GL11.GL_RENDERER).toLowerCase(Locale.ROOT);
        for (String soft : SOFTWARE) {
            // The break keeps a single entry even when several fragments match one renderer name.
            if (renderer.contains(soft)) { out.add("software renderer"); break; }
        }
        int units = GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS);
        if (units < 16) out.add("texture units " + units + " < 16");
        int size = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        if (size < 4096) out.add("max texture " + size + " < 4096");
        if (!halfFloatTargets()) out.add("no half-float render targets");
        // Lets a launch argument force the failure path, e.g. to test the classic fallback on a
        // capable machine. Calling equals on the literal copes with an unset property.
        if ("fail".equals(System.getProperty("reauthcore.gpucheck"))) {
            out.add("forced by -Dreauthcore.gpucheck=fail");
        }
        return out;
    }

    /** Whether an RGBA16F texture makes a complete framebuffer; restores the GL state it touches. */
    private static boolean halfFloatTargets() {
        // The 2D texture binding is kept per texture unit, so unit 0 is selected before its
        // binding is read and overwritten.
        int activeUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int drawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int texture = GL11.glGenTextures();
        int fbo = GL30.glGenFramebuffers();
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            // Passing 0L as the data pointer allocates the 4x4 half-float storage without
            // uploading any pixels.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, 4, 4, 0,
                    GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, texture, 0);
            // The status is computed before the finally block restores state and deletes the probe
            // objects.
            return GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
                    == GL30.GL_FRAMEBUFFER_COMPLETE;
        } finally {
            // Binding GL_FRAMEBUFFER above replaced both the draw and the read binding, and the
            // two may have differed, so each is restored on its own.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            GL30.glDeleteFramebuffers(fbo);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundTexture);
            GL11.glDeleteTextures(texture);
            GL13.glActiveTexture(activeUnit);
            // Drains the error queue so an error raised while probing, such as an unsupported
            // format, is not picked up by a later glGetError elsewhere.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {} // swallow any stray error
        }
    }

    /**
     * glGetString can return null, so logs and matching get "?" instead of failing.
     */
    private static String string(int name) {
        String s = GL11.glGetString(name);
        return s == null ? "?" : s;
    }
}
