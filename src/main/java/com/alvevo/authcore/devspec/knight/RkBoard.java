package com.alvevo.authcore.devspec.knight;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The bullet board: arena geometry, the bullet list, the souls, and a small helper API used by
 * the attacks.
 *
 * <p>Coordinates are pixels in a 640×480 space. The arena is a centre plus half extents,
 * rotated by {@link #bangle}.
 */
public final class RkBoard {
    public static final int W = 640, H = 480;

    // --- soul movement ---
    public static final float SPEED = 4f;

    /** Held-breath movement speed. */
    public static final float SPEED_HOLD_BREATH = 2.5f * 2f;

    /** Movement speed during the roaring attack. */
    public static final float SPEED_ROARING = 3f * 2f;

    /** Hit radius around the soul. */
    public static final float SOUL_R = 6.5f;
    /** Outer radius of the graze ring. */
    public static final float GRAZE_R = 24f;

    // --- arena ---
    public float bx = W / 2f, by = 170f;
    /**
     * Half extents give a default 150×150 box. clamp keeps the soul within ±67 of the centre on
     * each axis.
     */
    public float bhw = 75f, bhh = 75f;
    public float bangle;
    public float boxOffX, boxOffY;
    public float boxShown = 1f;

    // --- bullets, the souls, the attack ---
    public final List<RkBullet> bullets = new ArrayList<>();
    /**
     * All randomness goes through this seeded generator. A seed replays the same fight only while
     * the sequence of rand/irand calls is unchanged, because each added call shifts every later
     * value.
     */
    public final Random rng;
    /** The souls on the board (at least one). */
    public final RkSoul[] souls;
    /** Which soul an attack is aimed at; indexes {@link #souls}. */
    public int targetIndex;

    public int frame;
    public final int difficulty;
    public RkAttack attack;

    /**
     * Afterimages: kept apart from {@link #bullets}, so they never hit or graze the soul. They
     * step each frame to fade and are removed once dead.
     */
    public final List<RkBullet> marks = new ArrayList<>();

    // --- the Knight's sprite state ---
    public float knightX = 480f;
    public float knightY = 150f;
    public float knightAlpha = 1f;
    public String knightSprite = "spr_roaringknight_idle";
    public int knightFrame;

    /**
     * Spawn an afterimage: an inactive, shapeless bullet with the given sprite state that loses
     * {@code fade} alpha per step and dies below zero. A nonzero {@code speed} moves it along
     * {@code direction}; {@code white} draws it as a white silhouette.
     */
    public RkBullet afterimage(String sprite, float frame, float x, float y, float xs, float ys,
                               float angle, int rgb, float alpha, float fade,
                               float speed, float direction, boolean white) {
        RkBullet m = new RkBullet(x, y).sprite(sprite);
        m.shape = RkBullet.Shape.NONE;
        m.active = false;
        m.frame = frame;
        m.xscale = xs;
        m.yscale = ys;
        m.angle = angle;
        m.color = rgb;
        m.alpha = alpha;
        m.a = fade;
        if (speed != 0f) m.speed(speed, direction);
        m.tick((self, b) -> {
            self.alpha -= self.a;
            // The mark dies on the step its alpha drops below zero. Alpha 1 with fade 0.25 reaches
            // 0 on step 4 and dies on step 5. A fade of 0 never expires this way.
            if (self.alpha < 0f) self.dead = true;
        });
        // A white afterimage is drawn fogged to a flat white silhouette.
        if (white) m.draw((self, b, g) -> {
            g.fog(0xFFFFFF);
            g.sprite(self.sprite, self.frame, self.x, self.y, self.xscale, self.yscale, self.angle, 0xFFFFFF, self.alpha);
            g.fog(-1);
        });
        marks.add(m);
        return m;
    }

    /** The soul currently being targeted. */
    public RkSoul target() {
        // floorMod wraps any index, so -1 picks the last soul.
        return souls[Math.floorMod(targetIndex, souls.length)];
    }

    /** Pending sound cues from this step(). */
    public final List<String> sounds = new ArrayList<>();
    public float shake;
    public float grazeTime;

    public RkBoard(long seed, int difficulty, int souls) {
        this.rng = new Random(seed);
        this.difficulty = difficulty;
        this.souls = new RkSoul[Math.max(1, souls)];
        // Souls sit 24px apart, centred on bx: three at bx-24, bx and bx+24, two at bx±12. A count
        // below 1 still makes one soul.
        for (int i = 0; i < this.souls.length; i++)
            this.souls[i] = new RkSoul(bx + (i - (this.souls.length - 1) / 2f) * 24f, by);
    }

    // --- helpers ---

    public float rand(float max) {
        return rng.nextFloat() * max;
    } // 0..max
    public int irand(int n) {
        return rng.nextInt(n);
    } // 0..n-1

    /** Queue a sound cue, optionally with pitch and volume (near-silent cues are dropped). */
    public void sound(String name) { sounds.add(name); }
    public void sound(String name, float pitch) { sounds.add(name + "@" + pitch); }
    public void sound(String name, float pitch, float volume) {
        if (volume > 0.001f) sounds.add(name + "@" + pitch + "@" + volume);
    }

    /**
     * The attack steps first, so bullets it spawns move on the same frame. Index loops let ticks
     * append entries mid-step without a ConcurrentModificationException, and those entries are
     * stepped this frame too. Dead entries are removed only after every entry has stepped.
     */
    public void step() {
        frame++;
        if (attack != null) attack.step(this);
        for (int i = 0; i < bullets.size(); i++) bullets.get(i).step(this);
        bullets.removeIf(b -> b.dead);
        for (int i = 0; i < marks.size(); i++) marks.get(i).step(this); // the afterimages fade and expire
        marks.removeIf(b -> b.dead);
    }

    public boolean over() {
        return attack == null || attack.done(this);
    }

    /** The first active bullet touching the soul, or null. */
    public RkBullet hits(RkSoul s) {
        // Returns the first hit in list order, not the nearest.
        for (RkBullet b : bullets) {
            // grazeOnly bullets score graze but never hit.
            if (b.active && !b.grazeOnly && b.distance(s.x, s.y) < SOUL_R) return b;
        }
        return null;
    }

    /**
     * Graze accumulation: a bullet scores {@code grazePoints} once when it enters the graze ring,
     * then {@code grazePoints / 30} for every step it stays there. Returns the total TP gained
     * this step.
     */
    public float graze(RkSoul s) {
        if (s.hurtBlink > 0) return 0f; // no graze while hurt
        float tp = 0f;
        for (RkBullet b : bullets) {
            if (!b.active || b.grazePoints <= 0) continue;
            float d = b.distance(s.x, s.y);
            // The graze ring is [SOUL_R, GRAZE_R); grazeOnly bullets graze inside SOUL_R instead.
            if (!(b.grazeOnly ? d < SOUL_R : d < GRAZE_R && d >= SOUL_R))
                continue;
            // With the default 2 points, entry scores 2 and each later step scores 2/30 ≈ 0.067,
            // so 30 steps in the ring match the entry. grazed is stored on the bullet, so with
            // several souls only the first soul to graze it gets the entry score.
            if (b.grazed) {
                tp += b.grazePoints / 30f;
                grazeTime += 1f/30f;
                // A flash of 0–3 is raised to 3 and a negative one to 2. A value of 4 or more,
                // left by a fresh graze, is kept.
                if (s.grazeFlash >= 0 && s.grazeFlash < 4) s.grazeFlash = 3;
                if (s.grazeFlash < 2) s.grazeFlash = 2;
            } else {
                tp += b.grazePoints;
                grazeTime += 1f;
                b.grazed = true;
                s.grazeFlash = 10;
                s.newGraze = true;
            }
        }
        return tp;
    }

    /**
     * Move the soul by {@code dx/dy * speed}, halved (rounded up) when slow, then clamp it.
     */
    public void move(RkSoul s, int dx, int dy, boolean slow, float speed) {
        // dx and dy apply per axis without normalising, so a diagonal step covers √2 times the
        // distance. Slow halves the magnitude, rounds it up and keeps the sign: 4 → 2, 5 → 3, 6 →
        // 3.
        float px = dx * speed, py = dy * speed;
        if (slow) {
            px = (float) Math.ceil(Math.abs(px) * 0.5) * Math.signum(px);
            py = (float) Math.ceil(Math.abs(py) * 0.5) * Math.signum(py);
        }
        s.x += px;
        s.y += py;
        clamp(s);
    }

    /**
     * Keep the soul inside the (rotated) box, 8px from its edges, and inside the screen area.
     */
    public void clamp(RkSoul s) {
        // Rotate the offset into the box's frame and clamp it there. Then rotate back with the
        // transpose, which is the inverse because the rotation is orthonormal.
        double rad = Math.toRadians(bangle);
        double c = Math.cos(rad), sn = Math.sin(rad);
        float dx = s.x - bx, dy = s.y - by;
        float lx = (float) (dx * c - dy * sn);
        float ly = (float) (dx * sn + dy * c);
        float mx = Math.max(0f, bhw - 8f), my = Math.max(0f, bhh - 8f);
        lx = Math.max(-mx, Math.min(mx, lx));
        ly = Math.max(-my, Math.min(my, ly));
        s.x = (float) (bx + lx * c + ly * sn);
        s.y = (float) (by - lx * sn + ly * c);
        s.x = Math.max(8f, Math.min(W - 8f, s.x));
        s.y = Math.max(8f, Math.min(H - 168f, s.y));
    }

    /** A player soul. */
    public static final class RkSoul {
        public float x, y, px, py; // px/py = previous position
        /** Graze outline flash timer, set when the soul grazes a bullet. */
        public int grazeFlash;
        /** Hurt blink timer; the soul can't graze while it is positive. */
        public int hurtBlink;
        /** Set when a fresh graze just set {@link #grazeFlash}. */
        public boolean newGraze;
        public boolean alive = true;

        public RkSoul(float x, float y) {
            this.px = this.x = x;
            this.py = this.y = y;
        }
    }
}
