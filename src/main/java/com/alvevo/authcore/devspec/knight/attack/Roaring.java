package com.alvevo.authcore.devspec.knight.attack;

import com.alvevo.authcore.devspec.knight.RkAttack;
import com.alvevo.authcore.devspec.knight.RkBoard;
import com.alvevo.authcore.devspec.knight.RkBullet;
import com.alvevo.authcore.devspec.knight.RkGfx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Roaring Knight attack: the knight inhales swirling stars into a charge ball,
 * roars out exploding stars, then cuts the screen in two and warps back.
 */
public final class Roaring extends RkAttack {

    public static final boolean ROARING_SPEED = true;

    /** Damage of stars and their parts. */
    static final float STAR_DAMAGE = 40f;

    public static float soulSpeed() { return RkBoard.SPEED_ROARING; }

    private final int difficulty;
    private int timer;                  // 1-based frame counter
    private int k;                      // charge counter (0..313)
    private int rt;                     // roar clock, runs once the charge is full
    private int attackTimer;            // inhale beat
    private int starcountP1;            // inhale beat counter
    private float randAngle;            // inhale / roar direction

    // box size at setup; the box grows to fill the screen
    private float bhw0, bhh0;

    // knight presentation
    private float enemyX, enemyY;
    private String enemySprite;
    private String knightSprite = "spr_roaringknight_front";
    private float knightSpeed = 0.5f;
    private String splitSprite;
    private final Tw fakeY = new Tw(24f);
    private final Tw fakeAlpha = new Tw(0f);
    private final Tw knightImage = new Tw(0f);
    private int lineTimer = -1;
    private int splitAt = -1;

    // bobble
    private float bobbleCount;
    private final Tw bobbleFreq = new Tw(1f);
    private final Tw bobbleAmp = new Tw(4f);

    // pull of the souls toward the ball + the leap after the slash
    private float playerSuck = 0.5f;
    private final Tw suckLerp = new Tw(0f);
    private final Tw leapY = new Tw(0f);

    // stars; inhaled stars stay "pending" until they are near the play area
    private final List<Star> stars = new ArrayList<>();
    private final List<Star> pending = new ArrayList<>();
    private final ArrayDeque<Star> bulletList = new ArrayDeque<>();      // recall queue

    // the background effect
    private final Tw darkness = new Tw(0f);
    private final Tw ballDarkness = new Tw(0f);
    private final Tw ballSpeedTw = new Tw(2f);
    private float ballCounter;
    private float intensify = 1.5f;
    private float hsv = 128f;
    private boolean hsvDown;

    // grows with the charge, capped at 4
    private double intensity() { return Math.min(4.0, 1.5 + 0.008 * k); }

    // slash cue line + split
    private final Tw lineR = new Tw(128f), lineG = new Tw(128f), lineB = new Tw(128f);
    private float figureAlpha = 0f;
    private float splitL, splitR;        // offsets of the left / right halves
    private float splitLv = 15f, splitRv = 14f;
    private float splitFrame;            // knight frame at the split
    private float splitKy;               // knight y at the split

    public Roaring(int difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public void setup(RkBoard b) {
        randAngle = b.irand(361);
        bhw0 = b.bhw;
        bhh0 = b.bhh;
        enemyX = b.knightX;
        enemyY = b.knightY;
        enemySprite = b.knightSprite;
        b.knightAlpha = 0f;             // the board's knight is hidden; this class draws its own
    }

    @Override public int length() {
        return 815;
    }
    /**
     * Charging starts on tick 129 and k reaches 313 on tick 441, where the roar's first tick sets
     * rt to 1. rt then reaches 375 on tick 815, which matches length().
     */
    @Override public boolean done(RkBoard b) { return rt >= 375; }
    @Override public float invSeconds() { return 1f; }

    private float cx() { return 320f; }                       // ball centre
    private float cy() { return fakeY.v + 55f; }

    // ============================================================== tick
    @Override protected void tick(RkBoard b, int t) {
        timer = t + 1;

        // This is called for its side effect: fakeY must advance every tick because cx(), cy() and
        // the drawing read fakeY.v.
        fakeY.get(timer);
        bobbleCount += bobbleFreq.get(timer);

        // the box grows to fill the screen
        if (timer >= 30) {
            // Mode 1 is OUT_COS. The box reaches 640x480 at tick 190; at tick 110, for example,
            // the ease is sin 45° ≈ 0.71.
            float ease = Tw.ease(Math.min(1f, (timer - 30) / 160f), Tw.OUT_COS);
            b.bhw = bhw0 + (RkBoard.W - bhw0) * ease;
            b.bhh = bhh0 + (RkBoard.H - bhh0) * ease;
        }

        // the knight fades in and slides down
        if (timer == 80) {
            fakeAlpha.lerp(timer, 0f, 1f, 48, Tw.OUT_COS);
            fakeY.lerp(timer, 24f, 88f, 48, Tw.OUT_CUBIC);
        }
        if (timer == 132) b.sound("knight_stretch", 0.5f);

        // ---- charge: souls are pulled in and stars are inhaled ----
        if (timer > 128) {
            if (k < 313) k++;
            // Each charging tick pulls toward 1 by 0.1625, then the next line pulls back toward 0
            // by 0.15. The pull therefore climbs by 0.0125 per tick and settles between 0.85 and
            // 1. After k 281 only the decay applies.
            if (rt < 1 && k < 313 && k <= 281) playerSuck = approach(playerSuck, 1f, 0.1625f);
            // This runs on every tick after the charge starts, including during the roar. The -6
            // set at rt 9 relaxes toward the -3 floor by 0.15 per tick, which takes about 20
            // ticks.
            playerSuck = approach(playerSuck, 0f, 0.15f);
            // While suckLerp runs it overrides both approaches. Once it ends, its last value of 0
            // stays.
            if (suckLerp.on) playerSuck = suckLerp.get(timer);
            for (RkBoard.RkSoul s : b.souls) {                                  // pull toward the ball
                float dx = cx() - s.x, dy = cy() - s.y;
                float len = (float) Math.sqrt(dx * dx + dy * dy);
                if (len > 0) { s.x += playerSuck * dx / len; s.y += playerSuck * dy / len; }
            }
            // ---- inhale beat ----
            attackTimer++;
            // During the flourish, frames tween from 0 to 4 and the figure fades out from 8 ticks
            // later. The roar sets alpha back to 1 at rt 9.
            if (k == 280 && knightSprite.equals("spr_roaringknight_front")) {   // flourish near the end of the charge
                knightSprite = "spr_roaringknight_front_flourish";
                knightImage.set(0f); knightSpeed = 0f;
                knightImage.delayed(timer + 8, 0f, 4f, 16, Tw.LINEAR);
                fakeAlpha.delayed(timer + 8, 1f, 0f, 32, Tw.LINEAR);
            }
            if (attackTimer == 4) inhale();
        }

        // ---- the roar, once the charge is full ----
        if (k >= 313) {
            roar(b);
        }

        // ---- per-tick star effects ----
        if (rt < 1) {
            for (Star s : stars) {                                              // swirl toward the ball
                if (s.dead || !s.swirl) continue;
                float dx = s.x - cx(), dy = s.y - cy();
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                // Scale follows distance: a star 600 px away is about 3.5, and anything nearer
                // than 34 px stays at 0.2.
                s.xscale = s.yscale = Math.max(0.2f, dist / 170f);
                // Screen y grows downward, so dy is negated to get a counter-clockwise angle in
                // degrees. cutLine, lenY and inhaleStar use the same convention.
                float dir = (float) Math.toDegrees(Math.atan2(-(cy() - s.y), cx() - s.x));
                s.speed(s.speed(), dir);
                // The sideways step is perpendicular to the heading and shrinks as intensity
                // rises, so the spiral tightens through the charge.
                float sw = (float) (s.speed() * 0.625 / intensity());
                double a = Math.toRadians(dir + 90);
                s.x += (float) Math.cos(a) * sw;
                s.y -= (float) Math.sin(a) * sw;
                dx = s.x - cx(); dy = s.y - cy();
                if (dx * dx + dy * dy < 12f * 12f) s.dead = true;              // destroyed at the ball's centre
            }
        }

        // ---- pending stars join the board once they are near the play area ----
        for (int i = 0; i < pending.size(); i++) {
            Star s = pending.get(i);
            // i-- keeps the index on the element that moved into the removed slot.
            if (s.dead) { pending.remove(i--); continue; }
            // The window extends 390 px beyond the 640x480 screen on every side.
            if (s.x > -390f && s.x < 1030f && s.y > -390f && s.y < 870f) {
                b.bullets.add(s); pending.remove(i--); continue;
            }
            // until then move them here, applying friction
            float sp = s.speed();
            // Inhaled stars have a friction of -0.1, so they speed up here while they wait
            // outside.
            float ns = Math.max(0f, sp - s.friction);
            if (sp > 0f) { s.vx *= ns / sp; s.vy *= ns / sp; }
            s.x += s.vx; s.y += s.vy;
        }
        stars.removeIf(st -> st.dead);

        // keep souls on screen
        for (RkBoard.RkSoul s : b.souls) {
            s.x = Math.max(10f, Math.min(630f, s.x));
            s.y = Math.max(10f, Math.min(470f, s.y));
        }

        // ---- the live figure: bobbles and leaps until the warp ----
        if (rt < 363) {
            b.knightX = cx();
            b.knightY = fakeY.v + 50f + (float) Math.sin(bobbleCount * 0.1) * bobbleAmp.get(timer) + leapY.get(timer);
            figureAlpha = fakeAlpha.get(timer);
            b.knightAlpha = 0f;         // the board must never draw it flat — this class does
        }

        drawState(b);

        b.knightSprite = knightSprite;
        float img = knightImage.get(timer);
        b.knightFrame = (int) Math.floor(img);
        if (knightSpeed != 0f) {
            // only the roar sprite animates; the others stay on frame 0
            int frames = knightSprite.equals("spr_roaringknight_front_roar") ? 2 : 1;
            // Tweened frames are only set while knightSpeed is 0, because with a non-zero speed
            // this set() cancels any running knightImage tween. The roar sprite cycles through 0,
            // 0.5, 1 and 1.5, which gives frames 0, 0, 1, 1.
            knightImage.set((img + knightSpeed) % frames);
        }
    }

    // ========================================================== drawState
    private void drawState(RkBoard b) {
        if (timer == 20) darkness.lerp(timer, 0f, 1f, 32, Tw.LINEAR);
        darkness.get(timer);
        if (timer == 118) ballDarkness.delayed(timer + 16, 0f, 1f, 32, Tw.OUT_CUBIC);
        // k rises by exactly one per charging tick, so k == 270 holds on a single tick, and this
        // fade and circle() each fire once.
        if (k == 270 && rt < 1) ballDarkness.delayed(timer + 16, 1f, 0f, 32, Tw.OUT_CUBIC);
        ballDarkness.get(timer);

        // ---- ring speed: grows with the charge, bursts on the roar, tweens back ----
        if (rt < 1 && k < 313 && timer > 128) ballSpeedTw.set((float) intensity() * 3f);
        if (rt == 9) { ballSpeedTw.set(-32f); ballDarkness.set(1f); }
        if (rt == 181) ballSpeedTw.lerp(timer, ballSpeedTw.v, 1f, 24, Tw.LINEAR);
        ballCounter += ballSpeedTw.get(timer);
        if (ballCounter < 0) ballCounter += 1800;
        // A single wrap step is enough because the ring speed stays within -32..12 (intensity 4 ×
        // 3), well under 1800.
        if (ballCounter > 1800) ballCounter -= 1800;             // wrap within 0..1800
        hsv += hsvDown ? -1 : 1;                                 // hue bounces between 128 and 288
        // hsvColour takes h modulo 255, so values from 256 to 288 wrap to the low hues 1..33.
        if (hsv >= 288) hsvDown = true;
        if (hsv <= 128) hsvDown = false;
        // intensity is 3.748 at k 281 and 3.756 at k 282. From that point the trail intensity
        // falls toward 0 by 0.1 per tick.
        intensify = intensity() < 3.75 ? (float) intensity() : approach(intensify, 0f, 0.1f);

        // ---- the slash cue line ----
        if (lineTimer > -1) lineTimer++;
        if (rt == 275) {
            lineTimer = 0;
            lineR.lerp(timer, 128f, 255f, 16, Tw.LINEAR);
            lineG.lerp(timer, 128f, 0f, 16, Tw.LINEAR);
            lineB.lerp(timer, 128f, 0f, 16, Tw.LINEAR);
        }
        lineR.get(timer); lineG.get(timer); lineB.get(timer);

        if (k == 270 && rt < 1) circle(b);
        if (rt == 299) {                                          // the split: capture the knight
            splitAt = timer;
            splitSprite = knightSprite;
            splitFrame = knightImage.v;
            splitKy = fakeY.v;
        }
        if (splitAt >= 0) {
            int since = timer - splitAt;
            if (since < 12) {
                // Mode 2 is OUT_CUBIC.
                splitLv = 15f + (-14.5f) * Tw.ease(since / 12f, Tw.OUT_CUBIC);   // 15 → 0.5
                splitRv = 14f + (-13.5f) * Tw.ease(since / 12f, Tw.OUT_CUBIC);   // 14 → 0.5
            } else {
                // Only the left half accelerates; the right half keeps drifting at 0.5 px per
                // tick.
                splitLv += 1f;
            }
            splitL += splitLv;        // the halves keep drifting apart
            splitR += splitRv;
        }
    }

    /** The charge flash: an additive radial disc that grows and brightens, then expires. */
    private void circle(RkBoard b) {
        RkBullet c = new RkBullet(cx(), cy());
        c.shape = RkBullet.Shape.NONE;
        c.active = false; c.a = 0f; c.b = 0f; c.c = 0f;
        c.tick((self, bd) -> {
            self.b = approach(self.b, 255f, 9.107142f);   // green and blue channels
            self.c = approach(self.c, 255f, 9.107142f);
            self.a = approach(self.a, 960f, 40f);         // radius
            if (self.age > 60) self.dead = true;
        });
        c.draw((self, bd, g) -> {
            // Red stays 0. Green and blue each reach 255 after 28 ticks (255 / 9.107142), and the
            // radius reaches 960 after 24.
            int col = (Math.round(self.b) << 8) | Math.round(self.c);
            // With additive blending, the black centre adds nothing, so the disc brightens toward
            // its rim.
            g.blend(1);
            radial(g, self.x, self.y, self.a, 0x000000, col, 1f);
            g.blend(0);
        });
        b.marks.add(c);
    }

    /** Triangle fan disc shading from centre colour c1 to rim colour c2. */
    static void radial(RkGfx g, float x, float y, float r, int c1, int c2, float a) {
        final int n = 40;
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
            g.tri(x, y,
                    x + (float) Math.cos(a0) * r, y + (float) Math.sin(a0) * r,
                    x + (float) Math.cos(a1) * r, y + (float) Math.sin(a1) * r,
                    c1, c2, c2, a);
        }
    }

    private static int hsvColour(float h) {
        // Example: h = 128 gives hh ≈ 3.01, which is segment 3 with q = 252, giving the colour
        // 0x00FCFF.
        float hh = h % 255 / 255f * 6;
        int i = (int) Math.floor(hh);
        float f = hh - i;
        int v = 255, p = 0, q = Math.round(255 * (1 - f)), t = Math.round(255 * f), c;
        switch (Math.floorMod(i, 6)) {
            case 0: c = (v << 16) | (t << 8) | p; break;
            case 1: c = (q << 16) | (v << 8) | p; break;
            case 2: c = (p << 16) | (v << 8) | t; break;
            case 3: c = (p << 16) | (q << 8) | v; break;
            case 4: c = (t << 16) | (p << 8) | v; break;
            default: c = (v << 16) | (p << 8) | q; break;
        }
        return c;
    }

    // ============================================================== draw
    // Background: darkness overlay, colour-cycling flow stripes and dark rings;
    // after the split only the two drifting halves are drawn.
    @Override public void draw(RkBoard b, RkGfx g) {
        if (splitAt >= 0) { drawSplit(g); return; }

        float dk = darkness.v;
        float bd = ballDarkness.v;
        g.rect(0, 0, RkBoard.W, RkBoard.H, 0x000000, dk);
        if (bd > 0.003f) {
            int col = hsvColour(hsv);
            float fx = cx() + timer * 2;
            float fy = fakeY.v;
            float inten = (float) intensity();
            g.blend(1);
            for (int a = 0; a < RkBoard.H; a += 2) {                 // one 2 px stripe per row pair
                // wavy horizontal offset, stronger with intensity
                float off = (float)(Math.sin((a + timer) * 0.1) * 4.0 * inten
                        + Math.sin((a + timer) * 0.35) * 0.5 * inten);
                // u is the texture offset in 0..319. Copies drawn at -u, 320 - u and 640 - u cover
                // the whole 640 px row.
                float u = Math.floorMod((int)(off - fx), 320);
                for (int rep = 0; rep < 2; rep++)    // repeat the 320 px texture across the screen
                    g.part("spr_knight_bullet_flow", 0, 0, Math.floorMod((int)(a - fy), 240),
                            320, 2, -u + rep * 320 + 320 * (u > 0 ? 0 : 0), a,
                            1, 1, col, Math.min(1f, bd * dk * 2.5f));
                g.part("spr_knight_bullet_flow", 0, 0, Math.floorMod((int)(a - fy), 240),
                        320, 2, -u + 640, a, 1, 1, col, Math.min(1f, bd * dk * 2.5f));
            }
            g.blend(0);
            // rcx works out to cx() and rcy to cy() + 2, so the rings are centred on the ball.
            float rcx = fx - timer * 2;
            float rcy = fy + (60f - 3f);
            for (int a = 0; a < 6; a++) {
                // The radii shrink as ballCounter grows, so a positive speed draws the rings
                // inward and the -32 burst at rt 9 sends them outward.
                float rad = 1800 - (ballCounter + 300 * a) % 1800;  // six rings, 300 px apart
                ring(g, rcx, rcy, rad, 0.65f * bd * dk);
            }
            ring(g, rcx, rcy, 640f, bd * dk);
        }
    }

    /** A dark ring: a transparent inner edge plus two darkened bands around radius r. */
    private static void ring(RkGfx g, float x, float y, float r, float alpha) {
        // The inner triangle of each segment has zero alpha. The darkened bands span 0.55r..r and
        // r..2.2r.
        if (r < 2 || alpha <= 0.003f) return;
        final int n = 48;
        float in = r * 0.55f, out = r * 2.2f;
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            g.tri(x + c0 * in, y + s0 * in, x + c0 * r, y + s0 * r, x + c1 * r, y + s1 * r,
                    0, 0, 0, 0f);
            bandTri(g, x, y, c0, s0, c1, s1, in, r, alpha * 0.3f);
            bandTri(g, x, y, c0, s0, c1, s1, r, out, alpha * 0.3f);
        }
    }

    private static void bandTri(RkGfx g, float x, float y, float c0, float s0,
                                float c1, float s1, float r0, float r1, float alpha) {
        g.tri(x + c0 * r0, y + s0 * r0, x + c0 * r1, y + s0 * r1, x + c1 * r1, y + s1 * r1,
                0, 0, 0, alpha);
        g.tri(x + c0 * r0, y + s0 * r0, x + c1 * r1, y + s1 * r1, x + c1 * r0, y + s1 * r0,
                0, 0, 0, alpha);
    }

    @Override public void drawOver(RkBoard b, RkGfx g) {
        if (splitAt >= 0) return;
        float dk = darkness.v;

        // the slash cue line (grey fading to red, thinning as it grows)
        if (lineTimer > -1) {
            float set = 280f, pre = -63f;
            // 280 px at -63° (117° minus 180°) places the line's start near (193, -10), just above
            // the screen where the cut enters.
            float lx = 320 - lenX(set, pre);
            float ly = 240 - lenY(set, pre);
            // The thickness falls from 12 to 4 over the first 16 ticks, while lineTimer, used as
            // the x scale, stretches the line.
            float ys = 4f + 8f * (1f - Math.min(lineTimer, 16) / 16f);
            int col = (Math.round(lineR.v) << 16) | (Math.round(lineG.v) << 8) | Math.round(lineB.v);
            g.sprite("spr_rk_quickslash_marker_gradient", 0, lx, ly, lineTimer, ys, pre, col, dk);
            g.sprite("spr_rk_quickslash_marker", 0, lx, ly, lineTimer, ys, pre, 0, dk);
        }

        // the knight itself, until the warp
        if (rt < 363)
            knightRows(g, knightSprite, knightImage.v, fakeY.v, figureAlpha * dk, intensify, timer);
    }

    /** Draws the knight row by row with a wavy offset; a mirrored trail is
     *  added beneath it when the intensity is above 1.5. */
    private void knightRows(RkGfx g, String spr, float img, float fy, float alpha,
                            float intens, int time) {
        if (alpha <= 0.003f) return;
        float by = fy + (float) Math.sin(bobbleCount * 0.1) * bobbleAmp.v
                + leapY.v;
        // 100 one-pixel rows at scale 2 cover 200 px. An x0 of 250 with 70 px parts at scale 2
        // centres the 140 px figure on x = 320.
        int rows = 100;
        int bl = 0, bt = 0;
        float x0 = 250;
        // Trail rows alternate direction and their offset widens with (intens - 1.5) × 8. The
        // trail vanishes once intensify falls to 1.5 or below.
        if (intens > 1.5f)                       // the trail first
            for (int a = 0; a < rows; a++) {
                float w = (float)Math.sin((a + time * 4) * 0.15) * (intens - 1.5f) * 8 * (a % 2 == 0 ? 1 : -1);
                g.part(spr, (int)Math.floor(img), bl, a, 70f, 1,
                        x0 + w, by + a * 2 - 10 - bt * 2, 2f, 2f, 0xFFFFFF, alpha * 0.75f);
            }
        for (int a = 0; a < rows; a++) {
            float w = (float)Math.sin((a + time * 4) * 0.2) * intens * 0.3f;
            g.part(spr, (int)Math.floor(img), bl, a, 70f, 1,
                    x0 + w, by + a * 2 - 10 - bt * 2, 2f, 2f, 0xFFFFFF, alpha);
        }
    }

    /** The split: the screen is cut along the slash into two halves that drift apart. */
    private void drawSplit(RkGfx g) {
        // The dividing edge (200,0)–(440,480) follows the 117° cut through (320,240), which
        // crosses y = 0 near x = 198 and y = 480 near x = 442. Both polygons are wound so their
        // interior lies on the non-negative side that clipHalf keeps; reversing the order would
        // clip the knight away entirely.
        final float[][] left  = {{0,0},{200,0},{440,480},{0,480}};
        final float[][] right = {{200,0},{640,0},{640,480},{440,480}};
        splitHalf(g, left, -splitL);
        splitHalf(g, right, splitR);
    }

    /** One half: the flow texture fanned over the half polygon, then the
     *  knight's rectangle clipped to the same polygon. */
    private void splitHalf(RkGfx g, float[][] poly, float dx) {
        for (int i = 1; i + 1 < poly.length; i++) {
            float[] a = poly[0], p = poly[i], q = poly[i + 1];
            g.spriteTri("spr_knight_bullet_flow", 0, dx, splitKy, 2,
                    a[0] + dx, a[1], p[0] + dx, p[1], q[0] + dx, q[1],
                    hsvColour(hsv), 0.5f);
        }
        float sx = 320 - 70 + dx, sy = splitKy - 10f;
        float w = 140f, h = 200f;
        // clip the knight rect against the half polygon
        List<float[]> rect = new ArrayList<>(List.of(
                new float[]{sx, sy}, new float[]{sx + w, sy},
                new float[]{sx + w, sy + h}, new float[]{sx, sy + h}));
        for (int i = 0; i < poly.length; i++) {
            float[] pa = poly[i], pb = poly[(i + 1) % poly.length];
            rect = clipHalf(rect, pa[0] + dx, pa[1], pb[0] + dx, pb[1]);
        }
        // Fewer than three points means the knight's rectangle lies wholly outside this half.
        if (rect.size() < 3) return;
        float[] a = rect.get(0);
        for (int i = 1; i + 1 < rect.size(); i++) {
            float[] p = rect.get(i), q = rect.get(i + 1);
            g.spriteTri(splitSprite, (int)Math.floor(splitFrame), sx, sy, 2,
                    a[0], a[1], p[0], p[1], q[0], q[1], 0xFFFFFF, 1f);
        }
    }

    /** Clips a polygon to the side of the directed line a→b where the cross product is non-negative. */
    private static List<float[]> clipHalf(List<float[]> in, float ax, float ay, float bx, float by) {
        List<float[]> out = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            float[] p = in.get(i), q = in.get((i + 1) % in.size());
            float sp = (bx - ax) * (p[1] - ay) - (by - ay) * (p[0] - ax);
            float sq = (bx - ax) * (q[1] - ay) - (by - ay) * (q[0] - ax);
            if (sp >= 0) out.add(p);
            if ((sp >= 0) != (sq >= 0)) {
                // sp and sq have opposite signs here, so sp - sq is never zero and u lies in 0..1.
                float u = sp / (sp - sq);
                out.add(new float[]{p[0] + (q[0] - p[0]) * u, p[1] + (q[1] - p[1]) * u});
            }
        }
        return out;
    }

    private static float lenX(float len, float dir) { return (float) Math.cos(Math.toRadians(dir)) * len; }
    private static float lenY(float len, float dir) { return (float) -Math.sin(Math.toRadians(dir)) * len; }

    // ========================================================== inhale
    private void inhale() {
        starcountP1++;
        if (starcountP1 == 1 && k < 275) {
            if (k >= 150) {
                // two opposite stars per call, slowly rotating
                randAngle += 9;
                // o takes only 0 and 180, so the two stars are always opposite; randAngle gains 9°
                // per beat.
                for (int o = 0; o <= 180; o += 180) inhaleStar(randAngle + o, 16f);
            } else {
                // Together with the six 60° steps below (360°), this turns the ring of six by a
                // net 32° per spawn.
                randAngle += 32;
                for (int i = 0; i < 6; i++) {
                    randAngle += 60;
                    inhaleStar(randAngle, (float) (8.0 + intensity()));
                }
            }
        }
        // Below k 150 only the first of every three beats spawns a ring. From 150 on, the counter
        // resets every beat, so every beat spawns a pair.
        if (starcountP1 == 3 || k >= 150) starcountP1 = 0;
        if (k >= 188 && k < 313) {
            // keep stars close to the screen
            for (Star s : stars) {
                // From k 188 until the roar, stars still more than 60 px out are snapped back to
                // that margin.
                s.x = Math.max(-60f, Math.min(700f, s.x));
                s.y = Math.max(-60f, Math.min(540f, s.y));
            }
        }
        // Sets the gap to the next beat, since the next inhale fires when attackTimer counts up to
        // 4. At intensity 1.5 that takes 4 ticks, and at 4.0 (floor 3) it fires every tick. The
        // cap of 4 in intensity() keeps this value at 3 or below; a start of 4 or more would miss
        // the == 4 check for good.
        attackTimer = (int) Math.floor(-1 + intensity());
    }

    /** Spawns a swirling star 600 px from the ball, flying toward it with negative friction. */
    private void inhaleStar(float ang, float spd) {
        double a = Math.toRadians(ang);
        Star s = new Star(cx() + (float)Math.cos(a) * 600f, fakeY.v - (float)Math.sin(a) * 600f, 2f);
        s.swirl = true;
        s.speed(spd, (float) Math.toDegrees(Math.atan2(-(cy() - s.y), cx() - s.x)));
        s.dir = s.direction();
        s.friction = -0.1f;
        stars.add(s);
        pending.add(s);
    }

    // ============================================================ roar
    private void roar(RkBoard b) {
        rt++;
        if (rt < 169) {
            if (rt == 9) {
                knightImage.lerp(timer, 4f, 6f, 4, Tw.LINEAR);
                fakeAlpha.set(1f);
                // Negative values push souls away in the pull loop.
                playerSuck = Math.min(playerSuck, -6f);            // push souls away
                bobbleFreq.lerp(timer, 1f, 3f, 8, Tw.LINEAR);
                b.sound("knight_roar");
                for (int a = 0; a < 8; a++) fire(b, a * 45, 8.5f + b.rand(2.0f), 1.2f);
            }
            if (rt == 15) {
                knightSprite = "spr_roaringknight_front_roar";
                knightImage.set(0f); knightSpeed = 0.5f;
            }
            if (rt >= 9) playerSuck = Math.min(playerSuck, -3f);
            // rt 20 to 165 gives 30 volleys of three stars.
            if (rt > 15 && rt % 5 == 0) {                                // a volley every 5 frames
                b.sound("stardrop", 0.5f, 0.5f);
                randAngle += 60 + b.irand(11);
                fire(b, randAngle, 6.5f + b.rand(2.0f), 1.6f);
                fire(b, randAngle + 20, 8.5f + b.rand(2.0f), 1.6f);
                fire(b, randAngle - 20, 8.5f + b.rand(2.0f), 1.6f);
            }
        }

        // ---- stop the roar and queue the stars for their explosions ----
        if (rt == 181) {
            suckLerp.lerp(timer, playerSuck, 0f, 24, Tw.LINEAR);
            bobbleFreq.lerp(timer, 3f, 1f, 16, Tw.LINEAR);
            knightSprite = "spr_roaringknight_front_flourish";
            knightSpeed = 0f;
            knightImage.lerp(timer, 5.99f, 0f, 12, Tw.LINEAR);
            // Every live star is queued here, and the poll below hands them out one per tick from
            // rt 182, so the explosions ripple out a frame apart. Stars that die while waiting are
            // skipped.
            for (Star s : stars) {
                if (s.dead) continue;
                s.friction = 0.5f;
                bulletList.add(s);
            }
        }

        // ---- one queued star starts its explosion sequence per frame ----
        if (rt >= 182 && !bulletList.isEmpty()) {
            Star s = bulletList.poll();
            if (!s.dead) s.con = 1;
        }

        // ---- the slash cue ----
        if (rt == 275) {
            knightSprite = "spr_roaringknight_front_slash";
            knightImage.lerp(timer, 0f, 2f, 8, Tw.LINEAR);
            bobbleAmp.lerp(timer, 4f, 0f, 24, Tw.LINEAR);
            RkBullet mark = cutLine(new RkBullet(0, 0), 2f);
            mark.lineStyle = 1;
            mark.active = false; mark.damage = 0f; mark.life = 24;
            b.marks.add(mark);
        }
        if (rt == 299) {
            b.boxShown = 0f;
            knightImage.lerp(timer, 2f, 5f, 6, Tw.LINEAR);
            b.sound("knight_cut");
            b.bullets.add(new Slash());
            leapY.lerp(timer, 0f, 40f, 16, Tw.OUT_COS);
            leapY.delayed(timer + 16, 40f, -320f, 24, Tw.IN_COS);   // dip, then leap off-screen
        }
        // From here the board draws its own knight again, and this class stops drawing its figure.
        if (rt == 363) {                                               // the knight warps back to its place
            b.knightX = enemyX;
            b.knightY = enemyY;
            b.knightAlpha = 1f;
            knightSprite = "spr_knight_warp"; knightSpeed = 0f;
            knightImage.lerp(timer, 5f, 8f, 8, Tw.LINEAR);
        }
        if (rt == 375) {
            knightSprite = enemySprite;
            knightImage.set(0f);
            b.boxShown = 1f;
        }
    }

    /** Fires a star from the ball, growing from 0.1 to {@code maxScale} over 32 frames. */
    private void fire(RkBoard b, float dirDeg, float spd, float maxScale) {
        Star s = new Star(cx(), cy(), 0.1f);
        s.maxScale = maxScale;
        s.speed(spd, dirDeg);
        s.dir = dirDeg;
        stars.add(s);
        b.bullets.add(s);
    }

    /** Sets up a segment across the screen on the slash angle (117°), with the given half-width. */
    static RkBullet cutLine(RkBullet r, float halfWidth) {
        double a = Math.toRadians(117);
        float ux = (float) Math.cos(a), uy = (float) -Math.sin(a);
        // p is 160 px from the centre along the cut, so the line passes through (320,240). The
        // segment runs 640 px either way from p, 1280 px in all, which is longer than the 800 px
        // screen diagonal.
        float px = 320 + 160 * ux;
        float py = 240 + 160 * uy;
        r.x = px - 640 * ux;
        r.y = py - 640 * uy;
        r.segment(px + 640 * ux, py + 640 * uy, halfWidth);
        return r;
    }

    /**
     * Moves a toward b by amt without overshooting; amt must not be negative.
     */
    static float approach(float a, float b, float amt) {
        return a < b ? Math.min(a + amt, b) : Math.max(a - amt, b);
    }

    // ========================================================= sub-bullets

    /** The star, through all of its con stages (0 flying, 1-2 charging, 3 exploding). */
    static final class Star extends RkBullet {
        boolean swirl;            // inhaled star: swirls inward, destroyed at the ball
        boolean outbound;         // has been on screen at least once
        float dir;                // last movement direction
        float maxScale;           // grows to this over 32 frames from 0.1
        float growstart;          // scale when the explosion starts
        int stimer;               // timer of the current con stage

        Star(float x, float y, float scale) {
            super(x, y);
            sprite("spr_knight_bullet_star");
            circle(16f);
            yscale = scale;
            xscale = scale;
            damage = STAR_DAMAGE;
            tick(Star::step);
            draw((self, bd, g) -> ((Star) self).draw0(g));
        }

        private void draw0(RkGfx g) {
            float xs = xscale + 0.25f, ys = yscale + 0.25f;
            if (con == 0) {
                g.scanlines(xscale > 1 ? age % 2 * 2 : -1);
                g.sprite(sprite, 0, x, y, xs, ys, angle, color, alpha);
                g.scanlines(-1);
            } else {
                float al = (float) (Math.sin(stimer * 3) + 1) * 0.25f;   // pulsing glow
                if (con == 2 || con == 3) {
                    // six beams at fixed directions, growing while charging
                    float a = 1, len = 120f;
                    if (con == 2) {
                        a = Math.max(0, Math.min(1, stimer / 30f - al));
                        len = Math.max(0, Math.min(1, stimer / 30f - stimer % 2 * 0.75f)) * 50f + 50f;
                    }
                    g.blend(1);
                    for (float d : new float[]{90, 90 + 66, 24, 270, 270 + 66, 204})
                        RkGfx.beam(g, x, y, len, 10f, d, 0xFFFFFF, 0, a, false);
                    g.blend(0);
                }
                if (con == 1 || con == 2) {
                    // grey → red ramp with a pulsing glow
                    int col = RkGfx.merge(0x808080, 0xFF0000, Math.min(1f, stimer / 30f));
                    g.sprite(sprite, 1, x, y, xs + 0.1f, ys + 0.1f, 0, 0xFFFFFF, al);
                    g.sprite(sprite, 0, x, y, xs, ys, 0, col, 1);
                }
                if (con == 3) {
                    // explosion frame with a flashing glow
                    g.sprite(sprite, 2, x, y, xs + 0.1f, ys + 0.1f, 0, 0xFFFFFF,
                            (float)(Math.sin(stimer * 6) + 1) * 0.25f);
                    g.sprite(sprite, 2, x, y, xs, ys, 0, 0xFFFFFF, 1);
                }
            }
        }

        private static void step(RkBullet self, RkBoard b) {
            Star s = (Star) self;
            // Inhaled stars have a maxScale of 0 and are sized by distance in tick instead.
            if (!s.swirl && s.maxScale > 0) {
                // grow from 0.1 to maxScale over 32 frames
                if (s.age <= 32) s.xscale = s.yscale = 0.1f + (s.maxScale - 0.1f) * s.age / 32f;
            }
            // a star that was on screen and leaves it again is destroyed
            float sw = 64 * s.xscale, sh = 64 * s.yscale;
            // The margin scales with the sprite at 64 px per unit of scale, e.g. 224 px for an
            // inhaled star at 3.5. Stars spawned off-screen survive until they have entered the
            // screen once.
            if (s.x < -sw || s.x > RkBoard.W + sw || s.y < -sh || s.y > RkBoard.H + sh) {
                if (s.outbound) { s.dead = true; return; }
            } else {
                s.outbound = true;
            }
            if (s.speed() > 0.001f) s.dir = s.direction();

            if (s.con == 1) {
                s.friction = 0.5f;
                s.con = 2;
            } else if (s.con == 2) {
                // once the star has stopped, gravity pulls it back the way it came
                if (s.speed() == 0 && s.gravity == 0) {
                    s.gravity = 0.1f;
                    s.gravityDir = s.dir - 180f;
                    s.friction = 0f;
                }
                // grey → red over 30 frames, explode at 40
                s.stimer++;
                float m = Math.min(1f, s.stimer / 30f);
                int g8 = Math.round(128f * (1 - m));
                s.color = (Math.round(128f + 127f * m) << 16) | (g8 << 8) | g8;
                if (s.stimer >= 40) {
                    s.stimer = 0;
                    s.con = 3;
                    b.sound("explosion_firework");
                }
                // This is updated on every charging tick, so it holds the scale of the last con-2
                // tick when con 3 begins.
                s.growstart = s.xscale;
            } else if (s.con == 3) {
                s.stimer++;
                s.color = 0xFFFFFF;
                s.frame = 2;                           // explosion frame
                // The scale grows by 0.5 at stimer 1 and by 1.0 from stimer 2. The parts spawn at
                // 3 and the star dies at 4.
                s.xscale = s.yscale = s.growstart + Math.min(1f, s.stimer / 2f);
                if (s.stimer == 3) {
                    // six parts, spaced 66° apart except two gaps of 48°
                    float ang = 90;
                    for (int i = 0; i < 6; i++) {
                        b.bullets.add(new Child(s.x, s.y, ang, s.xscale * 0.5f));
                        ang += (i == 1 || i == 4) ? 48 : 66;
                    }
                }
                if (s.stimer >= 4) s.dead = true;
            }
        }
    }

    /** A part thrown out by an exploding star. */
    static final class Child extends RkBullet {
        Child(float x, float y, float dirDeg, float scale) {
            super(x, y);
            sprite("spr_knight_starchild_parts");
            box(8, 4.5f);
            angle = dirDeg;
            yscale = scale;
            xscale = scale;
            speed(1, dirDeg);
            friction = -0.1f;
            damage = STAR_DAMAGE;
            life = 60;
            tick((self, b) -> {
                if (self.age > 45) {             // fades out and stops hurting over the last 15 frames
                    // Alpha goes from 1 at age 45 to 0 at age 60, which is also the part's life.
                    self.alpha = Math.max(0, 1 - (self.age - 45) / 15f);
                    self.active = false;
                }
            });
            draw((self, b, g) -> {
                // additive white outline plus the sprite
                g.blend(1);
                RkGfx.outline(g, self, self.sprite, self.frame, self.xscale, 0xFFFFFF,
                        RkGfx.pingpong(self.age, 2f) / 4f);
                g.sprite(self.sprite, self.frame, self.x, self.y, self.xscale, self.yscale,
                        self.angle, 0xFFFFFF, self.alpha);
                g.blend(0);
            });
        }
    }

    /** The screen-wide slash: a wide line along the cut that quickly narrows. */
    static final class Slash extends RkBullet {
        float width = 96f;

        Slash() {
            super(0, 0);
            Roaring.cutLine(this, 96f / 2);
            lineStyle = 0;
            damage = 75f;
            grazePoints = 50f;
            tick((self, b) -> {
                Slash s = (Slash) self;
                // From age 2, width and alpha drop to 66% per tick: 96, 63, 42, 28, 18, 12, and so
                // on. The slash stops hurting after age 3, stops shaking once the width is 4 or
                // less, and dies below 0.5.
                if (s.age > 1) { s.width *= 0.66f; s.alpha *= 0.66f; }
                s.r = s.width / 2;
                if (s.width < 12 || s.age > 3) s.active = false;
                if (s.width < 0.5f) s.dead = true;
                if (s.width > 4) b.shake = Math.max(b.shake, 2f);
            });
        }
    }

    /** A tween with one queued follow-up. */
    static final class Tw {
        static final int LINEAR = 0, IN_COS = -1, OUT_COS = 1, OUT_CUBIC = 2;

        float v;
        float f, to; int s, d, e; boolean on;
        int ps = -1, pd, pe; float pf, pto;                 // the queued follow-up

        Tw(float v) { this.v = v; }

        /**
         * This stops a running tween but leaves a queued follow-up in place, and that follow-up
         * still starts at its frame.
         */
        void set(float x) { v = x; on = false; }

        /**
         * dur must be positive because it is the divisor in get.
         */
        void lerp(int now, float from, float to, int dur, int ease) {
            s = now; f = from; this.to = to; d = dur; e = ease; on = true;
        }

        void delayed(int at, float from, float to, int dur, int ease) {
            ps = at; pf = from; pto = to; pd = dur; pe = ease;
        }

        /**
         * Tweens advance only inside get, so any tween read through v must still have get called
         * every tick.
         */
        float get(int now) {
            // A queued follow-up uses its own frame as the start, so it begins exactly at 'at'
            // even if get is first called later. Only one can be queued, and a second delayed()
            // replaces the first.
            if (ps >= 0 && now >= ps) { lerp(ps, pf, pto, pd, pe); ps = -1; }
            if (on) {
                float p = Math.max(0, Math.min(1, (now - s) / (float) d));
                v = f + (to - f) * ease(p, e);
                if (p >= 1) on = false;
            }
            return v;
        }

        static float ease(float p, int e) {
            return switch (e) {
                case IN_COS -> 1 - (float) Math.cos(p * Math.PI / 2);
                case OUT_COS -> (float) Math.sin(p * Math.PI / 2);
                // This curve is 1 - (1 - p)², so p = 0.5 gives 0.75.
                case OUT_CUBIC -> 1 - (1 - p) * (1 - p);
                default -> p;
            };
        }
    }
}
