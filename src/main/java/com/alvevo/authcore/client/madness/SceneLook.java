package com.alvevo.authcore.client.madness;

import com.mojang.math.Axis;
import com.alvevo.authcore.client.MenuConfig;
import com.alvevo.authcore.client.fx.CoreFx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;

/**
 * The shared skeleton of a Madness look: how often a brief scene comes, how long it lasts, and a
 * little toolkit (envelope, drawing primitives, sounds) for the looks.
 *
 * <p>The default timing: stage 1 a scene every 35-65 s, stage 2 every 15-28 s, stage 3 every
 * 7-14 s. A <em>lapse</em> is a scene started by the "lapse" beat, with its own length.
 *
 * <p>What a scene plays is up to the subclass: {@code big} distinguishes a flicker from a lapse,
 * {@code seed} steers every random choice (the SAME seed for the whole scene keeps it from
 * jumping), {@link #scene} is the 0..1 progress and {@link #envelope} its fade curve.
 */
public abstract class SceneLook implements MadnessLook {

    /**
     * -1 in sceneStart means no scene is running; -1 in nextScene means nothing is scheduled yet.
     */
    private int sceneStart = -1, sceneLength, nextScene = -1;

    /** A lapse is in progress, not a flicker. */
    protected boolean big;
    /** This scene's seed: fixed for the whole scene. */
    protected long seed;

    // ---------- timing ----------

    /** The wait from the previous scene, by stage: (min, max) ticks. */
    protected int[] gap(int stage) {
        // Every stage other than 1 and 2 gets the stage-3 gap.
        return switch (stage) {
            case 1 -> new int[]{700, 1300};     // 35-65 s
            case 2 -> new int[]{300, 560};      // 15-28 s
            default -> new int[]{140, 280};     // 7-14 s
        };
    }

    /** Scene length in ticks. The look defines what "short" and "long" are. */
    protected abstract int length(int stage, boolean big);

    /**
     * Called as a scene starts with {@code seed}/{@code big} already set: reset any per-scene state
     * (offsets, cooldowns, picked targets) here.
     */
    protected void started(MadnessLook.Ctx c) {}

    @Override
    public void tick(MadnessLook.Ctx c) {
        if (nextScene < 0) schedule(c);
        // A scheduled scene never interrupts a running one. A beat, however, restarts the scene at
        // once.
        if (sceneStart < 0 && c.tick() >= nextScene) start(c, false);
        // The next gap is measured from a scene's end, using the stage at that moment; a stage
        // change does not reschedule a pending scene.
        if (sceneStart >= 0 && c.tick() - sceneStart >= sceneLength) {
            sceneStart = -1;
            schedule(c);
        }
    }

    private void schedule(MadnessLook.Ctx c) {
        int[] g = gap(c.stage());
        // Stage 2 at tick 1000 gives 1000 + 300 + hash*260, which is tick 1300 to 1559. hash is
        // below 1, so the max itself is never reached.
        nextScene = c.tick() + g[0] + (int)(hash(c.tick() * 31L + 7) * (g[1] - g[0]));
    }

    private void start(MadnessLook.Ctx c, boolean isBig) {
        big = isBig;
        // Multiplied by a large odd constant so neighbouring ticks give far-apart seeds. The +1
        // keeps a lapse started on the same tick distinct.
        seed = c.tick() * 2654435761L + (isBig ? 1 : 0);
        sceneStart = c.tick();
        // Read after big is set, so length() and started() see the new kind of scene.
        sceneLength = length(c.stage(), isBig);
        started(c);
    }

    /** "lapse" starts a lapse; "scene" and "stage" start an ordinary scene. */
    @Override
    public void beat(MadnessLook.Ctx c, String beat) {
        // Any other beat is ignored.
        if (beat.equals("lapse")) start(c, true);
        else if (beat.equals("scene") || beat.equals("stage")) start(c, false);
    }

    /** The current scene's progress 0..1, or -1 while none runs. */
    protected float scene(MadnessLook.Ctx c) {
        // Clamped so a scene read mid-frame stays within 0..1; -1 signals that no scene is
        // running.
        return sceneStart < 0
                ? -1f : Mth.clamp((c.time() - sceneStart) / sceneLength, 0f, 1f);
    }

    /** Attack-decay brightness over a 0..1 progress: snaps in, dies off. */
    protected static float envelope(float t) {
        // A missing scene (-1) gives 0. Examples: t = 0.075 gives 0.875, 0.15 to 0.7 gives 1, 0.85
        // gives 0.25, and 1 gives 0.
        if (t < 0) return 0;
        if (t < 0.15f) {
            float k = t / 0.15f; return 1f - (1f - k) * (1f - k) * (1f - k);
        }
        if (t > 0.7f) {
            float k = (1f - t) / 0.3f; return k * k;
        }
        return 1f;
    }

    /** Deterministic noise in 0..1 of a long. */
    protected static float hash(long n) {
        // The MurmurHash3 64-bit finaliser mixes every input bit into every output bit.
        n = (n ^ (n >>> 33)) * 0xFF51AFD7ED558CCDL;
        n = (n ^ (n >>> 33)) * 0xC4CEB9FE1A85EC53L;
        n ^= n >>> 33;
        // The low 24 bits divided by 2^24 lie in [0, 1) and never equal 1.
        return (n & 0xFFFFFF) / (float)0x1000000;
    }

    // ---------- drawing primitives ----------

    /** A steady effect held under the given id; skipped when the amount is negligible. */
    protected static void held(String id, int kind, float amount, int rgb, int rgb2, float a, float c) {
        // The "madness_" prefix keeps these ids apart from other held effects.
        if (amount > 0.005f) CoreFx.basicHeld("madness_" + id, kind, amount, rgb, rgb2, a, c, null);
    }

    /** A one-off effect lasting {@code ticks}. */
    protected static void once(int kind, float amount, int rgb, int rgb2, float a, float c, int ticks) {
        CoreFx.basic(kind, amount, rgb, rgb2, a, c, null, ticks);
    }

    /** Whether THIS window of {@code slot} ticks cuts at {@code chance}. The same answer for every
     *  read from the same window. */
    protected static boolean cut(MadnessLook.Ctx c, float chance, int slot, long salt) {
        // Integer division groups ticks into windows: with slot 20, ticks 40 to 59 share one
        // answer. A chance of 0 never cuts, and a slot below 1 counts as 1.
        return chance > 0f && hash((c.tick() / Math.max(1, slot)) * 7919L + salt) < chance;
    }

    /** {@link #cut}, and only ON a window's first tick. */
    protected static boolean strike(MadnessLook.Ctx c, float chance, int slot, long salt) {
        return c.tick() % Math.max(1, slot) == 0 && cut(c, chance, slot, salt);
    }

    /** Packs an alpha (clamped to 0..255) onto an RGB colour. */
    protected static int argb(int alpha, int rgb) { return Mth.clamp(alpha, 0, 255) << 24 | (rgb & 0xFFFFFF); }

    /**
     * A straight line of small square {@code fill} calls along the segment: {@code GuiGraphics}
     * has no line primitive.
     */
    protected static void line(GuiGraphics g, float x0, float y0, float x1, float y1, float thick, int argb) {
        float len = Mth.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
        int steps = Math.max(1, (int)(len / Math.max(0.75f, thick * 0.6f)));
        float h = thick / 2f;
        for (int i = 0; i <= steps; i++) {
            float x = Mth.lerp(i / (float)steps, x0, x1), y = Mth.lerp(i / (float)steps, y0, y1);
            g.fill(Math.round(x - h), Math.round(y - h), Math.round(x + h), Math.round(y + h), argb);
        }
    }

    /**
     * A shade growing in from one screen edge (0 top, 1 bottom, 2 left, anything else right).
     * Top and bottom are gradients; the sides are stepped vertical strips fading inwards.
     */
    protected static void edge(GuiGraphics g, int w, int h, int side, int size, int rgb, int alpha) {
        if (alpha <= 0 || size <= 0) return;
        switch (side) {
            // The gradient runs from the given alpha at the edge to the same colour at alpha 0.
            case 0 -> g.fillGradient(0, 0, w, size, argb(alpha, rgb), rgb & 0xFFFFFF);
            case 1 -> g.fillGradient(0, h - size, w, h, rgb & 0xFFFFFF, argb(alpha, rgb));
            default -> { // left / right: strips, densest at the screen's edge
                // For example, size 30 gives 10 strips 3 px wide, with strip 5 at a quarter of the
                // alpha; there are never fewer than 4 strips.
                int strips = Math.max(4, size / 3);
                for (int i = 0; i < strips; i++) {
                    float k = 1f - i / (float)strips;       // 1 at the edge, 0 towards the middle
                    int a = (int)(alpha * k * k);           // quadratic falloff
                    int x0 = side == 2 ? (i * size / strips) : (w - (i + 1) * size / strips);
                    // Each strip is at least 1 px wide even when size is smaller than the strip
                    // count.
                    g.fill(x0, 0, x0 + Math.max(1, size / strips), h, argb(a, rgb));
                }
            }
        }
    }

    /** A string drawn at (x, y), scaled and rotated by {@code angle} degrees via the pose stack,
     *  optionally centred horizontally. */
    protected static void text(GuiGraphics g, Font font, String s,
                               float x, float y, float scale, float angle, int argb, boolean centred) {
        // The alpha sits in the top byte, read unsigned by >>>.
        if (argb >>> 24 < 6) return;            // nearly transparent: not worth drawing
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        if (angle != 0) g.pose().mulPose(Axis.ZP.rotationDegrees(angle));
        g.pose().scale(scale, scale, 1);
        // A y of -4 places the text's middle near y rather than its top.
        g.drawString(font, s, centred ? -font.width(s) / 2 : 0, -4, argb, false);
        g.pose().popPose();
    }

    /**
     * A solid triangle, by rows of {@code fill}: {@code GuiGraphics} has no primitive for it. Each
     * row's extent comes from the edges crossing it, which covers any winding and orientation.
     */
    protected static void triangle(GuiGraphics g, float ax, float ay, float bx, float by,
                                   float cx, float cy, int argb) {
        int top = (int)Math.floor(Math.min(ay, Math.min(by, cy)));
        int bot = (int)Math.ceil(Math.max(ay, Math.max(by, cy)));
        for (int y = top; y < bot; y++) {
            // Rows are sampled at pixel centres.
            float yy = y + 0.5f;
            float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
            float[][] e = {{ax, ay, bx, by}, {bx, by, cx, cy}, {cx, cy, ax, ay}};
            for (float[] s : e) {
                // Skips edges that do not cross this row, horizontal ones included, so the
                // division below never divides by zero.
                if ((yy < s[1]) == (yy < s[3])) continue;
                float x = s[0] + (yy - s[1]) / (s[3] - s[1]) * (s[2] - s[0]);
                lo = Math.min(lo, x); hi = Math.max(hi, x);
            }
            if (hi > lo) g.fill(Math.round(lo), y, Math.round(hi), y + 1, argb);
        }
    }

    /** Plays a UI sound at the given pitch and volume. */
    protected static void sound(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    /** One of the Authority's voices for this stage, reduced to text.
     *  Empty when there are none or the player muted them. */
    protected static String voice(MadnessLook.Ctx c, long pick) {
        var pool = c.sin().voices(c.stage());
        if (pool.isEmpty() || MenuConfig.get(MenuConfig.MUTE_VOICES)) return "";
        // hash is below 1, so the index is already below size; the % is a guard.
        return Component.translatable(pool.get((int)(hash(pick) * pool.size()) % pool.size())).getString();
    }
}
