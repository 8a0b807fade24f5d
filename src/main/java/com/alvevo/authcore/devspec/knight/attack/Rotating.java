package com.alvevo.authcore.devspec.knight.attack;

import com.alvevo.authcore.devspec.knight.RkAttack;
import com.alvevo.authcore.devspec.knight.RkBoard;
import com.alvevo.authcore.devspec.knight.RkBullet;

import java.util.ArrayList;
import java.util.List;

/**
 * Rotating slashes. Each round the Knight glides to a spot around the box while rotating aim lines
 * spin over the aim point, then cuts along them. The slash count escalates per round; on difficulty 2
 * it ends in a flurry of single cuts around the box centre before the Knight glides back.
 */
public final class Rotating extends RkAttack {

    private static final int DEFAULT = -1;
    private static final int INTRO = 0;
    private static final int AIM = 1;
    private static final int SLASH = 2;
    private static final int COOLDOWN = 3;
    private static final int RETURN = 4;

    private static final String SPR_SLASH = "spr_roaringknight_attack_ol";

    private static final String SPR_IDLE = "spr_roaringknight_idle";
    private static final String SPR_PREPARE = "spr_roaringknight_flurry_prepare";
    private static final String SPR_FLURRY = "spr_roaringknight_flurry";

    private final int difficulty;

    private int state = INTRO;
    private int timer;

    private int slashNumber = 1;
    private int repeat;
    private boolean releasePellets;
    private boolean doFinal = true;
    private boolean destroyed;
    private float rotation = 16f;
    private float rotationBase = 16f;
    private float rotationChange = 1f;
    private float rotationGoal = 2f;
    private int localTurntimer;
    private float slashdirection;
    private int counterclock;
    private int randomRotation;
    private final int[] repeatArr = { 1, 2, 2, 3, 3, 4 };
    private int finalSlashAcc;
    private float finalSlashGoal = 18f;
    private float finalSlash = 6f;
    private float finalFinalSpeed = 16f;
    private int cooldown = 6;
    private int flipSlash = 8;
    private int aimStyle;

    private float aimX;
    private float aimY;
    private float cr;
    private float cg;
    private float cb;
    private float lineW = 4f;

    private int moveboxX = 8 * 5;
    private int moveboxY = 10 * 6;
    private int line2 = DEFAULT;
    private int line3 = DEFAULT;
    private int alarm1 = DEFAULT;
    private int alarm3 = DEFAULT;
    private final List<Float> slashList = new ArrayList<>();
    private float kx;
    private float ky;
    private float anchorX;
    private float anchorY;
    private float kFrame;
    private float kSpeed;
    private String kSprite = SPR_SLASH;
    private RkBullet km;

    // small in-tick tween (glide kx/ky to a target over frames)
    private float lx0, ly0, lx1, ly1;
    private int lDur;
    private int lT = DEFAULT;

    private final List<Delay> delays = new ArrayList<>();

    public Rotating(int difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public void setup(RkBoard b) {
        counterclock = b.irand(2) == 0 ? -1 : 1;
        randomRotation = b.irand(361);

        if (difficulty == 1) {
            finalSlash = 6f;
            slashNumber = 3;
            set(repeatArr, 2, 3, 4, 4, 4, 4);
        }
        if (difficulty == 2) {
            finalSlash = 0f;
            slashNumber = 3;
            set(repeatArr, 3, 4, 4, 4, 4, 4);
        }

        localTurntimer = 400;
        anchorX = b.knightX; kx = anchorX;
        anchorY = b.knightY; ky = anchorY;
        aimX = kx; aimY = ky;
        // The board's knight stays hidden until destroy restores it.
        b.knightAlpha = 0f;

        // the attack draws its own knight sprite while the board's knight is hidden
        km = new RkBullet(kx, ky).sprite(kSprite);
        km.shape = RkBullet.Shape.NONE;
        km.active = false;
        b.marks.add(km);
    }

    private static void set(int[] a, int... vals) {
        System.arraycopy(vals, 0, a, 0, vals.length);
    }

    @Override
    protected void tick(RkBoard b, int t) {
        if (destroyed) return;

        // delayed events, then the alarms
        for (int i = 0; i < delays.size(); i++) {
            Delay d = delays.get(i);
            // The index steps back after a removal so the next delay isn't skipped. A Delay(n)
            // added during a tick fires n ticks later.
            if (--d.frames <= 0) { d.run.run(); delays.remove(i--); }
        }
        // The second echo line starts 4 ticks after the first. A value of 0 is skipped when
        // drawing, so an echo first shows at offset 1.
        if (alarm1 > 0 && --alarm1 == 0) line3 = 0;
        // Returns before endOfStep so nothing is drawn for a destroyed attack.
        if (alarm3 > 0 && --alarm3 == 0) { destroy(b); return; }

        // The anchor follows the board's knight each tick, so the return glide aims at its current
        // position.
        anchorX = b.knightX;
        anchorY = b.knightY;

        localTurntimer--;

        // afterimage every 4th frame, advance the echo lines, and hold the attack sprite on
        // its last frame outside the flurry
        if (b.frame % 4 == 0) afterimage(b);
        if (line2 > DEFAULT) line2 = (line2 + 1) % 8;
        if (line3 > DEFAULT) line3 = (line3 + 1) % 8;
        if (kFrame >= 5 && aimStyle != 2) { kFrame = 5; kSpeed = 0; }

        if (state == INTRO) {
            timer++;
            // The phases are plain ifs, not else-ifs, so a phase that switches state lets the next
            // phase run in the same tick. Intro hands to aim on its 17th tick, aim hands to slash,
            // and slash hands to cooldown. Cooldown's switch back to aim or slash only takes
            // effect next tick.
            if (timer > 16) { state = AIM; timer = 0; }
        }
        if (state == AIM) aim(b);
        if (state == SLASH) slash(b);
        if (state == COOLDOWN) cooldown(b);
        endOfStep(b);
    }

    private void aim(RkBoard b) {
        timer++;
        if (timer == 1) {
            b.sound("knight_rotatingslash_line");
            rotation = rotationBase;
            counterclock = b.irand(2) == 0 ? -1 : 1;
            cb = cg = cr = 128;
            // Each round moves the spot 20..60 right and 30..90 down, wrapping to stay within
            // 1..80 and 1..120. Starting from 40: 40 + 50 = 90, which wraps to 10. Targets are
            // therefore near the right edge of the box.
            moveboxX += 20 + b.irand(41);
            moveboxY += 30 + b.irand(61);
            if (moveboxX > 80) moveboxX -= 80;
            if (moveboxY > 120) moveboxY -= 120;
            if (aimStyle != 2) kFrame = 1; else { kSprite = SPR_PREPARE; kFrame = 0f; }
            // The glide is 8 ticks shorter than the wind-up: 18 + 6 - 8 = 16, or 10 when
            // finalSlash is 0.
            lerpTo(boxR(b) - 20f + moveboxX, boxT(b) - 20f + moveboxY, (int) (finalSlashGoal + finalSlash) - 8);
        }
        slashdirection += rotation * counterclock;
        // Spin resets to rotationBase each round and eases toward rotationGoal, from 16 down to 2
        // over 14 ticks by default.
        if (rotation < rotationGoal) rotation = Math.min(rotation + rotationChange, rotationGoal);
        else if (rotation > rotationGoal) rotation = Math.max(rotation - rotationChange, rotationGoal);
        if (timer == 1) {
            if (aimStyle == 0) { aimX = b.target().x; aimY = b.target().y; }
        } else {
            // Starting from 128, each channel reaches its target in about 14 ticks.
            cr = approach(cr, 255, 256f / 28);
            cg = approach(cg, 0, 256f / 28);
            cb = approach(cb, 0, 256f / 28);
        }
        if (timer == (int) Math.floor((finalSlashGoal + finalSlash) * 0.5) && aimStyle != 2) kFrame += 1;
        if (timer == (int) (finalSlashGoal + finalSlash)) {
            if (aimStyle != 2) kSpeed = 0.5f;
            else delays.add(new Delay(4, () -> { kSprite = SPR_FLURRY; kSpeed = 1f; }));
        }
        // With the defaults, the sprite steps at tick 12, animates at 24 and the slash starts at
        // 30.
        if (timer == (int) (finalSlashGoal + 6 + finalSlash)) {
            state = SLASH;
            timer = 0;
        }
    }

    private void slash(RkBoard b) {
        timer++;
        if (timer == 1) {
            slashList.clear();
            for (int a = 0; a < slashNumber; a++)
                slashList.add(360f / (slashNumber * 2) * a + randomRotation + slashdirection);
            // shuffle the slash order (Fisher-Yates)
            for (int i = slashList.size() - 1; i > 0; i--) {
                int j = b.irand(i + 1);
                // List.set returns the old value, so this one line swaps elements i and j.
                slashList.set(i, slashList.set(j, slashList.get(i)));
            }
            b.sound("knight_cut");
            b.sound("explosion_firework");
        }
        // one cut per frame, in shuffled order
        if (timer - 1 < slashList.size()) cut(b, slashList.get(timer - 1));
        if (timer == flipSlash) {
            state = COOLDOWN;
            timer = 0;
        }
    }

    private void cooldown(RkBoard b) {
        timer++;
        // Also proceeds early once localTurntimer drops below 200. Resetting it to 99999 below
        // makes that shortcut fire only once.
        if (!(timer == cooldown || localTurntimer < 200)) return;

        // Index 0 is never read, since the first round uses slashNumber from setup. Past the array
        // end, slashNumber keeps its last value.
        repeat++;
        if (repeat < repeatArr.length) {
            slashNumber = repeatArr[repeat];
            finalSlash = approach(finalSlash, 0f, 6f);
            finalSlashGoal = approach(finalSlashGoal, 15f, 1f);
        }
        if (localTurntimer < 200 && !releasePellets) { releasePellets = true; localTurntimer = 99999; }

        if (releasePellets) {
            if (difficulty != 2) {
                // glide back to the anchor after a short delay, then finish
                state = RETURN; timer = 0;
                // The delay fires 8 ticks later and the glide takes 12, so the knight arrives at
                // tick 20, before alarm3 destroys at 22. The anchor is read when the delay runs.
                delays.add(new Delay(8, () -> { kFrame = 0; lerpTo(anchorX, anchorY, 12); }));
                alarm3 = 22;
                return;
            } else if (doFinal) {
                b.sound("knight_puff");
                b.sound("knight_teleport", 0.5f);
                rotationBase = 18f;
                rotationChange = 0.5f;
                lineW = 4f;
                slashNumber = 1;
                finalSlashGoal = 24f;
                cooldown = 2;
                flipSlash = 2;
                // aimStyle goes to 1, so the block below runs one more aim round at the box centre
                // with the echo lines, then moves aimStyle to 2.
                aimStyle++;
                doFinal = false;
                aimX = b.bx; aimY = b.by;
            }
        }

        if (aimStyle < 2) {
            state = AIM; timer = 0;
            if (aimStyle == 1) { line2 = 0; alarm1 = 4; aimStyle++; return; }
        }
        if (aimStyle == 2) {
            state = SLASH; timer = 0;
            // In the flurry, aim stays at the box centre and each single cut turns 16 degrees,
            // rising by 1 per cut to 24. A cut comes every third tick.
            slashdirection += finalFinalSpeed * counterclock;
            finalFinalSpeed = approach(finalFinalSpeed, 24f, 1f);
            finalSlashAcc++;
            // after the last flurry cut, go idle and glide back to the anchor before finishing
            if (finalSlashAcc == 28) {
                state = RETURN; kSprite = SPR_IDLE; kFrame = 0; kSpeed = 0;
                lerpTo(anchorX, anchorY, 12); alarm3 = 5 + 12 + 5; timer = 0;
                return;
            }
            moveboxX += 20 + b.irand(41);
            moveboxY += 30 + b.irand(61);
            kSprite = SPR_FLURRY;
            kSpeed = 1f;
            if (moveboxX > 80) moveboxX -= 80;
            if (moveboxY > 120) moveboxY -= 120;
            lerpTo(boxR(b) - 20f + moveboxX, boxT(b) - 20f + moveboxY, (int) (finalSlashGoal + finalSlash) - 8);
        }
    }

    /** One slash: an invisible damaging line, the visible cut mark, two slash marks and a spray of particles. */
    private void cut(RkBoard b, float dir) {
        b.irand(2); // consumes a random draw so the sequence stays the same
        double rad = Math.toRadians(dir);
        float ux = (float) Math.cos(rad);
        float uy = (float) -Math.sin(rad);
        float maxLen = 262f;
        float sx = aimX, sy = aimY;

        // the damaging line itself is invisible and lives a few frames
        RkBullet seg = new RkBullet(sx - ux * maxLen, sy - uy * maxLen)
                .segment(sx + ux * maxLen, sy + uy * maxLen, 1f);
        // Lives 4 ticks, and done() waits for these to leave b.bullets.
        seg.alpha = 0f; seg.lineStyle = 0; seg.damage = 75f; seg.grazePoints = 50f;
        seg.life = 4;
        b.bullets.add(seg);

        // visible cut, clipped to the box
        float[] global = clip(sx, sy, ux, uy, 640f, boxL(b) + 5f, boxT(b) + 5f, boxR(b) - 3f, boxB(b) - 3f);
        if (global != null) {
            // c is the width, d the intensity; both decay after two frames while the colour fades to white
            RkBullet look = new RkBullet(global[0], global[1]).segment(global[2], global[3], 24f);
            look.lineStyle = 0; look.active = false;
            look.c = 48f; look.d = 1f; look.color = 0xFF0000;
            look.tick((s, bb) -> {
                if (s.age >= 2) { s.c *= 0.66f; s.d *= 0.66f; }
                // The mark starts at c*d/(1+d) = 48*1/2 = 24, matching the segment width. From age
                // 2 it shrinks by 0.66 per tick and dies after 11 decays (48 * 0.66^11 ≈ 0.498).
                s.r = s.c * s.d / (1f + s.d);
                int g = (int) ((1f - s.d) * 255f);
                s.color = (0xFF << 16) | (g << 8) | g;
                s.alpha = Math.min(1f, s.d * 2f);
                if (s.c > 4f) bb.shake = Math.max(bb.shake, 2f);
                if (s.c < 0.5f) s.dead = true;
            });
            b.marks.add(look);
        }

        // a red slash mark with a smaller black one on top
        float rgb = 5 + b.rand(3f);
        float ox = 2f + b.rand(1f), oy = ox * 0.85f;
        b.marks.add(shrinking(sx, sy, dir, rgb, ox, 4, 0xFF0000));
        b.marks.add(shrinking(sx, sy, dir, oy, oy, 4, 0));

        for (int side = 0; side < 2; side++) {
            int arc = 4 + b.irand(4);
            for (int i = 0; i < arc; i++) {
                int spawn = 12 + b.irand(9);
                ox = -20 + b.rand(60);           // offset past the box edge along the line
                oy = 6 + b.rand(4);              // starting speed
                float angle = dir + side * 180 + (-10 + b.rand(20));
                // walk out from the aim point until leaving the box
                double ar = Math.toRadians(angle);
                float dx = (float) Math.cos(ar), dy = (float) -Math.sin(ar);
                float px = sx, py = sy;
                // Steps 5 px at a time, up to 250 px, stopping at the first point outside the box.
                // The offset ox of -20..40 may pull the point back inside.
                for (int k = 0; k < 50; k++) {
                    px += dx * 5; py += dy * 5;
                    if (px < boxL(b) || px > boxR(b) || py < boxT(b) || py > boxB(b)) break;
                }
                px += dx * ox; py += dy * ox;
                RkBullet p = shrinking(px, py, angle, .3f, .15f, spawn, 0xFF0000);
                p.speed(oy, angle);
                b.marks.add(p);
            }
        }
    }

    /** A slash mark that shrinks to nothing over {@code f} frames. */
    private static RkBullet shrinking(float x, float y, float angle, float xs, float ys, int f, int color) {
        RkBullet p = new RkBullet(x, y).sprite("spr_knight_slash_mark");
        p.shape = RkBullet.Shape.NONE; p.active = false;
        p.angle = angle;
        p.color = color;
        p.a = xs; p.xscale = xs;                                           // starting scales
        p.b = ys; p.yscale = ys;
        p.timer = f;                                                      // lifetime in frames

        p.tick((s, bb) -> {
            // f must be positive since it divides the age.
            float k = Math.max(0f, 1f - (float) s.age / s.timer);
            s.xscale = s.a * k; s.yscale = s.b * k;
            if (s.age >= s.timer) s.dead = true;
        });
        return p;
    }

    private void endOfStep(RkBoard b) {
        if (destroyed) return;

        // glide kx/ky
        if (lT >= 0) {
            lT++;
            // The max guards a zero or negative duration. Ease-out example: at half time (p =
            // 0.5), e = 0.75.
            float p = Math.min(1f, (float) lT / Math.max(1, lDur));
            float e = 1f - (1f - p) * (1f - p); // decelerate
            kx = lx0 + (lx1 - lx0) * e;
            ky = ly0 + (ly1 - ly0) * e;
            if (p >= 1f) lT = DEFAULT;
        }

        kFrame += kSpeed;

        km.sprite = kSprite;
        // the flurry sprite loops over three frames
        km.frame = SPR_FLURRY.equals(kSprite) ? (kFrame % 3f) : kFrame;
        km.x = kx;
        // gentle hover
        km.y = ky + (float) Math.sin(b.frame * 0.1) * 2f;

        // aim lines, only while aiming
        if (state != AIM || timer == 0) return;
        final float changeMax = finalSlashGoal + 6 + finalSlash;
        final float cl = boxL(b) + 5f, ctop = boxT(b) + 5f, cr2 = boxR(b) - 3f, cbot = boxB(b) - 3f;
        // lines start thick and thin out as the slash approaches
        float lineScale = 1f + 2f * (1f - timer / changeMax);
        int lineColor = ((int) cr << 16) | ((int) cg << 8) | (int) cb;
        for (int a = 0; a < slashNumber; a++) {
            float dir = 360f / (slashNumber * 2) * a + randomRotation + slashdirection;
            double rad = Math.toRadians(dir);
            float ux = (float) Math.cos(rad), uy = (float) -Math.sin(rad);
            line(b, aimX, aimY, ux, uy, 25 * timer, 3f * lineScale, 1, lineColor, 1f, cl, ctop, cr2, cbot);
            line(b, aimX, aimY, ux, uy, 25 * timer, 0.5f * lineScale, 2, 0, 1f, cl, ctop, cr2, cbot);
            // echo lines offset to both sides, fading as they spread
            for (int j : new int[] { line2, line3 }) {
                if (j <= 0) continue;
                // Echoes sit j*6 px to each side, perpendicular to the line. At j = 7 the alpha
                // reaches 0.
                float ox = -uy * j * 6f, oy = ux * j * 6f;
                float alpha = 1f - (float) j / 7f;
                line(b, aimX + ox, aimY + oy, ux, uy, 320f, lineW / 2f, 1, lineColor, alpha, cl, ctop, cr2, cbot);
                line(b, aimX - ox, aimY - oy, ux, uy, 320f, lineW / 2f, 1, lineColor, alpha, cl, ctop, cr2, cbot);
            }
        }
    }

    /** Clips a line to the box and adds it as a short-lived mark. */
    private static void line(RkBoard b, float px, float py, float ux, float uy, float len,
            float halfW, int style, int color, float alpha, float l, float t, float r, float btm) {
        float[] s = clip(px, py, ux, uy, len, l, t, r, btm);
        if (s == null) return;
        RkBullet m = new RkBullet(s[0], s[1]).segment(s[2], s[3], halfW);
        m.lineStyle = style; m.color = color; m.alpha = alpha; m.active = false;
        m.life = 2;
        b.marks.add(m);
    }

    /** Intersect the line p + s*u, for s in [-len, len], with the box; null if it misses entirely. */
    static float[] clip(float px, float py, float ux, float uy, float len,
            float l, float t, float r, float btm) {
        float s0 = -len, s1 = len;
        float[][] ab = {{ px, ux, l, r }, { py, uy, t, btm }};
        for (float[] q : ab) {
            float p0 = q[0], u = q[1], lo = q[2], hi = q[3];
            // A line parallel to this axis either stays inside the slab or misses it.
            if (Math.abs(u) < 1e-6f) {
                if (p0 < lo || p0 > hi) return null;
            } else {
                float a = (lo - p0) / u, c = (hi - p0) / u;
                s0 = Math.max(s0, Math.min(a, c));
                s1 = Math.min(s1, Math.max(a, c));
            }
        }
        // Also null when the line only touches the box at one point.
        if (s0 >= s1) return null;
        return new float[] { px + ux * s0, py + uy * s0, px + ux * s1, py + uy * s1 };
    }

    /** A short-lived fading ghost of the knight at its current pose. */
    private void afterimage(RkBoard b) {
        RkBullet f = new RkBullet(km.x, km.y).sprite(kSprite);
        f.shape = RkBullet.Shape.NONE; f.active = false;
        f.frame = km.frame;
        f.alpha = .6f; f.vx = 4f;
        // Fades out over 15 ticks while drifting right.
        f.tick((s, bb) -> { s.alpha -= .04f; if (s.alpha <= 0f) s.dead = true; });
        b.marks.add(f);
    }

    /** Glide kx/ky to (x,y) over the given frames. */
    private void lerpTo(float x, float y, int dur) {
        lx0 = kx; ly0 = ky; lx1 = x; ly1 = y; lDur = dur; lT = 0;
    }

    private void destroy(RkBoard b) { destroyed = true; b.knightAlpha = 1f; km.dead = true; }

    private static float approach(float a, float b, float amt) {
        return a < b ? Math.min(a + amt, b) : Math.max(a - amt, b);
    }

    // box edges from its centre and half sizes
    private static float boxL(RkBoard b) { return b.bx - b.bhw; }
    private static float boxR(RkBoard b) { return b.bx + b.bhw; }
    private static float boxT(RkBoard b) { return b.by - b.bhh; }
    private static float boxB(RkBoard b) { return b.by + b.bhh; }

    @Override
    public boolean done(RkBoard b) {
        return destroyed && b.bullets.isEmpty();
    }

    @Override
    public int length() {
        return difficulty == 2 ? 35 * 10 : 24 * 10;
    }

    @Override
    public float invSeconds() {
        return 1f;
    }

    /** An action run after a number of frames. */
    private static final class Delay {
        int frames; final Runnable run;
        Delay(int frames, Runnable run) { this.frames = frames; this.run = run; }
    }
}
