/*
 * Registers eight screen, sound and camera looks with MadnessLooks, each under a namespaced id,
 * and defines them as nested SceneLook subclasses plus a Bleed helper for falling drips. Each look
 * overrides the same set of hooks: length and started when a scene begins, then tick, audio,
 * render and, for some looks, camera, handTwitch, nameTag, chat, fov, beat or genericWords. Every
 * hook reads scene(c) and treats a negative result as "no scene running", while comparisons such
 * as s > 0.4f treat a non-negative result as the scene's progress. The inherited big and seed
 * fields choose the scene's variant and drive hash(), so one scene's layout stays fixed while
 * time-based terms animate it. Per-instance state, such as Greed's fault flag or Sloth's drips, is
 * written in length, started or tick and read later in render and audio.
 */
package com.alvevo.authcore.client.madness;

import com.mojang.math.Axis;
import com.alvevo.authcore.client.CameraFx;
import com.alvevo.authcore.client.fx.CoreFx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Madness looks for the sins, registered under each sin's id. Every look runs a
 * short scene (a big one or a small one) and quieter hints in between; higher
 * stages make the hints more frequent.
 */
public final class SinLooks {

    /**
     * Everything here is static or nested, so the class is never instantiated.
     */
    private SinLooks() {}

    /**
     * Each id gets its own new instance, so state kept in instance fields, such as Sloth's drips
     * or Greed's laugh timer, is not shared between ids. Hector and Compression both use the
     * reauthmelancholy namespace under different paths.
     */
    static void registerAll() {
        MadnessLooks.register(id("reauthsloth:sloth"), new Sloth());
        MadnessLooks.register(id("reauthgreed:greed"), new Greed());
        MadnessLooks.register(id("reauthlust:lust"), new Lust());
        MadnessLooks.register(id("reauthwrath:wrath"), new Wrath());
        MadnessLooks.register(id("reauthgluttony:gluttony"), new Gluttony());
        MadnessLooks.register(id("reauthpride:pride"), new Pride());
        MadnessLooks.register(id("reauthmelancholy:melancholy"), new Hector());
        MadnessLooks.register(id("reauthmelancholy:compression"), new Compression());
    }

    private static ResourceLocation id(String s) {
        // ResourceLocation.tryParse returns null for a malformed string instead of throwing. Every
        // literal above uses the namespace:path form.
        return ResourceLocation.tryParse(s);
    }

    /** Names of the other players in the tab list. */
    private static List<String> otherNames() {
        // A new list is built on each call, so callers may remove entries without affecting later
        // calls. It stays empty when there is no connection or no local player.
        List<String> names = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null || mc.player == null) return names;
        for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
            String n = info.getProfile().getName();
            // Compares profile names exactly and case-sensitively, so only an entry whose name
            // matches the local player's is left out.
            if (!n.equals(mc.player.getGameProfile().getName())) names.add(n);
        }
        return names;
    }

    /** Picks the value for the stage: 1 or lower, 2, or 3 and up. */
    private static float by(int stage, float s1, float s2, float s3) {
        // Stage 0 or a negative stage falls into the first branch, and stages above 3 use the
        // third. For example, by(2, 0.0033f, 0.0167f, 0.04f) gives 0.0167f.
        return stage <= 1 ? s1 : stage == 2 ? s2 : s3;
    }

    /** Blood drips running down from the top edge; they stall and pull again. */
    static final class Bleed {
        /**
         * RGB values without alpha. SceneLook.argb adds the fading alpha on each fill. DEEP draws
         * the source and the trail outline, BLOOD the body and LIT a one-pixel highlight.
         */
        private static final int DEEP = 0x4A0408;
        private static final int BLOOD = 0x8E0D16;
        private static final int LIT = 0xC23440;

        /**
         * x is the column in pixels and y the head's depth from the top. prevY is the head on the
         * previous tick, v the speed in pixels per tick and stall the ticks left to hold still.
         * born and life are in ticks, and key seeds every hash the drip uses.
         */
        private static final class Drip {
            float x, y, prevY, v, width, stall;
            int born, life;
            long key;
        }

        /**
         * Filled by spawn and pruned only by tick once a drip outlives its life. Render iterates
         * over it, so render and tick must run on the same thread.
         */
        private final List<Drip> drips = new ArrayList<>();

        /**
         * Each attribute hashes key plus a fixed offset, so a second call with the same seed and
         * count reproduces identical drips on top of the first ones. The horizontal position is
         * 12% of the width plus 76% times a hash, which keeps drips off the outer 12% on each side
         * for hashes between 0 and 1. For example, a hash of 0.5 for key+4 gives a life of 160 +
         * 60 = 220 ticks. y starts at the field default of 0, the top edge.
         */
        void spawn(int count, int width, long seed, int now) {
            for (int i = 0; i < count; i++) {
                Drip d = new Drip();
                d.key = seed * 31 + i;
                d.x = width * (0.12f + 0.76f * SceneLook.hash(d.key));
                d.width = 1.5f + 3.5f * SceneLook.hash(d.key + 1);
                d.v = 0.3f + 0.8f * SceneLook.hash(d.key + 2);
                d.stall = 10f * SceneLook.hash(d.key + 3);
                d.born = now;
                d.life = 160 + (int) (120f * SceneLook.hash(d.key + 4));
                drips.add(d);
            }
        }

        void tick(int now, int height) {
            Iterator<Drip> it = drips.iterator();
            while (it.hasNext()) {
                Drip d = it.next();
                // Removal uses the elapsed ticks since spawn, so now must be the same tick counter
                // that spawn received.
                if (now - d.born > d.life) {
                    it.remove();
                    continue;
                }
                // prevY is saved before the stall check, so a stalled drip has prevY equal to y
                // and render's interpolation does not move it.
                d.prevY = d.y;
                if (d.stall > 0) {
                    d.stall--; // beaded, holding still
                    continue;
                }
                // Acceleration scales with width. A 3-pixel drip gains 0.06 per tick and a
                // 4.5-pixel one gains 0.09, up to 3.2 pixels per tick.
                d.v = Math.min(d.v + 0.06f * (d.width / 3f), 3.2f); // wider drips speed up faster
                // Clamped a few pixels past the bottom, so a long-lived drip parks just off screen
                // until its life ends.
                d.y = Math.min(d.y + d.v, height + 6);
                // The hash mixes in the tick, so each moving tick has a separate chance. When it
                // falls below 0.05, the drip holds for 4 to 18 ticks and restarts slowly at 0.1.
                if (SceneLook.hash(d.key * 131 + now) < 0.05f) { // now and then it hangs, then pulls again
                    d.stall = 4f + 14f * SceneLook.hash(d.key + now);
                    d.v = 0.1f;
                }
            }
        }

        boolean any() { return !drips.isEmpty(); }

        /**
         * Fades over the last 60 ticks of life. For example, life 200 at age 170 gives a fade of
         * 30/60 = 0.5 and an alpha of about 117 at full intensity. Below alpha 6 the drip is
         * skipped, and the head is interpolated between ticks by partial.
         */
        void render(GuiGraphics g, float partial, int now, float intensity) {
            for (Drip d : drips) {
                float age = now - d.born;
                float fade = Mth.clamp((d.life - age) / 60f, 0f, 1f);
                int a = (int) (235 * fade * intensity);
                if (a < 6) continue;
                float head = Mth.lerp(partial, d.prevY, d.y);
                int x = Math.round(d.x);
                // the source at the top edge
                g.fill(x - (int) (d.width * 1.5f), 0, x + (int) (d.width * 1.5f) + 1, 3, SceneLook.argb(a, DEEP));
                // the trail: thick at the top, thinning as it runs down
                int steps = Math.max(1, (int) (head / 3));
                // One segment per 3 pixels of trail. Each segment draws a dark outline one pixel
                // wider on each side at two thirds of the alpha, the blood body, and a lit left
                // column once the width reaches 2.
                for (int i = 0; i < steps; i++) {
                    float y0 = head * i / steps;
                    float y1 = head * (i + 1) / steps;
                    // The wobble depends only on the key and the segment index, not on time, so
                    // the trail does not shimmer from frame to frame.
                    float wobble = (SceneLook.hash(d.key * 17 + i) - 0.5f) * 0.8f;
                    // Tapers from the full width at the top to 55% at the head, and never below
                    // one pixel.
                    float w = Math.max(1f, d.width * (1f - 0.45f * i / steps));
                    int l = Math.round(x + wobble - w / 2f);
                    int r = Math.round(x + wobble + w / 2f);
                    g.fill(l - 1, (int) y0, r + 1, (int) y1 + 1, SceneLook.argb(a * 2 / 3, DEEP));
                    g.fill(l, (int) y0, r, (int) y1 + 1, SceneLook.argb(a, BLOOD));
                    if (w >= 2f) g.fill(l, (int) y0, l + 1, (int) y1 + 1, SceneLook.argb(a / 2, LIT));
                }
                // the bead
                float bead = d.width + 1.5f;
                // The bead is the drip width plus 1.5 pixels. It gets a dark underside row one
                // pixel narrower on each side and a one-pixel highlight near its top left.
                g.fill(Math.round(x - bead / 2f), (int) head - 1, Math.round(x + bead / 2f), (int) (head + bead), SceneLook.argb(a, BLOOD));
                g.fill(Math.round(x - bead / 2f) + 1, (int) (head + bead), Math.round(x + bead / 2f) - 1, (int) (head + bead) + 1, SceneLook.argb(a, DEEP));
                g.fill(Math.round(x - bead / 2f) + 1, (int) head, Math.round(x - bead / 2f) + 2, (int) head + 2, SceneLook.argb(a / 2, LIT));
            }
        }
    }

    // ───────────────────────── SLOTH ─────────────────────────

    static final class Sloth extends SceneLook {
        /**
         * RGB colours without alpha. EDGE is used for tallies and cuts, BLOOD and RIM for stamped
         * words, and SKIN with INK for the duotone drain.
         */
        private static final int INK = 0x0C0A12;
        private static final int EDGE = 0x3B2350;
        private static final int BLOOD = 0xA3101C;
        private static final int SKIN = 0xD6E2C6;
        private static final int RIM = 0x9A3CFF;

        /**
         * Owned by this look. Drips spawn at scene start and keep falling after the scene ends
         * until their life expires.
         */
        private final Bleed bleed = new Bleed();

        /**
         * Two-value pairs per stage. Only stages 1 and 2 have their own pair, and any other stage,
         * including 0, gets the shortest one. It is the only gap override in this class.
         */
        @Override
        protected int[] gap(int stage) {
            return switch (stage) { case 1 -> new int[] {4200, 7800}; case 2 -> new int[] {2400, 4400}; default -> new int[] {1200, 2400}; };
        }

        /**
         * A big scene lasts 140. A small one lasts 100 from stage 3 and 80 below.
         */
        @Override
        protected int length(int stage, boolean big) {
            return big ? 140 : stage >= 3 ? 100 : 80;
        }

        /**
         * The opening heartbeat plays for both sizes. Camera freeze and shake only happen when
         * c.motion() allows them. The drips are keyed by this scene's seed, so each scene lays out
         * a new set: 16 for a big scene, and 1, 4 or 8 by stage for a small one.
         */
        @Override
        protected void started(MadnessLook.Ctx c) {
            float k = c.intensity();
            sound(SoundEvents.WARDEN_HEARTBEAT, 0.7f, 0.9f);
            if (big) {
                CoreFx.impact(CoreFx.INK_WASH, 4, null);
                once(CoreFx.Basic.SPLATTER, 0.7f * k, BLOOD, 0, hash(seed + 1) * 10f, 0f, 140);
                CoreFx.aberration(1f * k, 50);
                CoreFx.grade(0.4f * k, 0.6f * k, 120);
                if (c.motion()) { CameraFx.freeze(3); CameraFx.shake(16, 3f * k); }
                sound(SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 0.6f, 1.0f);
                bleed.spawn(16, c.width(), seed, c.tick());
            } else {
                // a small beat: a brief flash and a few drips, more at higher stages
                once(CoreFx.Basic.RIPPLE, 0.5f * k, 0, 0, 0f, 0.9f, 30);
                bleed.spawn(c.stage() >= 3 ? 8 : (c.stage() == 2 ? 4 : 1), c.width(), seed, c.tick());
            }
        }

        /**
         * Drips advance every tick, whether or not a scene runs, so a scene's drips outlive it.
         * The drain strength comes from by(), for example 0.25 at stage 2 and full intensity.
         */
        @Override
        public void tick(MadnessLook.Ctx c) {
            super.tick(c);
            bleed.tick(c.tick(), c.height());
            int st = c.stage();
            float k = c.intensity();
            float s = scene(c);
            float e = envelope(s);

            // a steady drain that grows with the stage
            held("sloth_drain", CoreFx.Basic.DUOTONE, by(st, 0.08f, 0.25f, 0.42f) * k, SKIN, INK, 0, 0);

            // short cuts, far more frequent while the scene runs
            if (cut(c, s >= 0f ? 0.35f : by(st, 0.0033f, 0.0167f, 0.04f), 4, 11)) {
                held("sloth_cut", CoreFx.Basic.DUOTONE, 0.95f * k, SKIN, EDGE, 0, 0);
                if (st >= 2) held("sloth_lines", CoreFx.Basic.OUTLINE, 0.8f, INK, 0, 1.2f, 0f);
            }
            // Stage 3 keeps a faint double image that swells with the envelope. At e = 1 and k = 1
            // it reaches 0.12 + 0.3 = 0.42.
            if (st >= 3) held("sloth_double", CoreFx.Basic.DOUBLE, 0.12f * k + 0.3f * e * k, 0, 0, 0, 0);

            // brief flashes
            if (strike(c, s >= 0f ? 0.6f : by(st, 0.0067f, 0.02f, 0.04f), 4, 23)) {
                once(CoreFx.Basic.SPLIT, 0.6f * k, 0, 0, hash(c.tick()) * 6f, 0f, 4);
            }
            if (strike(c, s >= 0f ? 0.35f : by(st, 0f, 0.01f, 0.0267f), 6, 37)) {
                once(CoreFx.Basic.GLITCH, 0.6f * k, 0, 0, 0f, 0.0f, 5);
            }
            // This invert is the only effect here whose strength does not scale with intensity.
            if (st >= 3 && strike(c, 0.0133f, 47, 41)) {
                once(CoreFx.Basic.INVERT, 1.0f, 0, 0, 0f, 0f, 2);
            }
            // shake and heartbeat while the scene runs
            if (s >= 0f && c.motion() && (c.tick() % 5) == 0) {
                CameraFx.shake(5, 1.4f * e * k, 6f);
            }
            if (s >= 0f && (c.tick() % 14) == 0) sound(SoundEvents.WARDEN_HEARTBEAT, 1.2f, 0.5f);
        }

        /**
         * Only a running big scene gets reverb. Small scenes and quiet time return null.
         */
        @Override
        public MadnessLook.Audio audio(MadnessLook.Ctx c) {
            float s = scene(c);
            float e = envelope(s);
            if (big && s >= 0f) return new MadnessLook.Audio(MadnessAudio.REVERB, 0.9f * e, 0.08f, 0.7f, 0.9f);
            return null;
        }

        /**
         * At stage 3 six groups (30 marks) stay on screen even outside a scene. Otherwise a scene
         * shows stage × 2 groups, for example 4 groups at stage 2, and nothing outside it.
         */
        @Override
        public void render(MadnessLook.Ctx c, GuiGraphics g) {
            float s = scene(c);
            float e = envelope(s);
            int groups = c.stage() >= 3 ? 6 : (s >= 0f ? c.stage() * 2 : 0);
            if (groups > 0) {
                // tally marks, drawn one by one as the scene runs
                int marks = groups * 5;
                // Marks appear at the rate s × 1.6 and are complete at s = 0.625. For example, 20
                // marks at s = 0.25 show 8, with at least one shown while the scene runs.
                int shown = s >= 0f ? Math.max(1, (int) (marks * Math.min(1f, s * 1.6f))) : marks;
                // Stage 3 has a floor of 140 so its permanent tallies stay visible. Below that the
                // alpha follows the envelope alone.
                int alpha = (int) ((c.stage() >= 3 ? 140 + 100f * e : 200f * e) * c.intensity());
                tally(g, 10, 24, shown, SceneLook.argb(alpha, EDGE));
                if (c.stage() >= 3) tally(g, c.width() - 28, 24, shown, SceneLook.argb(alpha, EDGE));
            }
            bleed.render(g, c.partial(), c.tick(), c.intensity()); // drips under the words

            // stamped words, tilted and scattered, changing every four ticks
            if (s >= 0f && c.stage() >= 2) {
                // A big scene always uses the .a key. Otherwise a hash of tick/4 plus the seed
                // picks .a 60% of the time for hashes between 0 and 1. getString returns the key
                // itself when no translation exists, which the startsWith check below detects.
                String word = Component.translatable(
                        big || hash(c.tick() / 4 + seed) < 0.6f
                                ? "reauthsloth.voice.3.a" : "reauthsloth.voice.3.b").getString();
                if (word.startsWith("reauthsloth")) word = "DILIGENCE"; // translation missing
                // 4 stamps for a big scene, 3 for a small one at stage 3, else 1.
                int stamps = big ? 4 : (c.stage() >= 3 ? 3 : 1);
                for (int i = 0; i < stamps; i++) {
                    // Integer division by 4 keeps each stamp's position, colour, size and tilt for
                    // four ticks. The i × 101 term spreads the stamps apart. Positions stay within
                    // 15% to 85% of each axis, scale runs from 2.5 to 4.5, and the tilt reaches up
                    // to 25 degrees either way for hashes between 0 and 1.
                    long k = (c.tick() / 4) * 13 + i * 101 + seed;
                    float x = c.width() * (0.15f + 0.7f * hash(k));
                    float y = c.height() * (0.15f + 0.7f * hash(k + 1));
                    int col = hash(k + 2) < 0.5f ? RIM : BLOOD;
                    text(g, c.font(), word, x, y, 2.5f + 2.0f * hash(k + 3), (hash(k + 4) - 0.5f) * 50f,
                            SceneLook.argb((int) (230 * e * c.intensity()), col), true);
                }
            }
        }

        /** Four vertical strokes and one diagonal per group of five. */
        private static void tally(GuiGraphics g, int x, int y, int marks, int argb) {
            // Each group of five takes a row 22 pixels below the last. Strokes 0 to 3 are 1×14
            // pixel bars 4 pixels apart, and stroke 4 is a diagonal from just left of the first
            // bar to past the fourth. For example, 7 marks draw one full group and two bars in the
            // next row.
            for (int i = 0; i < marks; i++) {
                int group = i / 5;
                int k = i % 5;
                int gy = y + group * 22;
                if (k < 4) g.fill(x + k * 4, gy, x + k * 4 + 1, gy + 14, argb);
                else line(g, x - 2, gy + 12, x + 15, gy + 2, 1f, argb);
            }
        }

        /**
         * Without motion nothing is returned. The roll goes in the second slot of the array,
         * scaled by intensity, and null is returned when the roll is exactly 0.
         */
        @Override
        public float[] camera(MadnessLook.Ctx c) {
            if (!c.motion()) return null;
            float s = scene(c);
            float roll = 0f;
            if (s >= 0f) {
                // the horizon tilts to one side
                float e = envelope(s);
                // The side is fixed per scene by the seed, and snap changes every 3 ticks. For
                // example, a big scene at e = 1 with side +1 and snap 0.5 rolls 24 + 2 = 26 before
                // intensity.
                float side = hash(seed) < 0.5f ? -1f : 1f;
                float snap = (hash(c.tick() / 3 + seed) - 0.5f) * 2f;
                roll = (big ? side * 24f * e + snap * 4f * e : side * 9f * e + snap * 7f * e);
            } else if (c.stage() >= 3 && cut(c, 0.08f, 30, 59)) {
                // Outside a scene at stage 3, a cut tilts the view by 10 either way, with the side
                // held for 30-tick blocks.
                roll = (hash(c.tick() / 30) < 0.5f ? -10 : 10);
            }
            return roll == 0 ? null : new float[] {0, roll * c.intensity()};
        }

        /**
         * Twitches only during a scene, from stage 2, with motion allowed. The value changes every
         * 2 ticks and stays within 11 × envelope × intensity either way.
         */
        @Override
        public float handTwitch(MadnessLook.Ctx c) {
            float s = scene(c);
            if (!c.motion() || c.stage() < 2 || s < 0f) return 0f;
            return (hash(seed + c.tick() / 2) - 0.5f) * 22f * envelope(s) * c.intensity();
        }
    }

    // ───────────────────────── GREED ─────────────────────────

    static final class Greed extends SceneLook {
        /**
         * RGB colours without alpha. The gold pair draws cracks and the voice line, WHITE and
         * UMBER the opening still, and the scarlet pair the laughter copies.
         */
        private static final int GOLD = 0xD8B25A;
        private static final int GOLD_DEEP = 0xA9832F;
        private static final int WHITE = 0xF7F4EC;
        private static final int UMBER = 0x1A1206;
        private static final int SCARLET = 0xE8473A;
        private static final int SCARLET_DEEP = 0x8E1B1B;

        /**
         * Starts far in the past so the first stage-3 chat call passes the 200-tick spacing at
         * once.
         */
        private int lastLaugh = -1000;

        /**
         * Compared with a tick-driven count each tick, so the click only sounds while that count
         * rises.
         */
        private int typed; // how far the voice line has been typed, for the click sound
        private boolean fault;       // this scene plays the fault version
        /**
         * Set by a "fault" beat and consumed by the next length call.
         */
        private boolean forceFault;

        /**
         * length is what sets fault, so it must run before tick and render of the same scene read
         * the flag. A forced fault still needs a small scene at stage 2 or above. Otherwise about
         * 45% of seeds pick it. A fault scene lasts 180 ticks, a big one 120, and other small ones
         * 110.
         */
        @Override
        protected int length(int stage, boolean big) {
            // whether the scene is a fault is decided once, up front
            fault = !big && stage >= 2 && (forceFault || hash(seed + 5) < 0.45f);
            forceFault = false;
            return big ? 120 : fault ? 180 : 110;
        }

        @Override
        public void beat(MadnessLook.Ctx c, String beat) {
            // A "fault" beat starts an ordinary scene with the fault forced. Every other beat
            // passes through unchanged.
            if (beat.equals("fault")) { forceFault = true; beat = "scene"; }
            super.beat(c, beat);
        }

        /**
         * typed is reset so the click sound starts from zero each scene. The delayed shatter
         * captures k from scene start, so a later change in intensity does not reach it.
         */
        @Override
        protected void started(MadnessLook.Ctx c) {
            float k = c.intensity();
            typed = 0;
            sound(SoundEvents.AMETHYST_BLOCK_BREAK, 0.6f, 0.8f);
            if (big) {
                CoreFx.impact(CoreFx.WHITE_ON_GOLD, 3, null);
                if (c.motion()) CameraFx.freeze(8);
                CoreFx.desaturate(1f * k, 50);
                // the still breaks after 45 ticks
                CoreFx.after(45, () -> {
                    CoreFx.impact(CoreFx.SHATTER, 5, null);
                    CoreFx.aberration(0.8f * k, 30);
                    CoreFx.bloom(0.6f * k, 40);
                    sound(SoundEvents.GLASS_BREAK, 0.7f, 1f);
                });
            }
        }

        @Override
        public void tick(MadnessLook.Ctx c) {
            super.tick(c);
            int st = c.stage();
            float k = c.intensity();
            float s = scene(c);
            envelope(s);

            // The gold tint is 0 at stage 1, 0.08 at stage 2 and 0.18 from stage 3.
            held("greed_tint", CoreFx.Basic.TINT, by(st, 0f, 0.08f, 0.18f) * k, GOLD, 0, 0, 0);

            if (cut(c, s >= 0f ? 0.25f : by(st, 0.005f, 0.03f, 0.08f), 4, 13)) {
                held("greed_cut", CoreFx.Basic.DUOTONE, 0.92f * k, GOLD, UMBER, 0, 0);
                if (st >= 2) held("greed_lines", CoreFx.Basic.OUTLINE, 0.7f, UMBER, 0, 1.2f, 0f);
            }

            // the big scene opens on a still
            if (big && s >= 0f && s < 0.4f) held("greed_still", CoreFx.Basic.DUOTONE, 0.9f * k, WHITE, UMBER, 0, 0);

            // the fault: laughter that grows louder and more frequent as the scene runs
            if (fault && s >= 0f) {
                // Both the chance and the volume rise with s, and the second argument falls from
                // 10 towards its floor of 2. For example, at s = 0.5 the chance is 0.7, the
                // argument is 6 and the volume 0.675. Split flashes join after s = 0.6.
                if (strike(c, 0.4f + 0.6f * s, Math.max(2, (int) (10 - 8 * s)), 29)) laugh(c, 0.35f + 0.65f * s);
                if (s > 0.6f && strike(c, 0.5f, 4, 97)) once(CoreFx.Basic.SPLIT, 0.5f * k, 0, 0, hash(c.tick()) * 6f, 0f, 3);
            } else if (s >= 0f && st >= 2 && !big && strike(c, 0.5f, 12, 29)) {
                laugh(c, 0.5f);
            }
            // Outside a scene, stage 3 still laughs now and then at low volume.
            if (st >= 3 && s < 0f && strike(c, 0.04f, 40, 31)) laugh(c, 0.3f);

            // a click while the voice line types out
            if (s >= 0f && st >= 2) {
                // Reaches 40 at s = 0.625, the same rate render uses to type the line. It is a
                // fixed count, not the line's length, so the clicks stop once it reaches 40, and
                // only even ticks can click.
                int now = (int) (40 * Math.min(1f, s * 1.6f));
                if (now > typed && (c.tick() % 2) == 0) {
                    sound(SoundEvents.UI_BUTTON_CLICK.value(), 1.6f + hash(c.tick()) * 0.4f, 0.15f);
                }
                typed = now;
            }
        }

        /**
         * Volume is the third argument to sound. The second varies from 0.8 to 1.4 with the tick
         * hash for hashes between 0 and 1. Each laugh also fires a short ripple.
         */
        private static void laugh(MadnessLook.Ctx c, float volume) {
            sound(SoundEvents.WITCH_AMBIENT, 0.8f + hash(c.tick()) * 0.6f, volume);
            once(CoreFx.Basic.RIPPLE, 0.4f * c.intensity(), 0, 0, 0f, 0.6f, 24);
        }

        /**
         * A big scene is almost silent for its first 40%, matching the still in tick, then swells
         * with the envelope. Small scenes from stage 2 get echo, stage 3 keeps a faint echo
         * between scenes, and stage 1 outside big scenes gets none.
         */
        @Override
        public MadnessLook.Audio audio(MadnessLook.Ctx c) {
            float s = scene(c);
            float e = envelope(s);
            // near silence during the still, then the world comes back
            if (big && s >= 0f) {
                return s < 0.4f ? new MadnessLook.Audio(MadnessAudio.REVERB, 0.2f, 0.05f, 0.12f, 0.8f)
                        : new MadnessLook.Audio(MadnessAudio.REVERB, 0.8f * e, 0.5f, 1.0f, 1.0f);
            }
            if (s >= 0f && c.stage() >= 2) {
                return new MadnessLook.Audio(MadnessAudio.ECHO, 0.55f * e, 1f - 0.4f * e, 1f, 1f);
            }
            if (c.stage() >= 3) {
                return new MadnessLook.Audio(MadnessAudio.ECHO, 0.2f, 0.85f, 1f, 1f);
            }
            return null;
        }

        @Override
        public void render(MadnessLook.Ctx c, GuiGraphics g) {
            float s = scene(c);
            float e = envelope(s);
            int w = c.width();
            int h = c.height();

            // gold cracks spreading in from the corners
            float reach = Math.min(w, h) * (
                    (c.stage() >= 3 ? 0.16f : 0f)
                            + (s >= 0f ? 0.3f * Math.min(1f, s * 1.5f) : 0f)
                            + (big ? 0.3f : 0f));
            // Stage 3 has a floor of 170 so its permanent cracks stay visible. The reach above
            // sums a stage-3 base, a growth of 0.3 × min(1, 1.5s) during a scene and 0.3 for big
            // scenes, times the short screen side. For example, a 400×240 screen at stage 2 in a
            // small scene at s = 0.5 gives 240 × 0.225 = 54 pixels.
            int alpha = (int) ((c.stage() >= 3 ? 170 + 85f * e : 240f * e) * c.intensity());
            if (reach > 1f && alpha > 6) {
                int corners = (c.stage() < 2 && !big) ? 1 : 4; // one corner early on, all four later
                for (int k = 0; k < corners; k++) {
                    // With one corner, the seed picks it. Bit 0 of the corner selects the right
                    // edge and bit 1 the bottom, and the ±1 direction then points into the screen
                    // from that corner.
                    int corner = corners == 1 ? (int) (hash(seed) * 4) : k;
                    float ox = (corner & 1) == 0 ? 0 : w;
                    float oy = (corner & 2) == 0 ? 0 : h;
                    crack(g, ox, oy, (corner & 1) == 0 ? 1 : -1, (corner & 2) == 0 ? 1 : -1,
                            seed + k * 17L, reach, alpha);
                }
            }
            // The gold rim starts at stage 2. Stage 3 adds a fixed 70 so it stays between scenes.
            if (c.stage() >= 2) edge(g, w, h, 1, h / 4, GOLD, (int) ((c.stage() >= 3 ? 70 : 0) + 90 * e * c.intensity()));

            // the fault has its own scene
            if (fault && s >= 0f) {
                // The fault scene replaces the typed voice line, so the return skips it.
                faultScene(c, g, s);
                return;
            }

            // the voice line types itself out
            if (s >= 0f && c.stage() >= 2) {
                String line = voice(c, seed);
                if (!line.isEmpty()) {
                    // Typing finishes at s = 0.625. For example, a 20-character line at s = 0.3
                    // shows its first 9 characters.
                    int typedChars = Math.min(line.length(), (int) (line.length() * s * 1.6f));
                    String shown = line.substring(0, typedChars);
                    // once the line is whole, its last word repeats, every third one in capitals
                    if (s > 0.55f) {
                        String[] words = line.split(" ");
                        // Keeps only ASCII letters and apostrophes. Repeats start after s = 0.55
                        // and grow at 26 per unit of s, so s = 0.8 appends 6 copies, with the
                        // third, sixth and so on in capitals. Between 0.55 and 0.625 they follow a
                        // line that is still typing.
                        String last = words[words.length - 1].replaceAll("[^A-Za-z']", "");
                        int repeats = (int) ((s - 0.55f) * 26);
                        StringBuilder b = new StringBuilder(shown);
                        for (int i = 0; i < repeats; i++) {
                            b.append(' ').append(i % 3 == 2 ? last.toUpperCase() : last.toLowerCase());
                        }
                        shown = b.toString();
                    }
                    int a = (int) (240 * e * c.intensity());
                    float scale = s > 0.55f ? 1.5f : 1.2f;
                    float jitter = s > 0.55f ? (hash(c.tick()) - 0.5f) * 2f : 0f;
                    // The shadow is drawn first, one pixel down and right, so the white text lands
                    // on top. Both move by the same jitter once repeats begin.
                    text(g, c.font(), shown, w / 2f + 1 + jitter, h * 0.62f + 1, scale, 0f, SceneLook.argb(a, GOLD_DEEP), true);
                    text(g, c.font(), shown, w / 2f + jitter, h * 0.62f, scale, 0f, SceneLook.argb(a, WHITE), true);
                }
            }
        }

        /** The fault: the word multiplies over the screen, turning into red laughter, then nothing. */
        private void faultScene(MadnessLook.Ctx c, GuiGraphics g, float s) {
            // fill reaches 1 at s = 0.8, and the copy count grows as 1 + 110 × fill^2.2. For
            // example, fill 0.5 gives 1 + 23 = 24 copies, and fill 1 gives 111.
            if (s > 0.94f) return; // the end of the scene is empty
            int w = c.width();
            int h = c.height();
            float k = c.intensity();
            float fill = Math.min(1f, s / 0.8f);
            int n = 1 + (int) (110 * Math.pow(fill, 2.2)); // the copies multiply as the scene runs
            g.fill(0, 0, w, h, SceneLook.argb((int) (150 * fill * k), UMBER));
            String fault = Component.translatable("reauthcore.madness.greed.fault").getString();
            String laugh = Component.translatable("reauthcore.madness.greed.laugh").getString();
            int a = (int) (240 * k);
            // Each copy's key depends only on the seed and its index, so existing copies keep
            // their place while new ones are added. A copy turns red once s passes its own
            // threshold between 0.55 and 0.85, and the central copy i = 0 follows the same rule.
            for (int i = 0; i < n; i++) {
                long key = seed * 31 + i;
                float x, y, scale, angle;
                boolean red;
                if (i == 0) { // the first one sits centred and large
                    x = w / 2f; y = h / 2f; scale = 3.0f; angle = 0f; red = s > 0.55f + hash(key + 4) * 0.3f;
                } else {
                    x = w * hash(key);
                    y = h * hash(key + 1);
                    scale = 1.2f + 3.5f * hash(key + 2);
                    angle = (hash(key + 3) - 0.5f) * 40f;
                    red = s > 0.55f + hash(key + 4) * 0.3f;
                }
                // Only copies past index 8 may be capitalised, so the first few keep the
                // translated case.
                String said = red ? laugh : (i > 8 && hash(key + 5) < 0.4f ? fault.toUpperCase() : fault);
                float jitter = red ? (hash(c.tick() + key) - 0.5f) * 3f : 0f;
                text(g, c.font(), said, x + 1 + jitter, y + 1, scale, angle,
                        SceneLook.argb(a, red ? SCARLET_DEEP : GOLD_DEEP), true);
                text(g, c.font(), said, x + jitter, y, scale, angle,
                        SceneLook.argb(a, red ? SCARLET : (i % 3 == 0 ? GOLD : WHITE)), true);
            }
        }

        /**
         * Eight segments, each one eighth of reach. The start angle points inward along the
         * corner's diagonal, turned up to 0.3 radians by the seed, and each step turns up to 0.6
         * radians more. All hashes use only the seed, so as reach grows in a scene the same shape
         * scales up rather than changing.
         */
        private static void crack(GuiGraphics g, float x, float y, int dx, int dy, long seed, float reach, int alpha) {
            float angle = (float) Math.atan2(dy, dx) + (hash(seed) - 0.5f) * 0.6f;
            float step = reach / 8f;
            for (int i = 0; i < 8; i++) {
                float nx = x + Mth.cos(angle) * step;
                float ny = y + Mth.sin(angle) * step;
                line(g, x + 1, y + 1, nx + 1, ny + 1, 2.5f, SceneLook.argb(alpha / 2, GOLD_DEEP));
                line(g, x, y, nx, ny, 1.5f, SceneLook.argb(alpha, GOLD));
                // About a third of the segments branch off at 0.9 radians to one side, with 70% of
                // the step's length.
                if (hash(seed + i * 13L) < 0.35f) {
                    float ba = angle + (hash(seed + i) < 0.5f ? -0.9f : 0.9f);
                    line(g, nx, ny, nx + Mth.cos(ba) * step * 0.7f, ny + Mth.sin(ba) * step * 0.7f, 1f, SceneLook.argb(alpha * 2 / 3, GOLD));
                }
                x = nx; y = ny;
                angle += (hash(seed + i * 7L + 3) - 0.5f) * 1.2f; // cracks do not go straight
            }
        }

        /**
         * getString flattens the shown name, so its original styling is replaced by plain gold.
         * Names turn gold at stage 3, or at stage 2 during a scene, and null is returned in every
         * other case.
         */
        @Override
        public Component nameTag(MadnessLook.Ctx c, Entity entity, Component shown) {
            // player names turn gold
            float s = scene(c);
            if (entity instanceof Player && c.stage() >= 2 && (c.stage() >= 3 || s >= 0f)) {
                return Component.literal(shown.getString()).withStyle(ChatFormatting.GOLD);
            }
            return null;
        }

        /**
         * Reacts at most once per 200 ticks, and only from stage 3. lastLaugh is per instance, so
         * the spacing holds across scenes.
         */
        @Override
        public void chat(MadnessLook.Ctx c) {
            if (c.stage() >= 3 && c.tick() - lastLaugh >= 200) {
                lastLaugh = c.tick();
                if (c.motion()) CameraFx.freeze(4);
                CoreFx.flash(GOLD, 0.25f * c.intensity(), 8);
                laugh(c, 0.6f);
            }
        }
    }

    // ───────────────────────── LUST ─────────────────────────

    /** Living flesh crawls in from the screen edges and breathes. */
    static final class Lust extends SceneLook {
        /**
         * RGB colours without alpha, layered from the darkest shadow at the back to the WET
         * highlight on top.
         */
        private static final int SHADOW = 0x28143C;
        private static final int DEEP = 0x645078;
        private static final int FLESH = 0x8E24C8;
        private static final int SOFT = 0xCD73A8;
        private static final int WET = 0xE4DCF0;

        /**
         * Render wraps all drawing in begin and end on this batch, and only its disc and line
         * calls happen in between.
         */
        private final FleshBatch batch = new FleshBatch();

        @Override
        protected int length(int stage, boolean big) {
            // A big scene lasts 160 and a small one 110, at every stage.
            return big ? 160 : 110;
        }

        /**
         * The squish and ripple play for both sizes. Hue shift, double image and zoom blur are
         * only for big scenes.
         */
        @Override
        protected void started(MadnessLook.Ctx c) {
            float k = c.intensity();
            sound(SoundEvents.SLIME_SQUISH, 0.5f, 0.9f);
            once(CoreFx.Basic.RIPPLE, 0.5f * k, 0, 0, 0f, 1f, 30);
            if (big) {
                CoreFx.impact(CoreFx.MISPRINT, 3, null);
                once(CoreFx.Basic.HUE, 0.8f * k, 0, 0, 0.4f, 0f, 80);
                once(CoreFx.Basic.DOUBLE, 0.7f * k, 0, 0, 0f, 0f, 80);
                CoreFx.zoomBlur(0.5f * k, 20);
                sound(SoundEvents.HONEY_BLOCK_SLIDE, 0.5f, 1f);
            }
        }

        /** How far the flesh reaches in, as a fraction of the short screen axis. */
        private float reach(MadnessLook.Ctx c) {
            // For example, a small stage-2 scene at envelope 0.5 reaches 0.2 × 0.5 = 0.1, and a
            // big stage-3 scene at envelope 1 reaches 0.06 + 0.42 = 0.48.
            float s = scene(c);
            float e = envelope(s);
            // stage 3 keeps a thin rim always; otherwise only while the scene runs
            float base = c.stage() >= 3 ? 0.06f : 0f;
            return base + (s >= 0f ? (big ? 0.42f : (c.stage() >= 2 ? 0.2f : 0.1f)) * e : 0f);
        }

        /**
         * The pink tint sums a stage base with 0.2 × envelope. At stage 3 the hue drifts slowly on
         * a sine of time/70. The stray double-image strike does not check the scene, so it can
         * fire inside or outside one.
         */
        @Override
        public void tick(MadnessLook.Ctx c) {
            super.tick(c);
            int st = c.stage();
            float k = c.intensity();
            float s = scene(c);
            float e = envelope(s);
            // a pink tint by stage, stronger while the scene runs
            held("lust_tint", CoreFx.Basic.TINT, (by(st, 0f, 0.12f, 0.22f) + 0.2f * e) * k, SOFT, 0, 0, 0);
            if (st >= 3) held("lust_hue", CoreFx.Basic.HUE, 0.6f * k, 0, 0, 0.06f * Mth.sin(c.time() / 70f), 0f);

            if (cut(c, s >= 0f ? 0.25f : by(st, 0.01f, 0.04f, 0.1f), 4, 17)) {
                held("lust_cut", CoreFx.Basic.DUOTONE, 0.92f * k, SOFT, SHADOW, 0, 0);
                held("lust_cutdouble", CoreFx.Basic.DOUBLE, 0.5f * k, 0, 0, 0, 0);
            }
            if (s >= 0f) held("lust_heat", CoreFx.Basic.HEAT, 0.35f * e * k, 0, 0, 0, 0);
            // squelching while the scene runs
            if (s >= 0f && (c.tick() % 18) == 0) {
                sound(SoundEvents.SLIME_SQUISH_SMALL, 0.5f + hash(c.tick()) * 0.3f, 0.6f);
            }

            if (strike(c, by(st, 0.01f, 0.03f, 0.06f), 20, 53)) once(CoreFx.Basic.DOUBLE, 0.6f * k, 0, 0, 0f, 0f, 20);
        }

        /**
         * The last value wobbles around 0.96 on a fast sine during a scene and around 1.0 on a
         * slower sine at stage 3 between scenes. Other quiet time returns null.
         */
        @Override
        public MadnessLook.Audio audio(MadnessLook.Ctx c) {
            float s = scene(c);
            float e = envelope(s);
            if (s >= 0f) return new MadnessLook.Audio(MadnessAudio.CHORUS, 0.6f * e, 1f - 0.6f * e, 1f, 0.96f + 0.03f * Mth.sin(c.time() / 6f));
            if (c.stage() >= 3) return new MadnessLook.Audio(MadnessAudio.CHORUS, 0.35f, 0.8f, 1f, 1.0f + 0.03f * Mth.sin(c.time() / 15f));
            return null;
        }

        /**
         * Alpha has a floor: at intensity 0 it is still 250 × 0.2 = 50. The lump count grows with
         * the perimeter, for example 2 × (854 + 480) / 16 = 166 on an 854×480 screen, but is never
         * below 24. A veins pass draws every third index.
         */
        @Override
        public void render(MadnessLook.Ctx c, GuiGraphics g) {
            float r = reach(c);
            if (r < 0.005f) return;
            int w = c.width();
            int h = c.height();
            float depth = Math.min(w, h) * r;
            int a = (int) (250 * Math.min(1f, c.intensity() + 0.2f));
            int perim = 2 * (w + h);
            int lumps = Math.max(24, perim / 16);

            batch.begin(g);
            // veins first, so the lumps cover their roots
            for (int i = 0; i < lumps; i += 3) vein(c, i, lumps, depth, a);
            // two passes: shadows and bodies, then lobes and highlights
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < lumps; i++) lump(c, i, lumps, depth, a, pass);
            }
            batch.end();
        }

        /** Position along the perimeter → {x, y, inX, inY} (in-vector pointing into the screen). */
        private static float[] edgePoint(MadnessLook.Ctx c, float u) {
            // u runs from 0 to 1 clockwise: the top edge left to right, the right edge downwards,
            // the bottom right to left, then the left edge upwards. For example, on 400×200 u =
            // 0.5 gives p = 600, which lands at the bottom-right corner with the inward vector
            // pointing up. Both callers keep u below 1.
            int w = c.width();
            int h = c.height();
            float p = u * 2f * (w + h);
            if (p < w) return new float[] {p, 0, 0, 1};
            p -= w;
            if (p < h) return new float[] {w, p, -1, 0};
            p -= h;
            if (p < w) return new float[] {w - p, h, 0, -1};
            p -= w;
            return new float[] {0, h - p, 1, 0};
        }

        private void lump(MadnessLook.Ctx c, int i, int lumps, float depth, int a, int pass) {
            // The key depends only on the index, so each lump's place, reach and breathing phase
            // stay fixed and only time moves them. Reach runs from 0.35 to 1, breathing changes
            // the radius by up to 10%, and the centre is pushed inward by 70% of depth × reach.
            long key = i * 977L + 5;
            float[] p = edgePoint(c, (i + hash(key) * 0.6f) / lumps); // jittered along the edge
            float reach = 0.35f + 0.65f * hash(key + 1);
            float breathe = 1f + 0.1f * Mth.sin(c.time() / 7f + hash(key + 2) * 6.28f);
            // For example, a depth of 100 with a reach of 1 and no breathing gives a radius of 5 +
            // 45 = 50, centred 70 pixels in from the edge.
            float radius = (5f + depth * 0.45f * reach) * breathe;
            float in = depth * reach * 0.7f;
            float cx = p[0] + p[2] * in;
            float cy = p[1] + p[3] * in;

            // Render runs pass 0 for every lump before pass 1, so no shadow or body covers a
            // neighbouring lobe.
            if (pass == 0) {
                batch.disc(cx, cy, radius + 2f, SceneLook.argb(a, SHADOW));             // shadow
                batch.disc(cx + p[2], cy + p[3], radius, SceneLook.argb(a, DEEP));      // body, nudged in
            } else {
                float lx = cx + p[2] * radius * 0.25f;
                float ly = cy + p[3] * radius * 0.25f;
                batch.disc(lx, ly, radius * 0.72f, SceneLook.argb(a, FLESH));           // lobe
                batch.disc(lx + p[2] * radius * 0.2f - 1f, ly + p[3] * radius * 0.2f - 1f,
                        radius * 0.4f, SceneLook.argb(a * 3 / 4, SOFT));                // soft crown
                batch.disc(lx - radius * 0.15f, ly - radius * 0.2f,
                        Math.max(1f, radius * 0.13f), SceneLook.argb(a * 2 / 3, WET));  // wet highlight
            }
        }

        /** A branching vein running in from the edge. */
        private void vein(MadnessLook.Ctx c, int i, int lumps, float depth, int a) {
            // A vein starts midway between lumps, runs 0.9 to 1.7 times depth in six steps and
            // leaves within 0.4 radians of straight inward. Thickness falls from 3.0 on the first
            // step to about 1.2 on the last. The per-step turn adds a time sine, so the veins
            // sway.
            long key = i * 313L + 9;
            float[] p = edgePoint(c, (i + 0.5f) / lumps);
            float len = depth * (0.9f + 0.8f * hash(key));
            float angle = (float) Math.atan2(p[3], p[2]) + (hash(key + 1) - 0.5f) * 0.8f;
            float x = p[0], y = p[1];
            for (int s = 0; s < 6; s++) {
                float step = len / 6f;
                float nx = x + Mth.cos(angle) * step;
                float ny = y + Mth.sin(angle) * step;
                float thick = 2.5f * (1f - s / 7f) + 0.5f;
                batch.line(x, y, nx, ny, thick + 1f, SceneLook.argb(a * 2 / 3, SHADOW));
                batch.line(x, y, nx, ny, thick, SceneLook.argb(a, FLESH));
                if (hash(key + s * 7L) < 0.3f) { // veins branch
                    float ba = angle + (hash(key + s) < 0.5f ? -0.8f : 0.8f);
                    batch.line(nx, ny, nx + Mth.cos(ba) * step, ny + Mth.sin(ba) * step, thick * 0.6f, SceneLook.argb(a, DEEP));
                }
                x = nx; y = ny;
                angle += (hash(key + s * 3L + 1) - 0.5f) * 0.7f + 0.05f * Mth.sin(c.time() / 11f + i);
            }
        }

        @Override
        public Component nameTag(MadnessLook.Ctx c, Entity entity, Component shown) {
            // while the scene runs, or at stage 3 for some 100-tick windows, names are swapped
            float s = scene(c);
            // At stage 3, outside a scene, each entity gets its own 40% chance per 100-tick
            // window, because the hash mixes its id with tick/100.
            boolean on = s >= 0f || (c.stage() >= 3 && hash(entity.getId() * 31L + c.tick() / 100) < 0.4f);
            if (!on) return null;
            List<String> names = otherNames();
            // otherNames already leaves out the local player. This also drops the shown name, so
            // an entity is never given its own name back. The final modulo keeps the index in
            // range even if the hash reaches 1.
            names.remove(shown.getString());
            if (!names.isEmpty()) {
                return Component.literal(names.get((int) (hash(entity.getId() + seed) * names.size()) % names.size()));
            }
            // With no other players, the shown name is reversed. An empty name falls back to the
            // literal in the code.
            String you = shown.getString();
            return Component.literal(you.isEmpty() ? "Mama" : new StringBuilder(you).reverse().toString());
        }
    }

    // ───────────────────────── WRATH ─────────────────────────

    /** Heartbeat pulses in red, bandages over the screen edges, and a spoken line. */
    static final class Wrath extends SceneLook {
        /**
         * RGB colours without alpha. The cut also uses a bright red literal of its own.
         */
        private static final int RED = 0xB00000;
        private static final int DARK = 0x140202;
        private static final int BANDAGE = 0xD8CBB0;
        private static final int BANDAGE_LINE = 0x9C8F78;

        /**
         * A big scene lasts 140 and a small one 100.
         */
        @Override
        protected int length(int stage, boolean big) {
            return big ? 140 : 100;
        }

        /**
         * Small scenes get nothing at start: no sound and no effects. Everything they show comes
         * from tick and render.
         */
        @Override
        protected void started(MadnessLook.Ctx c) {
            float k = c.intensity();
            if (big) {
                CoreFx.impact(CoreFx.CRIMSON, 4, null);
                CoreFx.strobe(RED, 0.25f * k, 2f, 90);
                CoreFx.speedLines(0.7f * k, RED, 80);
                if (c.motion()) CameraFx.shake(20, 2f * k);
            }
        }

        /**
         * The heartbeat period is 9 time units in big scenes and 14 otherwise, and the heartbeat
         * sounds below use the same numbers. The red pulse needs stage 2, so stage-1 scenes pulse
         * nothing. The sustain lambda captures pulse, beat and k from this tick.
         */
        @Override
        public void tick(MadnessLook.Ctx c) {
            super.tick(c);
            int st = c.stage();
            float k = c.intensity();
            float s = scene(c);
            float e = envelope(s);
            float beat = heartbeat(c.time() / (big ? 9f : 14f)); // faster in the big scene
            // stage 3 always carries a red pulse; the scene adds more
            float pulse = (st >= 3 ? 0.35f : 0f) + (s >= 0f ? 0.5f * e : 0f);
            if (st >= 2 && pulse > 0f) CoreFx.sustain("madness_wrath_beat", (t, screen, passes) -> screen.addVignette(RED, pulse * beat * k));
            if (st >= 3 || s >= 0f) {
                // The double-image strength is not multiplied by intensity, unlike the heat beside
                // it.
                held("wrath_double", CoreFx.Basic.DOUBLE, (st >= 3 ? 0.18f : 0f) + 0.35f * e, 0, 0, 0, 0);
                held("wrath_heat", CoreFx.Basic.HEAT, ((st >= 3 ? 0.25f : 0f) + 0.4f * e) * k, 0, 0, 0, 0);
            }

            if (cut(c, s >= 0f ? 0.3f : by(st, 0.01f, 0.04f, 0.1f), 4, 61)) {
                held("wrath_cut", CoreFx.Basic.DUOTONE, 0.92f * k, 0xE8341C, DARK, 0, 0);
                if (st >= 2) held("wrath_lines", CoreFx.Basic.OUTLINE, 0.7f, DARK, 0, 1.2f, 0f);
            }

            // random harp notes, heartbeats and flashes while the scene runs
            if (s >= 0f) {
                // About one tick in seven plays a harp note during a scene, with the second
                // argument spread from 0.5 to 2.0 by a hash.
                if (hash(c.tick() * 3 + seed) < 0.14f) sound(SoundEvents.NOTE_BLOCK_HARP.value(), 0.5f + hash(c.tick() + seed) * 1.5f, 0.4f);
                if (st >= 2 && (c.tick() % (big ? 9 : 14)) == 0) sound(SoundEvents.WARDEN_HEARTBEAT, 1.0f, 0.8f);
                if (strike(c, 0.3f, 6, 67)) once(CoreFx.Basic.SPLIT, 0.5f * k, 0, 0, hash(c.tick()) * 6f, 0f, 4);
            }
        }

        /**
         * Distortion strengthens from stage-3 idle to a small scene to a big one, and the last
         * value drops from 0.97 to 0.93 to 0.82. Other quiet time returns null.
         */
        @Override
        public MadnessLook.Audio audio(MadnessLook.Ctx c) {
            float s = scene(c);
            float e = envelope(s);
            if (big && s >= 0f) return new MadnessLook.Audio(MadnessAudio.DISTORTION, 0.9f * e, 0.7f, 1f, 0.82f);
            if (s >= 0f) return new MadnessLook.Audio(MadnessAudio.DISTORTION, 0.55f * e, 1f - 0.3f * e, 1f, 0.93f);
            if (c.stage() >= 3) return new MadnessLook.Audio(MadnessAudio.DISTORTION, 0.22f, 0.9f, 1f, 0.97f);
            return null;
        }

        /**
         * Bandages need stage 2 during a scene, or stage 3 at any time. There are 4 or 6 strips by
         * stage plus 6 in big scenes. At stage 3 the growth stays between half and full length.
         */
        @Override
        public void render(MadnessLook.Ctx c, GuiGraphics g) {
            float s = scene(c);
            float e = envelope(s);
            int w = c.width();
            int h = c.height();

            // bandages reaching in from the edges
            if (c.stage() >= 2 && (s >= 0f || c.stage() >= 3)) {
                int strips = (c.stage() >= 3 ? 6 : 4) + (big ? 6 : 0);
                float grow = c.stage() >= 3 ? 0.5f + 0.5f * e : e; // stage 3 never shrinks below half
                for (int i = 0; i < strips; i++) bandage(g, c, i, grow);
            }

            // a spoken line near the bottom, advancing with the scene
            if (s >= 0f) {
                // The line index steps every eighth of the scene, up to 7.
                int line = Math.min(7, (int) (s * 8));
                String said = Component.translatable("reauthcore.madness.wrath." + (((seed + line) % 6 + 6) % 6)).getString();
                int a = (int) (245 * e * c.intensity());
                int tw = c.font().width(said);
                // A 12-pixel-tall half-alpha black box, 3 pixels wider than the text on each side,
                // sits behind the line.
                g.fill(w / 2 - tw / 2 - 3, h - 66, w / 2 + tw / 2 + 3, h - 54, SceneLook.argb(a / 2, 0));
                text(g, c.font(), said, w / 2f, h - 60, 1.0f, 0f, SceneLook.argb(a, 0xFFFFFF), true);
            }
        }

        /**
         * The layout hashes seed/1000 and the index. Side 0 is the top, 1 the bottom, 2 the left
         * edge and 3 the right. The strip starts 10% to 90% along that edge, is 70 to 180 pixels
         * long before grow, and tilts up to 30 degrees off straight inward.
         */
        private void bandage(GuiGraphics g, MadnessLook.Ctx c, int i, float grow) {
            long k = seed / 1000L + i * 41L;
            int side = (int) (hash(k) * 4);
            float along = 0.1f + 0.8f * hash(k + 1);
            float len = (70f + 110f * hash(k + 2)) * grow;
            float x = side == 2 ? 0 : (side == 3 ? c.width() : along * c.width());
            float y = side == 0 ? 0 : (side == 1 ? c.height() : along * c.height());
            // points inward from its edge, with some random tilt
            float inward = side == 0 ? 90 : side == 1 ? -90 : side == 2 ? 0 : 180;
            float angle = inward + (hash(k + 3) - 0.5f) * 60f;
            int a = (int) (225 * c.intensity());
            // The push and pop keep the translate and rotate from leaking into later drawing.
            // Inside, the strip runs along the local x axis from −4 to its length, with darker
            // weave lines every 7 pixels and a lower seam.
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            g.pose().mulPose(Axis.ZP.rotationDegrees(angle));
            g.fill(-4, -5, (int) len, 5, SceneLook.argb(a, BANDAGE));
            for (int d = 6; d < len; d += 7) g.fill(d, -5, d + 1, 5, SceneLook.argb(a / 2, BANDAGE_LINE)); // the weave
            g.fill(-4, 4, (int) len, 5, SceneLook.argb(a / 2, BANDAGE_LINE));
            g.pose().popPose();
        }

        /** Two beats per cycle, the second weaker. */
        private static float heartbeat(float t) {
            // f is the fraction of the beat cycle. The first beat peaks at 0.1 and the second at
            // 0.3 with 70% height, each lasting 0.2 of the cycle. For example, f = 0.25 gives
            // max(0, 0.35) = 0.35 from the second beat.
            float f = t % 1f;
            float one = Math.max(0f, 1f - Math.abs(f - 0.1f) * 10f);
            float two = Math.max(0f, 1f - Math.abs(f - 0.3f) * 10f) * 0.7f;
            return Math.max(one, two);
        }
    }

    // ─────────────────────── GLUTTONY ───────────────────────

    /** Jaws close in from the top and bottom of the screen. */
    static final class Gluttony extends SceneLook {
        /**
         * RGB colours without alpha for the teeth, the gum gradient and the MOUTH black used to
         * close the screen.
         */
        private static final int TOOTH = 0xF4F0EA;
        private static final int TOOTH_SHADE = 0xC9C2BA;
        private static final int TOOTH_EDGE = 0x3A1A16;
        private static final int GUM = 0xB4493F;
        private static final int GUM_DEEP = 0x5A1A18;
        private static final int MOUTH = 0x12030A;

        /**
         * A big scene lasts 120 and a small one 80.
         */
        @Override
        protected int length(int stage, boolean big) {
            return big ? 120 : 80;
        }

        /**
         * Returns 0.6 from stage 3 and 0.5 below. It is the only genericWords override in this
         * class.
         */
        @Override
        public float genericWords(int stage) {
            return stage >= 3 ? 0.6f : 0.5f;
        }

        /**
         * The big scene's delayed bite captures k at scene start and fires a glitch and static
         * burst with a burp 60 ticks in.
         */
        @Override
        protected void started(MadnessLook.Ctx c) {
            float k = c.intensity();
            sound(SoundEvents.GENERIC_EAT, 0.6f, 0.8f);
            if (big) {
                CoreFx.desaturate(1f * k, 120);
                // the bite lands 60 ticks in
                CoreFx.after(60, () -> {
                    CoreFx.basic(CoreFx.Basic.GLITCH, 0.8f * k, 0, 0, 0f, 0f, null, 20);
                    CoreFx.basic(CoreFx.Basic.STATIC, 0.5f * k, 0, 0, 0f, 0f, null, 10);
                    sound(SoundEvents.PLAYER_BURP, 0.6f, 0.8f);
                });
            }
        }

        /**
         * The drain strength comes from by(), for example 0.45 at stage 3. The chewing vignette
         * uses a sine clamped at zero, so it is dark for half of each cycle. The chewing sound
         * plays every 8 ticks from stage 2 during a scene.
         */
        @Override
        public void tick(MadnessLook.Ctx c) {
            super.tick(c);
            int st = c.stage();
            float k = c.intensity();
            float s = scene(c);
            float e = envelope(s);

            held("gluttony_drain", CoreFx.Basic.DUOTONE, by(st, 0.06f, 0.25f, 0.45f) * k, TOOTH_SHADE, MOUTH, 0, 0);

            if (cut(c, s >= 0f ? 0.3f : by(st, 0.01f, 0.03f, 0.09f), 4, 71)) {
                held("gluttony_cut", CoreFx.Basic.DUOTONE, 0.92f * k, GUM, MOUTH, 0, 0);
            }
            if (st >= 3 && strike(c, 0.06f, 10, 73)) once(CoreFx.Basic.POSTERIZE, 0.7f * k, 0, 0, 4f, 0f, 6);

            // a chewing pulse while the scene runs
            if (s >= 0f && st >= 2) {
                float pulse = Math.max(0f, Mth.sin(c.time() / 3f));
                CoreFx.sustain("madness_gluttony", (t, screen, passes) -> {
                    screen.addDesaturate(0.6f * e * k);
                    screen.addVignette(GUM_DEEP, 0.5f * pulse * e * k);
                });
                if (c.tick() % 8 == 0) sound(SoundEvents.GENERIC_EAT, 0.5f + hash(c.tick()) * 0.3f, 0.45f);
            }
        }

        /**
         * The near-silent window from s = 0.4 to 0.62 matches render's black fill. In the switch,
         * stage 1 returns null, stage 2 a light reverb, and the default case covers stage 3 and up
         * and any other value.
         */
        @Override
        public MadnessLook.Audio audio(MadnessLook.Ctx c) {
            float s = scene(c);
            float e = envelope(s);
            // silence while the mouth is shut
            if (big && s > 0.4f && s < 0.62f) return new MadnessLook.Audio(MadnessAudio.REVERB, 0f, 0.02f, 0.03f, 0.8f);
            if (s >= 0f) return new MadnessLook.Audio(MadnessAudio.REVERB, 0.5f * e, 1f - 0.8f * e, 1f, 0.95f);
            return switch (c.stage()) {
                case 1 -> null;
                case 2 -> new MadnessLook.Audio(MadnessAudio.REVERB, 0.2f, 0.6f, 1f, 1f);
                default -> new MadnessLook.Audio(MadnessAudio.REVERB, 0.35f, 0.4f, 0.95f, 0.98f);
            };
        }

        /**
         * Nothing is drawn below stage 2, even for a big scene.
         */
        @Override
        public void render(MadnessLook.Ctx c, GuiGraphics g) {
            if (c.stage() < 2) return;
            float s = scene(c);
            float h = c.height();

            // stage 3 keeps the jaws slightly in; otherwise only while the scene runs
            float open = c.stage() >= 3 ? 0.05f : 0f;
            // The big bite is a triangle peaking at s = 0.5 and zero outside 0.25 to 0.75. For
            // example, s = 0.4 gives 0.6 and an opening of 0.3. Small scenes follow the envelope
            // and open at most 0.35.
            if (s >= 0f) {
                // the big scene peaks mid-way; smaller ones follow the envelope
                float bite = big ? Math.min(1f, Math.max(0f, 1f - Math.abs(s - 0.5f) * 4f)) : envelope(s) * 0.7f;
                open = Math.max(open, bite * 0.5f);
            }
            if (open <= 0.001f) return;
            // Each jaw reaches depth from its own edge, so at an opening of 0.5 the two meet in
            // the middle.
            float depth = h * open;
            int a = (int) (255 * Math.min(1f, c.intensity() + 0.2f));

            jaw(g, c, depth, true, a);
            jaw(g, c, depth, false, a);

            // the mouth shut: the screen goes dark
            if (big && s > 0.4f && s < 0.62f) g.fill(0, 0, c.width(), c.height(), SceneLook.argb(255, MOUTH));
        }

        /** One jaw: a gum band with a row of teeth. */
        private static void jaw(GuiGraphics g, MadnessLook.Ctx c, float depth, boolean top, int alpha) {
            // The gum takes 45% of depth, and teeth are 0.55 × depth + 6 long, capped at 46. For
            // example, depth 120 gives 54 pixels of gum and 46-pixel teeth, with tips 100 pixels
            // from the edge.
            int w = c.width();
            int h = c.height();
            float gum = depth * 0.45f;
            float tooth = Math.min(depth * 0.55f + 6f, 46f);
            float base = top ? gum : h - gum;

            // the gum: dark at the screen edge, lighter where the teeth sit
            if (top) {
                g.fillGradient(0, 0, w, (int) gum, SceneLook.argb(alpha, GUM_DEEP), SceneLook.argb(alpha, GUM));
            } else {
                g.fillGradient(0, (int) (h - gum), w, h, SceneLook.argb(alpha, GUM), SceneLook.argb(alpha, GUM_DEEP));
            }

            // At least 6 teeth. The loop runs from −1 to n, two teeth more than fit, so the bottom
            // row's half-tooth offset still covers both screen edges.
            int n = Math.max(6, w / 22);
            float span = (float) w / n;
            float off = top ? 0 : span / 2f; // the rows interlock
            for (int i = -1; i <= n; i++) {
                float x0 = i * span + off;
                float x1 = x0 + span;
                float mid = (x0 + x1) / 2f;
                float tip = top ? base + tooth : base - tooth;
                // A dark edge triangle one pixel longer is drawn first. Then comes the tooth inset
                // by a pixel, and its right half is overdrawn in shade.
                triangle(g, x0, base, x1, base, mid, tip + (top ? 1 : -1), SceneLook.argb(alpha, TOOTH_EDGE));
                triangle(g, x0 + 1, base, x1 - 1, base, mid, tip, SceneLook.argb(alpha, TOOTH));
                // shaded half
                triangle(g, mid, base, x1 - 1, base, mid, tip, SceneLook.argb(alpha, TOOTH_SHADE));
            }
        }

        /**
         * Names become "???" at stage 3 at all times, and at stage 2 during a scene.
         */
        @Override
        public Component nameTag(MadnessLook.Ctx c, Entity entity, Component shown) {
            // names hidden at stage 3, or at stage 2 while the scene runs
            return (c.stage() >= 3 || (c.stage() >= 2 && scene(c) >= 0f)) ? Component.literal("???") : null;
        }
    }

    // ────────────────────────── PRIDE ──────────────────────────

    /**
     * A row of ringed fingers along the bottom of the screen, one ring lit while
     * the scene runs, and threads pulled toward a point above.
     */
    static final class Pride extends SceneLook {
        /**
         * Five colour pairs: index 0 is the dark ring colour, index 1 the bright one used when
         * lit, for tints and for thread highlights.
         */
        private static final int[][] RINGS = {
                {0x3A1F5C, 0x9B6BD8},
                {0x1F6B4E, 0x4FCB97},
                {0x8A5212, 0xF2A93B},
                {0x2F6E99, 0x8FD3F4},
                {0x8E1B1B, 0xE8473A},
        };

        /**
         * A big scene lasts 160 and a small one 110.
         */
        @Override
        protected int length(int stage, boolean big) {
            return big ? 160 : 110;
        }

        /**
         * Fixed per scene by the seed. The modulo keeps the result between 0 and 4 even if the
         * hash reaches 1.
         */
        private int ring() {
            return (int) (hash(seed + 77) * 5) % 5;
        }

        /**
         * Only big scenes add the impact, the vignette in the chosen ring's bright colour and,
         * when motion is allowed, a shake.
         */
        @Override
        protected void started(MadnessLook.Ctx c) {
            float k = c.intensity();
            sound(SoundEvents.CHAIN_PLACE, 1.4f, 0.8f);
            if (big) {
                CoreFx.impact(CoreFx.PHANTOM, 4, null);
                CoreFx.vignette(RINGS[ring()][1], 0.7f * k, 160);
                if (c.motion()) CameraFx.shake(10, 1.2f * k);
            }
        }

        /**
         * The tint uses the chosen ring's bright colour, with strength from a stage base plus 0.2
         * × envelope. The iris narrows from stage 2, or in any big scene, and its last argument
         * falls from 1.1 to 0.7 as the envelope rises. Chains sound every 15 ticks during a scene.
         */
        @Override
        public void tick(MadnessLook.Ctx c) {
            super.tick(c);
            int st = c.stage();
            int r = ring();
            float k = c.intensity();
            float s = scene(c);
            float e = envelope(s);
            // a tint in the ring's colour, stronger while the scene runs
            held("pride_tint", CoreFx.Basic.TINT, (by(st, 0f, 0.08f, 0.16f) + 0.2f * e) * k, RINGS[r][1], 0, 0, 0);

            if (cut(c, s >= 0f ? 0.3f : by(st, 0.01f, 0.04f, 0.1f), 4, 79)) {
                held("pride_cut", CoreFx.Basic.DUOTONE, 0.92f * k, RINGS[r][1], RINGS[r][0], 0, 0);
                if (st >= 2) held("pride_lines", CoreFx.Basic.OUTLINE, 0.7f, 0x0A0612, 0, 1.2f, 0f);
            }

            // the view narrows while the scene runs
            if (s >= 0f && (st >= 2 || big)) held("pride_iris", CoreFx.Basic.IRIS, (big ? 0.75f : 0.45f) * e * k, 0, 0, 0, 1.1f - 0.4f * e);

            // chains ringing quietly
            if (s >= 0f && (c.tick() % 15) == 0) sound(SoundEvents.CHAIN_HIT, 0.8f + hash(c.tick()) * 0.5f, 0.5f);
        }

        /**
         * A big scene gets reverb, a small one echo from stage 2, and stage 3 a faint echo between
         * scenes. Stage 1 outside big scenes returns null.
         */
        @Override
        public MadnessLook.Audio audio(MadnessLook.Ctx c) {
            float s = scene(c);
            float e = envelope(s);
            if (big && s >= 0f) return new MadnessLook.Audio(MadnessAudio.REVERB, 0.8f * e, 0.4f, 0.9f, 0.9f);
            if (s >= 0f && c.stage() >= 2) return new MadnessLook.Audio(MadnessAudio.ECHO, 0.45f * e, 1f - 0.3f * e, 1f, 0.96f);
            return c.stage() >= 3 ? new MadnessLook.Audio(MadnessAudio.ECHO, 0.15f, 0.9f, 1f, 1f) : null;
        }

        /**
         * Only a running big scene with motion allowed moves the camera. The value goes in the
         * first slot, up to 28 × intensity at full envelope.
         */
        @Override
        public float[] camera(MadnessLook.Ctx c) {
            float s = scene(c);
            if (!c.motion() || !big || s < 0f) return null;
            // the camera pitches with the scene
            return new float[] {28f * envelope(s) * c.intensity(), 0};
        }

        @Override
        public void render(MadnessLook.Ctx c, GuiGraphics g) {
            float s = scene(c);
            float e = envelope(s);
            int w = c.width();
            int h = c.height();
            int r = ring();

            // ten rings, one per finger; the chosen one lights up while the scene runs
            int rowA = (int) ((c.stage() >= 2 ? 140 : 80) * c.intensity());
            // Rings are 9 pixels apart with an extra 6 between the hands. For example, i = 4 sits
            // at w/2 − 9 and i = 5 at w/2 + 6. Each ring is a hollow 5×5 square built from four
            // one-pixel fills.
            for (int i = 0; i < 10; i++) {
                int finger = i % 5;
                int x = w / 2 - 45 + i * 9 + (i >= 5 ? 6 : 0); // a gap between the hands
                int y = h - 58;
                boolean lit = s >= 0f && finger == r;
                // The lit ring keeps at least half alpha during the scene, so it shows even while
                // the envelope is low.
                int a = lit ? (int) (255 * Math.max(0.5f, e) * c.intensity()) : rowA;
                int col = lit ? RINGS[finger][1] : RINGS[finger][0];
                g.fill(x, y, x + 5, y + 1, SceneLook.argb(a, col));
                g.fill(x, y + 4, x + 5, y + 5, SceneLook.argb(a, col));
                g.fill(x, y, x + 1, y + 5, SceneLook.argb(a, col));
                g.fill(x + 4, y, x + 5, y + 5, SceneLook.argb(a, col));
            }

            // Outside a scene only stage 3 adds a dark rim, and the return skips the threads.
            if (s < 0f) {
                if (c.stage() >= 3) edge(g, w, h, 1, h / 5, RINGS[r][0], (int) (70 * c.intensity()));
                return;
            }

            // threads from the lower edge toward a point on screen
            if (c.stage() >= 2 || big) {
                // The target is fixed per seed, within 30% to 70% of the width and 20% to 50% of
                // the height.
                float tx = w * (0.3f + 0.4f * hash(seed + 1));
                float ty = h * (0.2f + 0.3f * hash(seed + 2));
                thread(g, c, w * 0.82f, h, tx, ty, e, RINGS[r]);
                if (c.stage() >= 3) thread(g, c, w * 0.18f, h, tx, ty, e, RINGS[r]);
                // the big scene: four more threads to the top centre, and the word
                if (big) {
                    thread(g, c, w * 0.18f, h, w * 0.5f, h * 0.08f, e, RINGS[r]);
                    thread(g, c, w * 0.82f, h, w * 0.5f, h * 0.08f, e, RINGS[r]);
                    thread(g, c, w * 0.05f, h * 0.5f, w * 0.5f, h * 0.08f, e, RINGS[r]);
                    thread(g, c, w * 0.95f, h * 0.5f, w * 0.5f, h * 0.08f, e, RINGS[r]);
                    String kneel = Component.translatable("reauthpride.voice.1.a").getString();
                    if (kneel.startsWith("reauthpride")) kneel = "KNEEL";
                    text(g, c.font(), kneel, w / 2f, h * 0.35f, 5.0f, 0f,
                            SceneLook.argb((int) (240 * e * c.intensity()), RINGS[r][1]), true);
                }
            }
        }

        /** One thread with some slack; {@code e} draws it out and pulls it taut. */
        private static void thread(GuiGraphics g, MadnessLook.Ctx c, float x0, float y0, float x1, float y1, float e, int[] col) {
            // The thread is cut into 16 segments, but only as many as min(1, 1.4e) allows are
            // drawn. It is complete from e of about 0.72, and before that it stops partway to its
            // target.
            int segs = 16;
            int shown = Math.max(1, (int) (segs * Math.min(1f, e * 1.4f)));
            // A unit normal to the thread. The sideways wobble moves each point along it.
            float nx = -(y1 - y0), ny = x1 - x0;
            float nl = Mth.sqrt(nx * nx + ny * ny);
            nx /= nl; ny /= nl;
            float slack = (1f - e) * 6f + 1f; // a fresh thread hangs loosely
            float px = x0, py = y0;
            int a = (int) (240 * Math.max(0.3f, e) * c.intensity());
            for (int i = 1; i <= shown; i++) {
                float k = i / (float) segs;
                // sin(k × PI) is zero at both ends, so the endpoints stay put while the middle
                // sways. Each segment draws a wide dark stroke under a thin bright one.
                float wob = Mth.sin(c.time() * 1.3f + i) * slack * Mth.sin(k * Mth.PI);
                float x = Mth.lerp(k, x0, x1) + nx * wob;
                float y = Mth.lerp(k, y0, y1) + ny * wob;
                line(g, px, py, x, y, 3.5f, SceneLook.argb(a / 2, col[0]));
                line(g, px, py, x, y, 1.8f, SceneLook.argb(a, col[1]));
                px = x; py = y;
            }
        }
    }

    // ─────────────────────────── HECTOR ───────────────────────────

    /** Moods swinging slowly between gloom and a warm, bright lift. */
    static final class Hector extends SceneLook {
        /**
         * GLOOM is the dark fog, rim and duotone colour, and WARM the light-leak colour for the
         * bright mood.
         */
        private static final int GLOOM = 0x10131C;
        private static final int WARM = 0xFFD9A0;

        /**
         * Here a small scene lasts 160, longer than a big one at 120.
         */
        @Override
        protected int length(int stage, boolean big) {
            return big ? 120 : 160;
        }

        /**
         * Negative while gloomy, positive while bright. The scene pulls it to gloom;
         * from stage 2 it swings slowly between both.
         */
        private float mood(MadnessLook.Ctx c) {
            float s = scene(c);
            // During a scene the mood is the negative envelope, reaching −1, the deepest gloom, at
            // any stage. Below stage 2 it stays 0 between scenes.
            if (s >= 0f) return -envelope(s);
            if (c.stage() < 2) return 0f;
            // Stage 3 swings with a period of 1800 at full strength, stage 2 with 1000 at 0.7. For
            // example stage 2 at time 250 gives sin(PI / 2) * 0.7 = 0.7, a bright mood.
            float period = c.stage() >= 3 ? 1800f : 1000f;
            return Mth.sin(c.time() / period * Mth.TWO_PI) * (c.stage() >= 3 ? 1f : 0.7f);
        }

        /**
         * Only a big scene adds the fog, the desaturation and a fade up to half strength.
         */
        @Override
        protected void started(MadnessLook.Ctx c) {
            float k = c.intensity();
            sound(SoundEvents.SOUL_ESCAPE.value(), 0.5f, 1.0f);
            if (big) {
                CoreFx.shroud(0.9f * k, GLOOM, 120);
                CoreFx.desaturate(1f * k, 120);
                CoreFx.fade(0, 0.5f * k, 20, 60, 40);
            }
        }

        /**
         * Only one of gloom and up can be positive, since both come from the same mood. Gloom
         * drives fog and a grey duotone. The bright mood drives a warm leak, a slow hue drift,
         * added contrast and a bloom that keeps whichever is higher, the existing value or its
         * own.
         */
        @Override
        public void tick(MadnessLook.Ctx c) {
            super.tick(c);
            float m = mood(c);
            float gloom = Math.max(0f, -m);
            float up = Math.max(0f, m);
            float k = c.intensity();

            if (gloom > 0.01f) {
                CoreFx.shroudHeld("madness_hector_fog", 0.45f * gloom * k, GLOOM);
                held("hector_drain", CoreFx.Basic.DUOTONE, 0.5f * gloom * k, 0xB8BCC6, GLOOM, 0, 0);
            }
            if (up > 0.01f) {
                held("hector_leak", CoreFx.Basic.LEAK, 0.5f * up * k, WARM, 0, 0, 0);
                held("hector_hue", CoreFx.Basic.HUE, 0.5f * up * k, 0, 0, 0.05f * Mth.sin(c.time() / 20f), 0f);
                CoreFx.sustain("madness_hector_up", (t, screen, passes) -> {
                    screen.contrast += 0.3f * up * k;
                    screen.bloom = Math.max(screen.bloom, 0.45f * up * k);
                });
            }

            // At stage 3 a faint double image can strike in either mood.
            if (c.stage() >= 3 && strike(c, 0.05f, 20, 83)) once(CoreFx.Basic.DOUBLE, 0.4f * k, 0, 0, 0f, 0f, 20);
        }

        /**
         * At full gloom the echo values are 0.6, 0.25, 0.75 and 0.86. At the full bright mood the
         * flanger's last value rises to 1.1. A mood within 0.01 of zero returns null.
         */
        @Override
        public MadnessLook.Audio audio(MadnessLook.Ctx c) {
            float m = mood(c);
            float gloom = Math.max(0f, -m);
            float up = Math.max(0f, m);
            // gloom muffles and lowers the sound; the bright mood lifts the pitch
            if (gloom >= 0.01f) return new MadnessLook.Audio(
                    MadnessAudio.ECHO, 0.6f * gloom, 1f - 0.75f * gloom, 1f - 0.25f * gloom, 1f - 0.14f * gloom);
            if (up >= 0.01f) return new MadnessLook.Audio(MadnessAudio.FLANGER, 0.6f * up, 1f, 1f, 1f + 0.1f * up);
            return null;
        }

        /**
         * The rim is drawn on every call. Its alpha is 170 × gloom × intensity, so it is 0
         * whenever the mood is not gloomy.
         */
        @Override
        public void render(MadnessLook.Ctx c, GuiGraphics g) {
            // a dark rim while gloomy
            float gloom = Math.max(0f, -mood(c));
            edge(g, c.width(), c.height(), 1, c.height() / 2, GLOOM, (int) (170 * gloom * c.intensity()));
        }

        /**
         * The roll goes in the second slot. For example, a mood of −0.5 rolls 3, and 0.7 rolls
         * −1.75, before intensity.
         */
        @Override
        public float[] camera(MadnessLook.Ctx c) {
            if (!c.motion()) return null;
            float m = mood(c);
            if (Math.abs(m) < 0.01f) return null;
            // gloom tips the view one way, the bright mood slightly the other
            float roll = m < 0 ? 6f * -m : -2.5f * m;
            return new float[] {0, roll * c.intensity()};
        }
    }

    // ──────────────────────── COMPRESSION ────────────────────────

    /** Black bars close in from the sides and a struck-out word sits under a heading. */
    static final class Compression extends SceneLook {
        /**
         * PAPER draws the heading and cut light, NIGHT the cut dark, and STRIKE the line through
         * the word.
         */
        private static final int PAPER = 0xE8E0F0;
        private static final int NIGHT = 0x0A0612;
        private static final int STRIKE = 0xE8473A;

        /**
         * A big scene lasts 120 and a small one 90.
         */
        @Override
        protected int length(int stage, boolean big) {
            return big ? 120 : 90;
        }

        /**
         * The door sound plays for both sizes. Zoom blur, freeze (when motion allows) and the
         * impact are only for big scenes.
         */
        @Override
        protected void started(MadnessLook.Ctx c) {
            float k = c.intensity();
            sound(SoundEvents.IRON_DOOR_CLOSE, 0.5f, 1.0f);
            if (big) {
                CoreFx.zoomBlur(0.8f * k, 30);
                if (c.motion()) CameraFx.freeze(4);
                CoreFx.impact(CoreFx.NEGATIVE, 3, null);
            }
        }

        /**
         * Posterize sums 0.3 at stage 3 and 0.5 × envelope. The iris's last argument falls from
         * 1.15 to 0.8 as the envelope rises. The door thud repeats every 20 ticks during a scene.
         */
        @Override
        public void tick(MadnessLook.Ctx c) {
            super.tick(c);
            int st = c.stage();
            float k = c.intensity();
            float s = scene(c);
            float e = envelope(s);

            if (st >= 3 || s >= 0f) held("compression_poster", CoreFx.Basic.POSTERIZE, ((st >= 3 ? 0.3f : 0f) + 0.5f * e) * k, 0, 0, 5.0f, 0f);

            // the view narrows while the scene runs
            if (s >= 0f) held("compression_iris", CoreFx.Basic.IRIS, (big ? 0.7f : 0.4f) * e * k, 0, 0, 0, 1.15f - 0.35f * e);

            if (cut(c, s >= 0f ? 0.25f : by(st, 0.01f, 0.03f, 0.08f), 4, 89)) {
                held("compression_cut", CoreFx.Basic.DUOTONE, 0.9f * k, PAPER, NIGHT, 0, 0);
            }
            if (s >= 0f && (c.tick() % 20) == 0) sound(SoundEvents.IRON_DOOR_CLOSE, 0.4f, 0.4f);
        }

        @Override
        public MadnessLook.Audio audio(MadnessLook.Ctx c) {
            float s = scene(c);
            float e = envelope(s);
            // For example, stage 2 at envelope 0.5 gives a press of 0.45 and the values 0.0675,
            // 0.6175, 0.91 and 0.955. Stage 1 between scenes gives 0 and returns null.
            float press = (c.stage() >= 3 ? 0.3f : (c.stage() == 2 ? 0.15f : 0f)) + 0.6f * e;
            if (press < 0.01f) return null;
            return new MadnessLook.Audio(MadnessAudio.REVERB, 0.15f * press, 1f - 0.85f * press, 1f - 0.2f * press, 1f - 0.1f * press);
        }

        @Override
        public void render(MadnessLook.Ctx c, GuiGraphics g) {
            float s = scene(c);
            float e = envelope(s);
            int w = c.width();
            int h = c.height();
            // pillarbox bars, wider while the scene runs
            float press = (c.stage() >= 3 ? 0.04f : 0f) + (s >= 0f ? (big ? 0.24f : 0.15f) * e : 0f);
            // For example, a big stage-3 scene at envelope 1 on a 400-pixel-wide screen gives 400
            // × 0.28 = 112 pixels of black on each side.
            int bar = (int) (w * press);
            if (bar > 0) {
                int a = (int) (235 * c.intensity());
                g.fill(0, 0, bar, h, SceneLook.argb(a, 0));
                g.fill(w - bar, 0, w, h, SceneLook.argb(a, 0));
                // soft falloff at the inner edges
                edge(g, w, h, 2, bar, 0x000000, a / 2);
            }
            // The heading and the struck word need stage 2 and a running scene. Both fade with the
            // envelope.
            if (s >= 0f && c.stage() >= 2) {
                // a heading, then one word from the voice line being struck out
                int a = (int) (245 * e * c.intensity());
                String never = Component.translatable("reauthcore.madness.compression.never").getString();
                text(g, c.font(), never, w / 2f, h * 0.3f, 2.5f, 0f, SceneLook.argb(a, PAPER), true);
                String[] words = voice(c, seed).split(" ");
                // The word is picked once per scene from the seed and stripped to letters and
                // apostrophes. The modulo keeps the index in range even if the hash reaches 1.
                String word = words.length == 0 ? "" : words[(int) (hash(seed + 3) * words.length) % words.length].replaceAll("[^A-Za-z']", "");
                if (!word.isEmpty()) {
                    float y = h * 0.3f + 26f;
                    text(g, c.font(), word, w / 2f, y, 1.8f, 0f, SceneLook.argb(a, 0xB0A8BC), true);
                    // The word is drawn at scale 1.8, so 0.9 × its unscaled width is half its
                    // drawn width. The strike runs 2 pixels past each side and is complete at s =
                    // 0.5.
                    float half = c.font().width(word) * 0.9f;
                    // the strike-through grows across the word
                    line(g, w / 2f - half - 2, y - 1, w / 2f - half - 2 + (half * 2 + 4) * Math.min(1f, s * 2f), y - 1, 2.0f, SceneLook.argb(a, STRIKE));
                }
            }
        }

        /**
         * Returns a multiplier of 1 minus the narrowing. For example, stage 3 during a
         * stage-2-or-higher scene at envelope 1 and full intensity gives 1 − 0.13 = 0.87. Without
         * motion it stays 1.
         */
        @Override
        public float fov(MadnessLook.Ctx c) {
            // the field of view narrows a little
            if (!c.motion()) return 1f;
            float s = scene(c);
            float f = (c.stage() >= 3 ? 0.03f : 0f) + (s >= 0f && c.stage() >= 2 ? 0.1f * envelope(s) : 0f);
            return 1f - f * c.intensity();
        }
    }
}
