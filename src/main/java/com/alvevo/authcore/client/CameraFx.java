package com.alvevo.authcore.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.alvevo.authcore.cinema.CinemaMath;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The camera the server sometimes wants to move: shake, zoom, an offset view and a held
 * frame.
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class CameraFx {

    private CameraFx() {}

    /* ---------------- shake ----------------------------------------------- */

    private static int shakeTime = 0;
    private static float shakeStrength = 0;
    private static float shakeFreq = 3.0f;

    public static void shake(int ticks, float strength, float frequency) {
        // the harder hit wins rather than the later one
        if (strength > shakeStrength) {
            shakeStrength = strength;
            shakeTime = ticks;
            shakeFreq = frequency;
        }
    }

    public static void shake(int ticks, float strength) { shake(ticks, strength, 3.0f); }

    /* ---------------- zoom ------------------------------------------------- */

    // divides the field of view, so above 1 is a zoom in
    private static float zoomTarget = 1.0f;
    private static float zoomInCurve = 0.0f, zoomOutCurve = 0.0f;
    private static float zoomNow = 1.0f, zoomPrev = 1.0f;
    private static int zoomIn = 0, zoomOut = 0, zoomLeft = 0;

    /** Close in and pull back, on a curve each way. */
    public static void zoom(float amount, int inTicks, float inCurve, int outTicks, float outCurve) {
        zoomTarget = amount;
        // At least one tick each way, so the divisions by zoomIn and zoomOut in onTick are never
        // by zero.
        zoomIn = Math.max(1, inTicks);
        zoomOut = Math.max(1, outTicks);
        zoomInCurve = inCurve;
        zoomOutCurve = outCurve;
        zoomLeft = zoomIn + zoomOut;
        // Restarts from no zoom, cutting off any zoom already running.
        zoomPrev = 1.0f;
        zoomNow = 1.0f;
    }

    /* ---------------- the camera asserting itself -------------------------- */

    private static boolean modeOn = false;
    private static float modeUp = 0.0f, modeForward = 0.0f, modeSide = 0.0f;
    // how much of it is in effect, 0..1
    private static float modeProgress = 0.0f;
    private static float modeFov = -1.0f;
    private static float modeSeconds = 0.6f;
    private static long modeLast = 0;

    /** Put the camera somewhere of its own choosing, easing in over {@code seconds}. */
    public static void mode(float up, float forward, float side, float fov, float seconds) {
        modeUp = up;
        modeForward = forward;
        modeSide = side;
        modeFov = fov;
        // The floor keeps the per-tick step in onTick from dividing by zero.
        modeSeconds = Math.max(0.01f, seconds);
        modeOn = true;
    }

    /** Hand the camera back. Eased rather than dropped, so you come back to yourself. */
    public static void clearMode() { modeOn = false; }

    /** What the offset amounts to right now, as {forward, up, side}. */
    public static float[] offset() {
        float e = (float) CinemaMath.ease("inOutCubic", modeProgress);
        return new float[] { modeForward * e, modeUp * e, modeSide * e };
    }

    public static boolean offsetActive() { return modeProgress > 0.001f; }

    /* ---------------- the freeze ------------------------------------------ */

    // the last whole frame, kept and shown again for the length of a beat
    private static TextureTarget snapshot = null;
    private static int freezeLeft = 0;
    private static boolean capture = false;

    /** Hold the last frame for {@code ticks}. */
    public static void freeze(int ticks) {
        // The longer freeze wins. Setting capture makes the next GUI pass take a fresh frame.
        freezeLeft = Math.max(freezeLeft, ticks);
        capture = true;
    }

    /* ---------------- ticking ---------------------------------------------- */

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // While paused nothing decays or counts down. modeLast is not updated either, so the first
        // tick after pausing sees its step capped at 0.25 s.
        if (mc.m_91104_()) return;
        // hold the peak for shakeTime ticks, then decay
        if (shakeTime > 0) shakeTime--;
        else if (shakeStrength > 0) {
            // Loses a fifth each tick. A strength of 1 falls below 0.01 and snaps to 0 after 21
            // ticks.
            shakeStrength *= 0.8f;
            if (shakeStrength < 0.01f) shakeStrength = 0;
        }
        if (zoomLeft > 0) {
            zoomPrev = zoomNow;
            if (zoomLeft > zoomOut) {
                // t runs from 0 toward 1 over the way in. With zoomIn = zoomOut = 10, zoomLeft 20
                // gives t = 0 and zoomLeft 11 gives t = 0.9.
                float t = 1.0f - (float) (zoomLeft - zoomOut) / zoomIn;
                zoomNow = Mth.m_14179_((float) CinemaMath.curve(t, zoomInCurve), 1.0f, zoomTarget);
            } else {
                // The same on the way out: zoomLeft 10 gives t = 0 and zoomLeft 1 gives t = 0.9.
                float t = 1.0f - (float) zoomLeft / zoomOut;
                zoomNow = Mth.m_14179_((float) CinemaMath.curve(t, zoomOutCurve), zoomTarget, 1.0f);
            }
            // Snaps back to exactly 1, so onFov stops dividing with no leftover zoom.
            if (--zoomLeft == 0) { zoomPrev = 1f; zoomNow = 1f; }
        }
        // the beat only counts down once the frame has been captured
        if (freezeLeft > 0 && !capture) freezeLeft--;
        // the offset eases on the wall clock
        long now = System.currentTimeMillis();
        // The first tick has no earlier time and steps by 0. A stall is capped at 0.25 s, so the
        // camera cannot jump.
        float dt = modeLast == 0 ? 0 : Math.min((now - modeLast) / 1000f, 0.25f);
        modeLast = now;
        // Moves 1/modeSeconds per second and is clamped to 0..1. With 0.6 s, a full ease takes 0.6
        // s whatever the tick rate. Clearing eases back at the same rate.
        modeProgress = Mth.m_14036_(modeProgress + (modeOn ? dt : -dt) / modeSeconds, 0.0f, 1.0f);
    }

    /* ---------------- applying it ------------------------------------------ */

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAngles(ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.m_91087_();
        if (shakeStrength <= 0 || mc.m_91104_() || mc.f_91073_ == null) return;
        // The phase follows world game time plus the partial tick, so the shake freezes with the
        // world. Each axis is offset by 1 so the three do not move together.
        float t = ((float) mc.f_91073_.m_46467_() + (float) e.getPartialTick()) * shakeFreq;
        // Amplitude is a quarter of the strength: a strength of 8 moves each axis by up to 2.
        float k = shakeStrength / 4f;
        e.setPitch(e.getPitch() + k * Mth.m_14089_(t + 2));
        e.setYaw(e.getYaw() + k * Mth.m_14089_(t + 1));
        e.setRoll(e.getRoll() + k * Mth.m_14089_(t));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFov(ViewportEvent.ComputeFov e) {
        double fov = e.getFOV();
        // Divided by the zoom for this frame, so a zoom of 2 halves the field of view.
        if (zoomLeft > 0) fov /= Mth.m_14179_((float) e.getPartialTick(), zoomPrev, zoomNow);
        // A modeFov of 0 or less leaves the field of view alone; the default is -1.
        if (modeFov > 0 && modeProgress > 0.001f) {
            float f = (float) CinemaMath.ease("inOutCubic", modeProgress);
            fov = Mth.m_14179_(f, (float) fov, modeFov);
        }
        e.setFOV(fov);
    }

    @SubscribeEvent
    public static void onGuiPre(RenderGuiEvent.Pre e) {
        // Nothing to do unless a freeze is running or a capture is pending.
        if (freezeLeft <= 0 && !capture) return;
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        int w = main.f_83915_, h = main.f_83916_;
        // Copied before any blit, because the finally block restores it.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sort = RenderSystem.getVertexSorting();
        try {
            if (capture) {
                // Reallocated when the window size changes; the old target is released first.
                if (snapshot == null || snapshot.f_83915_ != w || snapshot.f_83916_ != h) {
                    if (snapshot != null) snapshot.m_83930_();
                    snapshot = new TextureTarget(w, h, false, Minecraft.f_91002_);
                }
                // copy the current frame into the snapshot
                snapshot.m_83947_(true);
                main.m_83938_(w, h);
                main.m_83947_(true);
                // The capture frame still shows the live image. The countdown starts on the next
                // tick.
                capture = false;
                return;
            }
            // If the window was resized during the freeze, the held frame no longer fits and the
            // freeze ends.
            if (snapshot == null || snapshot.f_83915_ != w || snapshot.f_83916_ != h) {
                freezeLeft = 0;
                return;
            }
            snapshot.m_83938_(w, h);
            main.m_83947_(true);
        } finally {
            // blitting replaces the projection matrix, so put it back
            RenderSystem.setProjectionMatrix(projection, sort);
        }
    }
}
