/*
 * Applies a list of full-screen shader passes, bloom, a composite grade and a frame-recording
 * rewind tape to the game's main render target, and also draws a depth-tested glow outline in two
 * phases. render copies the main color and depth, ping-pongs the passes at a reduced FX size
 * chosen from sampled GPU time, then composites back at native size and hands the result to the
 * tape. Every public entry point captures GL state in a GlState and restores it in a finally
 * block. Shader programs compile lazily by name and are cached; a name that fails to build stays
 * in the broken set until clearPrograms.
 */
package com.alvevo.authcore.client.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.api.AutoLogs;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

// Runs the post-processing passes on Minecraft's main render target. Each pass
// reads a snapshot of the scene color (with a copy of its depth), writes into
// ping-pong targets, and a composite pass writes the result back to the main
// target.
public final class PostFxRenderer {
    /**
     * Compiled programs by name, filled lazily by program(); clearPrograms closes and empties it.
     */
    private final Map<String, ShaderProgram> programs = new HashMap<>();
    /**
     * Names whose build failed. program() returns null for them without retrying until
     * clearPrograms empties the set.
     */
    private final Set<String> broken = new HashSet<>();

    /**
     * Five levels, each half the one before from half the FX size, give a smallest level of 1/32
     * of the FX size on each axis.
     */
    private static final int BLOOM_LEVELS = 5;

    // Pixel count the passes run at before dynamic scaling. Larger windows run
    // the passes at a reduced FX size; the composite writes back at native size.
    private static final double PIXEL_BUDGET = 2_300_000;

    /**
     * Two FX-size ping-pong targets. A pass writes framebuffers[output] while reading the other
     * target's texture, so no pass samples what it draws into.
     */
    private final int[] framebuffers = new int[2];
    private final int[] textures = new int[2];
    // Bloom chain, bloomDown[0] at half resolution down to bloomDown[4]; the
    // up passes land in bloomUp[3..0] and bloomUp[0] is the blurred result.
    private final int[] bloomDownFbo = new int[BLOOM_LEVELS];
    private final int[] bloomDownTex = new int[BLOOM_LEVELS];
    private final int[] bloomUpFbo = new int[BLOOM_LEVELS];
    private final int[] bloomUpTex = new int[BLOOM_LEVELS];
    /**
     * Width and height of each bloom level, filled by allocate. Level i is the FX size shifted
     * right by i+1, at least 1, so 1920x1080 gives 960x540 down to 60x33.
     */
    private final int[][] bloomSize = new int[BLOOM_LEVELS][2];

    /**
     * One reused 16-float buffer for matrix uploads, so setMatrix allocates nothing per call.
     */
    private final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);

    /**
     * The Uniforms handle that each pass's setup callback receives. bind() points it at the
     * current program and resets nextUnit to 6, so extra textures land on units 6 to 15 and units
     * 0 to 5 stay free for the fixed bindings.
     */
    private final class Binder implements Uniforms {
        ShaderProgram program;
        int nextUnit;

        /**
         * Binds an extra texture on the next free unit and points the sampler uniform at it. If
         * the uniform is absent, all 16 units are taken or the texture id is 0, nothing is bound
         * and no unit is used. Because nextUnit starts at 6, a pass gets at most ten such
         * textures.
         */
        @Override
        public void glTexture(String name, int glTexture) {
            int location = program.location(name);
            if (location < 0 || nextUnit >= GlState.UNITS || glTexture == 0) {
                return;
            }
            int unit = nextUnit++;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glTexture);
            // Clear any sampler object left bound to this unit so the
            // texture's own filtering applies.
            GL33.glBindSampler(unit, 0);
            // Unit 0 is left active, as bind and the composite code expect when they later bind
            // textures.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL20.glUniform1i(location, unit);
        }

        /**
         * While no tape is recorded this falls back to the current scene snapshot, so a pass can
         * sample the tape before any frame is stored.
         */
        @Override public void tape(String name, float secondsAgo) {
            glTexture(name, tapeFbo == 0 || tapeCount == 0 ? snapshotColor : tapeTex[tapeFrame(secondsAgo)]);
        }

        @Override public void f1(String name, float x) {
            int location = program.location(name);
            if (location >= 0) {
                GL20.glUniform1f(location, x);
            }
        }

        @Override public void f2(String name, float x, float y) {
            int location = program.location(name);
            if (location >= 0) {
                GL20.glUniform2f(location, x, y);
            }
        }

        @Override public void f3(String name, float x, float y, float z) {
            int location = program.location(name);
            if (location >= 0) {
                GL20.glUniform3f(location, x, y, z);
            }
        }

        @Override public void f4(String name, float x, float y, float z, float w) {
            int location = program.location(name);
            if (location >= 0) {
                GL20.glUniform4f(location, x, y, z, w);
            }
        }

        /**
         * Looks up the array's first element name first and then the plain name, since a uniform
         * array may be reported under either. The values go up as consecutive vec4s.
         */
        @Override public void vec4s(String name, float[] values) {
            int location = program.location(name + "[0]");
            if (location < 0) {
                location = program.location(name);
            }
            if (location >= 0) {
                GL20.glUniform4fv(location, values);
            }
        }
    }
    /**
     * One shared binder. Each bind() call rewrites its program and unit counter, so a setup
     * callback is only valid for the pass being drawn.
     */
    private final Binder binder = new Binder();

    /**
     * Ring of 64 stored frames. At one frame per 33 ms, the tape reaches back about 2.1 seconds.
     */
    private static final int TAPE_FRAMES = 64;
    private static final long TAPE_STEP_NS = 33_000_000L; // store at ~30fps
    private final int[] tapeTex = new int[TAPE_FRAMES];
    /**
     * The nanoTime at which each slot was written, which tapeFrame uses to pick a frame by age.
     */
    private final long[] tapeAt = new long[TAPE_FRAMES];
    private int tapeFbo;
    private int tapeW;
    private int tapeH;
    /**
     * Slot the next stored frame goes into; the newest frame sits one slot before it.
     */
    private int tapeHead;
    /**
     * Number of valid slots. It grows up to TAPE_FRAMES and resets to 0 whenever the tape is
     * rebuilt or released.
     */
    private int tapeCount;
    private long tapeLast;
    /**
     * Count of consecutive render calls with the tape off; past 600 the tape textures are freed.
     */
    private int tapeIdle;

    /**
     * Framebuffer that wraps the main target's own color and depth textures. ensureTargets
     * re-attaches them every frame, so the passes can blit from and draw into the main target.
     */
    private int mainFramebuffer;
    /**
     * Native-size copy of the main color and depth, taken by snapshot() each frame. Passes read
     * this copy while the composite writes over the main target.
     */
    private int snapshotFramebuffer;
    private int snapshotColor;
    private int snapshotDepth;
    /**
     * Sampler object with nearest filtering and no compare mode. It is bound only while copyDepth
     * samples a depth texture, so the source texture's own parameters do not matter.
     */
    private int depthSampler;
    // A copy of the world's depth taken before later drawing overwrites it.
    private int keptDepthFbo;
    private int keptDepth;
    private int keptWidth;
    private int keptHeight;
    /**
     * Set by keepSceneDepth; cleared by the next snapshot or by forgetKeptDepth.
     */
    private boolean depthKept;
    /**
     * Empty vertex array for the three-vertex full-screen draws. A zero value also marks that
     * ensureTargets has not yet created any GL objects.
     */
    private int vao;
    private int width;
    private int height;
    // The size the post pipeline runs at; the main target is (width, height).
    private int fxWidth;
    private int fxHeight;
    // The scene color at FX size.
    private int sceneLowFbo;
    private int sceneLowTex;
    // Internal format of the main target's depth texture.
    private int depthFormat;

    /**
     * Held frame at FX size. It is replayed while frozen and sampled by the composite as
     * HoldSampler.
     */
    private int holdFbo;
    private int holdTex;
    /**
     * True once a held frame has been captured. allocate clears it, because a resize invalidates
     * the held image.
     */
    private boolean holding;
    private float gameTime;
    /**
     * Makes the depth diagnostic run only once per renderer.
     */
    private boolean diagnosed;
    /**
     * Scratch objects for warm(), created on first use and then kept.
     */
    private int warmVao;
    private final int[] warmFbo = new int[2];
    private final int[] warmTex = new int[2];

    // Adaptive budget, driven by sampled GPU time.
    private double dynamic = 1.0;
    /**
     * Last tier reported in the log. Starting at 1.0 means the full budget is not logged at
     * startup.
     */
    private double lastStep = 1.0;
    /**
     * Last measured GPU time in milliseconds. A value of 0 means no fresh sample; pace() resets it
     * after each use.
     */
    private double gpuMs;
    private long gpuStart;
    /**
     * Counter of busy frames that selects every eighth one for timing.
     */
    private int gpuFrame;
    private int gpuSamples;
    private boolean timing;

    /**
     * Runs the frame's pass list and screen effects on the main target. The order matters: targets
     * are sized, the scene is copied, the passes ping-pong, the held frame is captured, bloom runs
     * on the last pass output, and the composite writes back at native size. Only then does the
     * tape record the final image. A RuntimeException is logged and reported through
     * CoreFx.problem, and the captured GL state is restored in every case.
     */
    public void render(List<PostPass> passes, ScreenFx screen, Matrix4f projection, Matrix4f view, float time) {
        Minecraft minecraft = Minecraft.m_91087_();
        RenderTarget target = minecraft.m_91385_();
        int mainColor = target.m_83975_();
        int mainDepth = target.m_83980_();
        // Returns before touching any GL state when the main target has no color or depth texture.
        if (mainColor <= 0 || mainDepth <= 0) {
            return;
        }

        RenderSystem.assertOnRenderThread();
        // Stored so that bind() can upload it as GTime to every pass, including the rewind and
        // glow draws.
        gameTime = time;
        // Captured before anything changes, so the finally block can give the caller back its
        // bindings, viewport and toggles.
        GlState state = GlState.capture();
        try {
            long now = System.nanoTime();
            boolean busy = !passes.isEmpty();
            // Uses the GPU time measured on an earlier frame, so the scale chosen here reacts one
            // frame after a timed frame.
            pace(busy);
            // Quantize so small drifts reuse one tier.
            double tier = Math.ceil(dynamic * 16.0) / 16.0;
            // Only a change of tier is logged, not every frame.
            if (tier != lastStep) {
                lastStep = tier;
                AutoLogs.info(ReAuthCore.LOGGER, "Re:AuthCore FX budget {}%", Math.round(tier * 100.0));
            }
            double budget = PIXEL_BUDGET * tier;
            // Example: 2560x1440 is 3,686,400 pixels. At tier 1.0 the ratio is 0.624 and its
            // square root 0.790, giving an FX size of 2022x1137. A 1920x1080 window is under
            // budget, so the scale stays 1.0 and the passes run at native size. The max(1.0) keeps
            // a zero-size target from dividing by zero.
            double ratio = budget / Math.max(1.0, (double) target.f_83915_ * target.f_83916_);
            double scale = Math.min(1.0, Math.sqrt(ratio));
            // Each FX axis keeps at least two pixels, however small the scale gets.
            int fxW = Math.max(2, (int) (target.f_83915_ * scale));
            int fxH = Math.max(2, (int) (target.f_83916_ * scale));
            // Rebuilds targets only when a size or the depth format changed, but re-attaches the
            // main textures every frame.
            ensureTargets(target.f_83915_, target.f_83916_, fxW, fxH, mainColor, mainDepth);
            // True when the passes run below native size. This drives the downscaled scene copy
            // and the composite's Upscaled uniform.
            boolean upscaled = fxWidth != width || fxHeight != height;

            // Tape-only frames need no scene snapshot.
            if (passes.isEmpty() && screen.onlyTape()) {
                // This early path builds its own matrices, because the shared ones are built
                // further down. ensureTargets has already run, so the tape sees current sizes.
                tape(screen, now, new Matrix4f(projection).invert(), new Matrix4f(view).invert(), new Matrix4f(projection).mul(view));
                return;
            }

            // The composite writes into the main target, so the passes must read a separate copy.
            // This call also fills snapshotDepth, which bind() places on unit 1.
            snapshot(mainDepth);
            // Runs after the first snapshot, so both depth reads have data to compare.
            if (!diagnosed) {
                diagnosed = true;
                diagnose();
            }
            // Timing starts after the snapshot and the diagnostic, so the measured interval covers
            // only the passes, bloom and composite.
            beginTimer(busy);
            // Every pass draws at FX size; the composite later resets the viewport to native size.
            GL11.glViewport(0, 0, fxWidth, fxHeight);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            // Clear sampler objects on the units the passes use.
            for (int unit = 0; unit < 6; unit++) {
                GL33.glBindSampler(unit, 0);
            }
            GL30.glBindVertexArray(vao);

            Matrix4f invProjection = new Matrix4f(projection).invert();
            Matrix4f invView = new Matrix4f(view).invert();
            Matrix4f viewProjection = new Matrix4f(projection).mul(view);

            // input is the texture the next pass reads; output indexes the ping-pong target it
            // writes.
            int input = snapshotColor;
            int output = 0;
            // Being frozen requires a hold captured on an earlier frame. On the first freeze frame
            // the passes still run, and the hold is captured just below.
            boolean frozen = screen.freeze > 0.5F && holding;
            if (frozen) {
                // Replay the held frame instead of the scene and skip the passes.
                input = holdTex;
                passes = List.of();
            }
            // Example with two passes: the first writes framebuffers[0] and leaves input =
            // textures[0], output = 1. The second writes framebuffers[1] and leaves input =
            // textures[1], output = 0. So after the loop, the last written target is
            // framebuffers[output ^ 1].
            for (PostPass pass : passes) {
                ShaderProgram program = program(pass.program());
                // A program that failed to build is skipped without swapping targets, so the next
                // pass reads the same input.
                if (program == null) {
                    continue;
                }
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffers[output]);
                bind(program, input, invProjection, invView, viewProjection);
                // The pass's own uniforms and extra textures are set after bind's shared ones.
                pass.setup().accept(binder);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                input = textures[output];
                output ^= 1;
            }

            // Capture a held frame once freeze or afterimage starts; release it
            // when both have ended.
            if ((screen.freeze > 0.5F || screen.afterimage > 0.001F) && !holding) {
                // With no pass applied, the source is the native-size snapshot; otherwise it is
                // the last FX-size ping-pong target. The two cases therefore blit from different
                // sizes.
                boolean fromScene = input == snapshotColor;
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER,
                        fromScene ? snapshotFramebuffer : framebuffers[output ^ 1]);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, holdFbo);
                // Either way, the hold is stored at FX size and scaled with linear filtering.
                GL30.glBlitFramebuffer(0, 0, fromScene ? width : fxWidth, fromScene ? height : fxHeight,
                        0, 0, fxWidth, fxHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
                holding = true;
            } else if (screen.freeze <= 0.5F && screen.afterimage <= 0.001F) {
                // Holding stays on while either effect is active, so the held image is not
                // recaptured in the middle of an effect.
                holding = false;
            }

            // Auto exposure is the bloom pyramid's own bottom mip, so the HDR
            // core is only worth tracking while bloom runs.
            int bloom = screen.bloom > 0.001F && !frozen ? bloom(input, screen, invProjection, invView, viewProjection) : 0;

            // Below native size, keep a downscaled copy of the scene for the composite.
            if (upscaled) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, snapshotFramebuffer);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneLowFbo);
                GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, fxWidth, fxHeight,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            }
            // The composite draws into the main framebuffer at native size, so it upscales from FX
            // size in one draw.
            ShaderProgram composite = program("composite");
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFramebuffer);
            GL11.glViewport(0, 0, width, height);
            if (composite == null) {
                // Without a composite program, the last pass output is blitted back as it is. If
                // no pass ran, the main target already holds the scene and is left untouched.
                if (input != snapshotColor) {
                    GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffers[output ^ 1]);
                    GL30.glBlitFramebuffer(0, 0, fxWidth, fxHeight, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
                }
            } else {
                // Unit 0 gets the final pass output, or the hold when frozen. Units 1 to 5 are
                // then set for the composite's extra samplers; bind() kept them free by starting
                // the binder at unit 6.
                bind(composite, input, invProjection, invView, viewProjection);
                bindAux(bloom);
                bindUnit(1, snapshotColor, "SceneSampler");
                bindUnit(3, sceneLowTex, "SceneLowSampler");
                // ExposureSampler gets the smallest bloom-down level, or 0 when bloom did not run;
                // AutoExposure follows the same condition.
                bindUnit(4, bloom != 0 ? bloomDownTex[BLOOM_LEVELS - 1] : 0, "ExposureSampler");
                bindUnit(5, holdTex, "HoldSampler");
                binder.f1("AutoExposure", bloom != 0 ? 1.0F : 0.0F);
                // Example: upscaled and not frozen with synthetic at 0.3 gives 0.7; a synthetic of
                // 1 or more gives 0.
                binder.f1("Upscaled", upscaled && !frozen ? 1.0F - Math.min(1.0F, screen.synthetic) : 0.0F);
                // Afterimage is off while the held frame is frozen.
                binder.f4("Grade", screen.contrast, screen.grain, holding && !frozen ? screen.afterimage : 0.0F, screen.keepHot);
                binder.f2("OutSize", width, height);
                binder.f1("Bloom", bloom != 0 ? screen.bloom : 0.0F);
                binder.f4("Impact", screen.impact, screen.impactMode, screen.impactX, screen.impactY);
                binder.f1("Shake", screen.shake);
                binder.f1("Aberration", screen.aberration);
                binder.f1("Desaturate", screen.desaturate);
                binder.f1("ZoomBlur", screen.zoomBlur);
                binder.f4("Flash", screen.flashR, screen.flashG, screen.flashB, screen.flash);
                binder.f4("Vignette", screen.vignetteR, screen.vignetteG, screen.vignetteB, screen.vignette);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            }
            // Ends the timing window before the tape runs, so tape copies are not counted in
            // gpuMs.
            endTimer();
            // The tape records after the composite, so stored frames hold the finished image.
            tape(screen, now, invProjection, invView, viewProjection);
        } catch (RuntimeException exception) {
            ReAuthCore.LOGGER.error("Re:AuthCore post-processing failed", exception);
            CoreFx.problem("the effects renderer", String.valueOf(exception));
        } finally {
            // Also runs on the early returns, so the tape-only path restores state too.
            state.restore();
        }
    }

    // The rewind tape: keeps recent frames at quarter size and, while
    // rewinding, draws a past frame back over the main target.
    private void tape(ScreenFx screen, long now, Matrix4f invProjection, Matrix4f invView, Matrix4f viewProjection) {
        // With the tape off, frames are neither recorded nor replayed.
        if (screen.tape < 0.5F) {
            // Release the tape after a long idle stretch.
            if (tapeFbo != 0 && ++tapeIdle > 600) {
                releaseTape();
            }
            return;
        }
        tapeIdle = 0;
        // Tape keeps its own (smaller) frames to bound memory and bandwidth.
        int w = Math.max(2, width / 4);
        int h = Math.max(2, height / 4);
        // Example: 1920x1080 stores frames at 480x270. A size change throws away all stored
        // frames, since they no longer match.
        if (tapeFbo == 0 || tapeW != w || tapeH != h) {
            releaseTape();
            tapeFbo = GL30.glGenFramebuffers();
            for (int i = 0; i < TAPE_FRAMES; i++) {
                tapeTex[i] = GL11.glGenTextures();
                colorTexture(tapeTex[i], w, h);
            }
            tapeW = w;
            tapeH = h;
            tapeHead = 0;
            tapeCount = 0;
        }
        // A non-negative rewind value replays the frame that many seconds back instead of
        // recording. Recording resumes once the value goes negative.
        if (screen.rewind >= 0.0F && tapeCount > 0) {
            ShaderProgram rewind = program("rewind");
            if (rewind != null) {
                // The replay draws over the final composite image on the main target.
                int frame = tapeFrame(screen.rewind);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFramebuffer);
                GL11.glViewport(0, 0, width, height);
                bind(rewind, tapeTex[frame], invProjection, invView, viewProjection);
                binder.f4("R0", gameTime, screen.rewindTear, screen.rewind, 0.0F);
                binder.f2("OutSize", width, height);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            }
            // Returns even when the rewind program is missing, so no frames are recorded during a
            // rewind.
            return;
        }
        // Frames closer than 33 ms to the last stored one are dropped, which keeps the store rate
        // near 30 per second whatever the frame rate.
        if (now - tapeLast < TAPE_STEP_NS) {
            return;
        }
        tapeLast = now;
        // Copies the finished main image rather than the snapshot, so stored frames include the
        // effects.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFramebuffer);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, tapeFbo);
        // One framebuffer serves every slot; the slot's texture is attached just before each copy.
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tapeTex[tapeHead], 0);
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, tapeW, tapeH, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
        tapeAt[tapeHead] = now;
        // Once all 64 slots are filled, the oldest slot is overwritten.
        tapeHead = (tapeHead + 1) % TAPE_FRAMES;
        tapeCount = Math.min(tapeCount + 1, TAPE_FRAMES);
    }

    // The index of the oldest stored frame no older than secondsAgo before the
    // newest one, walking newest-first.
    private int tapeFrame(float secondsAgo) {
        // With tapeCount at 0 this still returns a slot index, so both callers check tapeCount
        // before using the result.
        int newest = (tapeHead - 1 + TAPE_FRAMES) % TAPE_FRAMES;
        // Example with frames 33 ms apart and secondsAgo 0.1: want lies 100 ms before the newest
        // frame. The walk accepts frames 0, 33, 66 and 99 ms back, stops at 132, and returns the
        // 99 ms frame. A value of 0 returns the newest frame; more seconds than are stored returns
        // the oldest.
        long want = tapeAt[newest] - (long) (secondsAgo * 1_000_000_000.0);
        int best = newest;
        for (int i = 0; i < tapeCount; i++) {
            int index = (newest - i + TAPE_FRAMES) % TAPE_FRAMES;
            if (tapeAt[index] < want) {
                break;
            }
            best = index;
        }
        return best;
    }

    /**
     * Also resets tapeCount, so Binder.tape falls back to the snapshot afterwards. tapeW and tapeH
     * keep their old values, but a tapeFbo of 0 forces a rebuild anyway.
     */
    private void releaseTape() {
        if (tapeFbo == 0) {
            return;
        }
        GL30.glDeleteFramebuffers(tapeFbo);
        for (int i = 0; i < TAPE_FRAMES; i++) {
            GL11.glDeleteTextures(tapeTex[i]);
            tapeTex[i] = 0;
        }
        tapeFbo = 0;
        tapeCount = 0;
    }

    // Adaptive scale: drop at once when the measured GPU time is over budget,
    // recover gradually when there is headroom. Idle frames creep back to full
    // resolution.
    private void pace(boolean busy) {
        // Example: starting from 0.5, idle frames multiply by 1.05 and reach 1.0 after 15 frames.
        if (!busy) {
            dynamic = Math.min(1.0, dynamic * 1.05);
            return;
        }
        // Only a frame that follows a timed frame has a sample; other frames leave dynamic
        // unchanged.
        if (gpuMs > 0.0) {
            // The target is 16 ms. If GPU time scales with dynamic, then dynamic * 16 / gpuMs is
            // the level that would take 16 ms. Example: dynamic 1.0 with 20 ms measured gives 0.8.
            double want = Mth.m_14008_(dynamic * 16.0 / gpuMs, 0.25, 1.0);
            // A lower want is taken at once; a higher one closes a third of the gap. Example:
            // moving from 0.5 toward 0.8, the next value is 0.599.
            double next = want < dynamic ? want : dynamic + (want - dynamic) * 0.33;
            dynamic = Mth.m_14008_(next, 0.25, 1.0);
            // Every sixth sample is logged.
            if (++gpuSamples % 6 == 0) {
                AutoLogs.info(ReAuthCore.LOGGER, "Re:AuthCore FX gpu {} ms at {}% budget",
                        Math.round(gpuMs * 10.0) / 10.0, Math.round(dynamic * 100.0));
            }
            // Clears the sample so the same measurement is not applied twice.
            gpuMs = 0.0;
        }
    }

    // Measures GPU time on every 8th busy frame; glFinish on both ends makes
    // the wall-clock interval cover the GPU work.
    private void beginTimer(boolean busy) {
        // gpuFrame counts only busy frames, so idle frames do not shift the sampling schedule.
        timing = busy && (++gpuFrame % 8 == 0);
        if (timing) {
            GL11.glFinish();
            gpuStart = System.nanoTime();
        }
    }

    private void endTimer() {
        if (timing) {
            GL11.glFinish();
            // Converts the interval from nanoseconds to milliseconds.
            gpuMs = (System.nanoTime() - gpuStart) / 1_000_000.0;
            timing = false;
        }
    }

    // Down/up bloom chain. Returns the blurred bloom texture, or 0 when a
    // program failed to build.
    private int bloom(int source, ScreenFx screen, Matrix4f invProjection, Matrix4f invView, Matrix4f viewProjection) {
        // Both programs are needed; if either is missing, bloom is skipped rather than run
        // halfway.
        ShaderProgram down = program("bloom_down");
        ShaderProgram up = program("bloom_up");
        if (down == null || up == null) {
            return 0;
        }
        // The first down level reads the input at FX size; each later level reads the level before
        // it.
        int input = source;
        int inputW = fxWidth;
        int inputH = fxHeight;
        // Example at a 1920x1080 FX size: the down passes write 960x540, 480x270, 240x135, 120x67
        // and 60x33. Each pass is given the texel size of the level it reads.
        for (int i = 0; i < BLOOM_LEVELS; i++) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bloomDownFbo[i]);
            GL11.glViewport(0, 0, bloomSize[i][0], bloomSize[i][1]);
            bind(down, input, invProjection, invView, viewProjection);
            // Down passes also get the raw scene as AuxSampler on unit 2.
            bindAux(snapshotColor);
            binder.f2("TexelSize", 1.0F / inputW, 1.0F / inputH);
            // Only the first level gets the prefilter.
            binder.f1("Prefilter", i == 0 ? 1.0F : 0.0F);
            binder.f1("Synthetic", screen.synthetic);
            // Mask by alpha when the input is not the raw scene.
            binder.f1("MaskAlpha", source != snapshotColor ? 1.0F : 0.0F);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            // Each level's output becomes the next level's input, together with its size.
            input = bloomDownTex[i];
            inputW = bloomSize[i][0];
            inputH = bloomSize[i][1];
        }
        // Up passes start from the smallest down level and walk back to level 0. bloomUp[3] reads
        // bloomDown[4] and gets bloomDown[3] as AuxSampler, and so on, so the result is bloomUp[0]
        // at half the FX size.
        for (int i = BLOOM_LEVELS - 2; i >= 0; i--) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bloomUpFbo[i]);
            GL11.glViewport(0, 0, bloomSize[i][0], bloomSize[i][1]);
            bind(up, input, invProjection, invView, viewProjection);
            bindAux(bloomDownTex[i]);
            binder.f2("TexelSize", 1.0F / inputW, 1.0F / inputH);
            binder.f1("Radius", Math.max(1.0F, screen.bloomRadius));
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            input = bloomUpTex[i];
            inputW = bloomSize[i][0];
            inputH = bloomSize[i][1];
        }
        // After the up loop, input is bloomUpTex[0].
        return input;
    }

    /**
     * Binds a texture on a fixed unit and sets the named sampler of the program last passed to
     * bind(), so it must follow a bind() call.
     */
    private void bindUnit(int unit, int texture, String name) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int location = binder.program.location(name);
        if (location >= 0) {
            GL20.glUniform1i(location, unit);
        }
    }

    /**
     * Unit 2 is the shared auxiliary slot; a later call replaces the previous aux texture.
     */
    private void bindAux(int texture) {
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int location = binder.program.location("AuxSampler");
        if (location >= 0) {
            GL20.glUniform1i(location, 2);
        }
    }

    // Reads one depth texel from the main target and from the snapshot and
    // logs both with the GL error state, reporting a mismatch as a problem.
    private void diagnose() {
        FloatBuffer pixel = BufferUtils.createFloatBuffer(4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFramebuffer);
        // Both reads sample the same texel, at half the width and a third of the height. The GL
        // error is read after both reads, so it covers them.
        GL11.glReadPixels(width / 2, height / 3, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, pixel);
        float main = pixel.get(0);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, snapshotFramebuffer);
        pixel.clear();
        GL11.glReadPixels(width / 2, height / 3, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, pixel);
        float snapshot = pixel.get(0);
        int error = GL11.glGetError();
        AutoLogs.info(ReAuthCore.LOGGER,
                "Re:AuthCore FX diagnostic: {}x{} fx {}x{} depthFormat=0x{} mainDepth={} snapshotDepth={} "
                        + "glError=0x{}", width, height, fxWidth, fxHeight, Integer.toHexString(depthFormat),
                main, snapshot, Integer.toHexString(error));
        // A difference above 0.001 is reported; the log line is written either way.
        if (Math.abs(main - snapshot) > 0.001F) {
            CoreFx.problem("the depth copy", "main " + main + ", copy " + snapshot
                    + ", glError 0x" + Integer.toHexString(error));
        }
    }

    // Builds the named program and draws it once into 1x1 scratch targets so
    // its first-use cost is paid ahead of time.
    public boolean warm(String name) {
        // State is restored on every return, including a build failure.
        GlState saved = GlState.capture();
        try {
            ShaderProgram program = program(name);
            if (program == null) {
                return false;
            }
            // Created once. The two targets are 1x1, so the draws cost almost nothing.
            if (warmVao == 0) {
                warmVao = GL30.glGenVertexArrays();
                // One HDR and one 8-bit scratch target.
                for (int i = 0; i < 2; i++) {
                    warmFbo[i] = GL30.glGenFramebuffers();
                    warmTex[i] = GL11.glGenTextures();
                    if (i == 0) {
                        hdrTexture(warmTex[i], 1, 1);
                    } else {
                        colorTexture(warmTex[i], 1, 1);
                    }
                    attachColor(warmFbo[i], warmTex[i]);
                }
            }
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            GL11.glViewport(0, 0, 1, 1);
            GL30.glBindVertexArray(warmVao);
            // No uniforms or textures are set; the draw only needs the program in use.
            GL20.glUseProgram(program.id);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, warmFbo[0]);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, warmFbo[1]);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            // Waits for the draws to finish, so the cost is paid here rather than on the first
            // real frame.
            GL11.glFinish();
            return true;
        } finally {
            saved.restore();
        }
    }

    /**
     * True only after a build of that name has failed, and until clearPrograms runs.
     */
    public boolean broken(String name) {
        return broken.contains(name);
    }

    /**
     * Clearing broken as well lets failed programs be retried on their next use.
     */
    public void clearPrograms() {
        programs.values().forEach(ShaderProgram::close);
        programs.clear();
        broken.clear();
    }

    private ShaderProgram program(String name) {
        ShaderProgram program = programs.get(name);
        // A broken name is not rebuilt, so a failing shader is reported once rather than every
        // frame.
        if (program == null && !broken.contains(name)) {
            try {
                program = ShaderProgram.compile(name, ShaderProgram.readSource(name));
                programs.put(name, program);
                AutoLogs.info(ReAuthCore.LOGGER, "Re:AuthCore compiled FX shader {}", name);
            } catch (Exception exception) {
                // The failure is recorded before it is reported, and null is returned to the
                // caller.
                broken.add(name);
                ReAuthCore.LOGGER.error("Re:AuthCore could not build FX shader {}: {}", name, exception.getMessage());
                CoreFx.problem("effect " + name, String.valueOf(exception.getMessage()));
            }
        }
        return program;
    }

    /**
     * Shared setup for every full-screen draw. It activates the program, puts the color input on
     * unit 0 and the depth snapshot on unit 1, and uploads the matrices, the FX size and the time.
     * Callers then add their own uniforms through binder.
     */
    private void bind(ShaderProgram program, int colorTexture, Matrix4f invProjection, Matrix4f invView, Matrix4f viewProjection) {
        GL20.glUseProgram(program.id);
        binder.program = program;
        // Units 0 to 5 are reserved for fixed samplers, so Binder.glTexture starts at 6.
        binder.nextUnit = 6;
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTexture);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, snapshotDepth);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        set1i(program.location("DiffuseSampler"), 0);
        set1i(program.location("DepthSampler"), 1);
        setMatrix(program.location("InvProj"), invProjection);
        setMatrix(program.location("InvView"), invView);
        setMatrix(program.location("ViewProj"), viewProjection);
        // OutSize defaults to the FX size. The composite, rewind and glow draws overwrite it with
        // their own size afterwards.
        binder.f2("OutSize", fxWidth, fxHeight);
        binder.f1("GTime", gameTime);
    }

    /**
     * Creates all GL objects on the first call, reallocates sized textures when needed, and
     * re-attaches the main target's current textures to mainFramebuffer.
     */
    private void ensureTargets(int newWidth, int newHeight, int newFxWidth, int newFxHeight,
                                int mainColor, int mainDepth) {
        // The texture allocations below pass no data, so no pixel-unpack
        // buffer may be bound while they run.
        int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        try {
            // A vao of 0 marks the very first call. Names are generated once and reused across
            // resizes.
            if (vao == 0) {
                vao = GL30.glGenVertexArrays();
                for (int i = 0; i < 2; i++) {
                    framebuffers[i] = GL30.glGenFramebuffers();
                    textures[i] = GL11.glGenTextures();
                }
                mainFramebuffer = GL30.glGenFramebuffers();
                snapshotFramebuffer = GL30.glGenFramebuffers();
                snapshotColor = GL11.glGenTextures();
                snapshotDepth = GL11.glGenTextures();
                // Filtering and compare mode are set on the sampler rather than the texture, so
                // copyDepth can read a depth texture it does not own without changing it.
                depthSampler = GL33.glGenSamplers();
                GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_EDGE);
                GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_EDGE);
                GL33.glSamplerParameteri(depthSampler, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
                sceneLowFbo = GL30.glGenFramebuffers();
                sceneLowTex = GL11.glGenTextures();
                holdFbo = GL30.glGenFramebuffers();
                holdTex = GL11.glGenTextures();
                for (int i = 0; i < BLOOM_LEVELS; i++) {
                    bloomDownFbo[i] = GL30.glGenFramebuffers();
                    bloomDownTex[i] = GL11.glGenTextures();
                    bloomUpFbo[i] = GL30.glGenFramebuffers();
                    bloomUpTex[i] = GL11.glGenTextures();
                }
            }
            // Reading the depth texture's internal format lets the snapshot depth match it and
            // selects the right attachment point.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, mainDepth);
            int format = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
            // Reallocate when the window, the FX size or the depth format changes.
            if (newWidth != width || newHeight != height || format != depthFormat
                    || newFxWidth != fxWidth || newFxHeight != fxHeight) {
                width = newWidth;
                height = newHeight;
                fxWidth = newFxWidth;
                fxHeight = newFxHeight;
                depthFormat = format;
                allocate();
            }

            // Done every frame, because the main target's texture ids are passed in fresh and may
            // differ from the last frame.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainFramebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, mainColor, 0);
            // attachDepth first clears the other attachment point, so switching between depth and
            // depth-stencil does not leave both attached.
            attachDepth(mainDepth, isDepthStencil(depthFormat));
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            // Throws IllegalStateException when the framebuffer is incomplete; render catches it.
            check("main");
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
        }
    }

    /**
     * Sizes every FX and native target from the current fields, which ensureTargets sets just
     * before calling it.
     */
    private void allocate() {
        for (int i = 0; i < 2; i++) {
            colorTexture(textures[i], fxWidth, fxHeight);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffers[i]);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, textures[i], 0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            check("ping-pong");
        }
        for (int i = 0; i < BLOOM_LEVELS; i++) {
            // Each level halves the previous one, rounding down, with a minimum of one pixel.
            int w = Math.max(1, fxWidth >> (i + 1));
            int h = Math.max(1, fxHeight >> (i + 1));
            bloomSize[i][0] = w;
            bloomSize[i][1] = h;
            hdrTexture(bloomDownTex[i], w, h);
            attachColor(bloomDownFbo[i], bloomDownTex[i]);
            hdrTexture(bloomUpTex[i], w, h);
            attachColor(bloomUpFbo[i], bloomUpTex[i]);
        }
        colorTexture(sceneLowTex, fxWidth, fxHeight);
        attachColor(sceneLowFbo, sceneLowTex);
        colorTexture(holdTex, fxWidth, fxHeight);
        attachColor(holdFbo, holdTex);
        // A resized hold would replay a frame the old geometry cannot fill.
        holding = false;
        // The snapshot color stays at native size because it is blitted pixel for pixel from the
        // main target.
        colorTexture(snapshotColor, width, height);
        boolean stencil = isDepthStencil(depthFormat);
        // Keep the main depth's format when it is a known depth format,
        // otherwise fall back to 32-bit float depth.
        int snapshotDepthFormat = switch (depthFormat) {
            case GL14.GL_DEPTH_COMPONENT16, GL14.GL_DEPTH_COMPONENT24, GL14.GL_DEPTH_COMPONENT32,
                 GL30.GL_DEPTH24_STENCIL8, GL30.GL_DEPTH_COMPONENT32F,
                 GL30.GL_DEPTH32F_STENCIL8 -> depthFormat;
            default -> GL30.GL_DEPTH_COMPONENT32F;
        };
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, snapshotDepth);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        // Depth-stencil formats need the matching packed upload type, and the 32F-stencil format
        // takes its own.
        if (stencil) {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, snapshotDepthFormat, width, height, 0,
                    GL30.GL_DEPTH_STENCIL, snapshotDepthFormat == GL30.GL_DEPTH32F_STENCIL8
                            ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV : GL30.GL_UNSIGNED_INT_24_8, 0L);
        } else {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, snapshotDepthFormat, width, height, 0,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
        }
        // Color and depth share one framebuffer, so a single read binding serves both the color
        // blit and the depth readback in diagnose.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, snapshotFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, snapshotColor, 0);
        attachDepth(snapshotDepth, stencil);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        check("snapshot");
    }

    // HDR targets for bloom: 16-bit float keeps highlights above 1.0 alive
    // through the down/up blurs.
    private static void hdrTexture(int texture, int w, int h) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, w, h, 0, GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
    }

    private static void attachColor(int fbo, int texture) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        check("bloom");
    }

    // 8-bit linear-filtered color target.
    private static void colorTexture(int texture, int w, int h) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
    }

    /**
     * Copies the main color at native size with nearest filtering, then copies depth into the same
     * framebuffer. The draw binding must still be snapshotFramebuffer when copyDepth runs, because
     * copyDepth writes into whatever framebuffer is bound for drawing.
     */
    private void snapshot(int source) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFramebuffer);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, snapshotFramebuffer);
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // Use the kept world depth when one was taken at this size.
        boolean kept = depthKept && keptWidth == width && keptHeight == height;
        // Example: a depth kept at 1920x1080 is used only while the target is still 1920x1080;
        // after a resize the live depth is copied instead.
        copyDepth(kept ? keptDepth : source, width, height);
        // A kept depth serves one snapshot only.
        depthKept = false;
    }

    // Drops any kept depth so the next snapshot copies the live depth.
    public void forgetKeptDepth() {
        depthKept = false;
    }

    // Copies the world depth into its own target so the next snapshot can use
    // it instead of the live depth.
    public void keepSceneDepth() {
        RenderTarget target = Minecraft.m_91087_().m_91385_();
        int mainDepth = target.m_83980_();
        // depth_copy is required here because copyDepth's blit fallback would read from whatever
        // read framebuffer the caller had bound. vao must exist too, since copyDepth draws with
        // it.
        if (mainDepth <= 0 || vao == 0 || program("depth_copy") == null) {
            return;
        }
        GlState state = GlState.capture();
        int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        try {
            if (keptDepthFbo == 0) {
                keptDepthFbo = GL30.glGenFramebuffers();
                keptDepth = GL11.glGenTextures();
            }
            // Reallocated only when the target size changes.
            if (keptWidth != target.f_83915_ || keptHeight != target.f_83916_) {
                keptWidth = target.f_83915_;
                keptHeight = target.f_83916_;
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, keptDepth);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
                // The kept copy is always 32-bit float depth, whatever the main depth format.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, keptWidth, keptHeight, 0,
                        GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, keptDepthFbo);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                        GL11.GL_TEXTURE_2D, keptDepth, 0);
                // A depth-only framebuffer has no color buffer to draw to or read from, so both
                // are set to none.
                GL11.glDrawBuffer(GL11.GL_NONE);
                GL11.glReadBuffer(GL11.GL_NONE);
                check("kept depth");
            }
            // Sets the destination that copyDepth writes into.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, keptDepthFbo);
            copyDepth(mainDepth, keptWidth, keptHeight);
            depthKept = true;
        } catch (RuntimeException exception) {
            ReAuthCore.LOGGER.error("Re:AuthCore could not keep the scene's depth", exception);
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
            state.restore();
        }
    }

    // Copies the source depth texture into the framebuffer bound for drawing,
    // with the depth_copy shader, or a depth blit when that shader is missing.
    private void copyDepth(int source, int w, int h) {
        ShaderProgram program = program("depth_copy");
        if (program == null) {
            GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            return;
        }
        // GlState does not track the depth func, so it is saved and restored here.
        int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        GL11.glViewport(0, 0, w, h);
        GL11.glColorMask(false, false, false, false);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        // With the depth test on, GL_ALWAYS and depth writes enabled, every covered fragment
        // writes its depth, while color writes stay masked off.
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_ALWAYS);
        GL11.glDepthMask(true);

        GL20.glUseProgram(program.id);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, source);
        // For this one draw, the sampler overrides the source texture's filtering and comparison
        // on unit 1; it is unbound right after.
        GL33.glBindSampler(1, depthSampler);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        set1i(program.location("DepthSampler"), 1);
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GL33.glBindSampler(1, 0);

        // Leaves the depth test off, depth writes off and all color writes on, the state the
        // full-screen passes expect.
        GL11.glDepthFunc(depthFunc);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glColorMask(true, true, true, true);
    }

    /**
     * Only the two packed formats count as depth-stencil; every other format is attached as plain
     * depth.
     */
    private static boolean isDepthStencil(int format) {
        return format == GL30.GL_DEPTH24_STENCIL8 || format == GL30.GL_DEPTH32F_STENCIL8;
    }

    private static void attachDepth(int texture, boolean stencil) {
        if (stencil) {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D, texture, 0);
        } else {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, texture, 0);
        }
    }

    private static void check(String label) {
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Incomplete " + label + " framebuffer: " + status);
        }
    }

    private static void set1i(int location, int value) {
        if (location >= 0) {
            GL20.glUniform1i(location, value);
        }
    }

    /**
     * Skips the upload for an absent uniform. JOML writes the matrix column-major, which matches
     * transpose=false.
     */
    private void setMatrix(int location, Matrix4f matrix) {
        if (location < 0) {
            return;
        }
        matrixBuffer.clear();
        matrix.get(matrixBuffer);
        GL20.glUniformMatrix4fv(location, false, matrixBuffer);
    }

    /**
     * Snapshot of the GL state the renderer changes: framebuffers, program, vertex array, active
     * unit, the 2D texture and sampler on units 0 to 15, viewport, four toggles, and the depth and
     * color write masks. It does not include blend functions or the depth func, so finishGlow and
     * copyDepth save those themselves.
     */
    private static final class GlState {
        static final int UNITS = 16;

        final int drawFbo;
        final int readFbo;
        final int program;
        final int vao;
        final int activeTexture;
        final int[] textures;
        final int[] samplers;
        final int[] viewport;
        final boolean depthTest;
        final boolean blend;
        final boolean cull;
        final boolean scissor;
        final boolean depthMask;
        final boolean[] colorMask;

        static GlState capture() {
            return new GlState();
        }

        /**
         * Selects each unit to read its bindings, then reselects the saved active unit, so
         * capturing leaves the state as it found it.
         */
        private GlState() {
            IntBuffer viewport = BufferUtils.createIntBuffer(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            this.viewport = new int[] { viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3) };
            drawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            readFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
            activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            textures = new int[UNITS];
            samplers = new int[UNITS];
            for (int unit = 0; unit < UNITS; unit++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                textures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                samplers[unit] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            }
            GL13.glActiveTexture(activeTexture);
            depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            blend = GL11.glIsEnabled(GL11.GL_BLEND);
            cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
            scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            ByteBuffer mask = BufferUtils.createByteBuffer(16);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
            colorMask = new boolean[] { mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0 };
        }

        void restore() {
            toggle(GL11.GL_DEPTH_TEST, depthTest);
            toggle(GL11.GL_BLEND, blend);
            toggle(GL11.GL_CULL_FACE, cull);
            toggle(GL11.GL_SCISSOR_TEST, scissor);
            GL11.glDepthMask(depthMask);
            GL11.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            // Rebinds each unit's texture and sampler, then reselects the saved active unit.
            for (int unit = 0; unit < UNITS; unit++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[unit]);
                GL33.glBindSampler(unit, samplers[unit]);
            }
            GL13.glActiveTexture(activeTexture);
            // Draw and read bindings are restored separately, since the renderer often leaves them
            // pointing at different framebuffers.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }

        private static void toggle(int capability, boolean enabled) {
            if (enabled) {
                GL11.glEnable(capability);
            } else {
                GL11.glDisable(capability);
            }
        }
    }

    // Identity matrices for the passes that have no world to unproject: the
    // aura glow only blurs a 2D mask and never reads position or view.
    private static final Matrix4f IDENTITY = new Matrix4f();

    /**
     * Glow objects, kept apart from the FX targets: a native-size mask with the main depth
     * attached, and two half-size blur targets.
     */
    private int glowVao;
    private int glowMaskFbo;
    private int glowMaskTex;
    private int glowW;
    private int glowH;
    private final int[] glowFbo = new int[2];
    private final int[] glowTex = new int[2];

    /**
     * Through program(), this also compiles both programs on the first call.
     */
    boolean glowReady() {
        return program("aura_blur") != null && program("aura_glow") != null;
    }

    // Phase 1: start a fresh glow mask. Attaches the main target's depth so the
    // figure's silhouette falls out of a depth test against the live scene.
    boolean beginGlowMask() {
        RenderTarget target = Minecraft.m_91087_().m_91385_();
        int mainDepth = target.m_83980_();
        // Returns false without changing state when the main target has no depth or a glow program
        // cannot be built.
        if (mainDepth <= 0 || !glowReady()) {
            return false;
        }
        GlState state = GlState.capture();
        int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        try {
            if (glowVao == 0) {
                glowVao = GL30.glGenVertexArrays();
                glowMaskFbo = GL30.glGenFramebuffers();
                glowMaskTex = GL11.glGenTextures();
                for (int i = 0; i < 2; i++) {
                    glowFbo[i] = GL30.glGenFramebuffers();
                    glowTex[i] = GL11.glGenTextures();
                }
            }
            // Resized when the main target's size changes. The mask is native size; the blur
            // targets are half of it.
            if (glowW != target.f_83915_ || glowH != target.f_83916_) {
                glowW = target.f_83915_;
                glowH = target.f_83916_;
                colorTexture(glowMaskTex, glowW, glowH);
                for (int i = 0; i < 2; i++) {
                    colorTexture(glowTex[i], Math.max(1, glowW / 2), Math.max(1, glowH / 2));
                    attachColor(glowFbo[i], glowTex[i]);
                }
            }

            GL11.glBindTexture(GL11.GL_TEXTURE_2D, mainDepth);
            int format = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, glowMaskFbo);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, glowMaskTex, 0);
            // Re-attached on every call, since the main depth texture and its format may differ
            // between frames.
            attachDepth(mainDepth, isDepthStencil(format));
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            check("aura mask");

            GL11.glColorMask(true, true, true, true);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            // Only color is cleared. The attached depth is the live scene depth and must stay
            // intact for the depth test.
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            return true;
        } catch (RuntimeException exception) {
            ReAuthCore.LOGGER.error("Re:AuthCore could not prepare the aura glow", exception);
            CoreFx.problem("the aura glow", String.valueOf(exception));
            return false;
        } finally {
            // Restore the caller's pixel-unpack buffer.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
            // State is restored here, so the mask is not left bound; the caller must call
            // bindGlowMask before drawing into it.
            state.restore();
        }
    }

    // Binds the glow mask so following geometry draws into it.
    void bindGlowMask() {
        // Binds the mask for both reading and drawing; the caller restores its own framebuffer
        // afterwards.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, glowMaskFbo);
    }

    // Phase 2: blur the mask at half size, then add a tinted halo and rim onto
    // the main target.
    void finishGlow(int rimRgb, float blurRadiusPx, float boost, float rimPx, float rimBoost, float insideRim) {
        ShaderProgram blurProgram = program("aura_blur");
        ShaderProgram glowProgram = program("aura_glow");
        if (blurProgram == null || glowProgram == null) {
            return;
        }
        GlState state = GlState.capture();
        // GlState does not track blend functions, so save them here.
        int[] blendState = {
            GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
            GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
            GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
            GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA)
        };
        try {
            // Fullscreen passes: no depth test, blending, culling or scissor.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            // Write every channel and clear sampler objects on the units used.
            GL11.glColorMask(true, true, true, true);
            for (int unit = 0; unit < 6; unit++) {
                GL33.glBindSampler(unit, 0);
            }
            GL30.glBindVertexArray(glowVao);

            // Separable blur at half resolution: horizontal, then vertical.
            int halfWidth = Math.max(1, glowW / 2);
            int halfHeight = Math.max(1, glowH / 2);
            // Radii are given for a 1080-pixel-tall screen and scale with its height.
            float pixel = glowH / 1080.0F;
            // Horizontal pass: it reads the native-size mask, so the step is one native texel
            // along x.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, glowFbo[0]);
            GL11.glViewport(0, 0, halfWidth, halfHeight);
            bind(blurProgram, glowMaskTex, IDENTITY, IDENTITY, IDENTITY);
            // Example: at 1440 pixels tall, pixel is 1.333, so a blurRadiusPx of 8 becomes 10.67.
            binder.f4("P0", 1.0F / glowW, 0.0F, blurRadiusPx * pixel, 0.0F);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, glowFbo[1]);
            bind(blurProgram, glowTex[0], IDENTITY, IDENTITY, IDENTITY);
            // Vertical pass: it reads the half-size result, so the step is one half-size texel and
            // the radius is halved to keep the same on-screen size; 10.67 becomes 5.33.
            binder.f4("P0", 0.0F, 1.0F / halfHeight, blurRadiusPx * pixel * 0.5F, 0.0F);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

            // Add halo and rim onto the main target.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, Minecraft.m_91087_().m_91385_().f_83920_);
            GL11.glViewport(0, 0, glowW, glowH);
            GL11.glEnable(GL11.GL_BLEND);
            // Additive color; the destination alpha is left unchanged.
            GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE);
            bind(glowProgram, glowMaskTex, IDENTITY, IDENTITY, IDENTITY);
            bindAux(glowTex[1]);
            binder.f2("OutSize", glowW, glowH);
            // Unpacks the RGB value, so 0xFF8000 gives 1.0, 0.502 and 0.0. The rim width is scaled
            // like the blur and kept at 0.5 or more.
            binder.f4("P0", ((rimRgb >> 16) & 0xFF) / 255.0F, ((rimRgb >> 8) & 0xFF) / 255.0F,
                    (rimRgb & 0xFF) / 255.0F, Math.max(0.5F, rimPx * pixel));
            binder.f4("P1", boost, insideRim, rimBoost, 0.0F);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        } catch (RuntimeException exception) {
            ReAuthCore.LOGGER.error("Re:AuthCore aura glow failed", exception);
            CoreFx.problem("the aura glow", String.valueOf(exception));
        } finally {
            // Restores the blend functions first; GlState then restores the blend toggle and the
            // rest.
            GL14.glBlendFuncSeparate(blendState[0], blendState[1], blendState[2], blendState[3]);
            state.restore();
        }
    }
}
