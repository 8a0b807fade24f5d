/*
 * Runs one bullet-hell attack on an `RkBoard`: a cone marker moves from the knight to the box,
 * opens, and launches `Star` bullets leftward inside it. When the remaining-time counter falls to
 * `endtimer`, the cone closes, the stars freeze and charge, and each star bursts into six `Child`
 * bullets. Each tick, `tick` calls `follower`, `controller`, `coneStep` and `coneDraw` in that
 * order, and `draw` renders from the state they leave behind. `Star` and `Child` keep a reference
 * to the attack and read `coneCon` and the smoothed aim point `fx`/`fy` from it; children also
 * update the shared `delay`/`subdelay` counters.
 */
package com.alvevo.authcore.devspec.knight.attack;

import com.alvevo.authcore.devspec.knight.RkAttack;
import com.alvevo.authcore.devspec.knight.RkBoard;
import com.alvevo.authcore.devspec.knight.RkBullet;
import com.alvevo.authcore.devspec.knight.RkGfx;

import java.util.ArrayList;
import java.util.List;

/**
 * The Roaring Knight's "Stars" attack.
 *
 * <p>A cone opens from the Knight's position and sweeps the board while stars
 * are launched along it. When the cone closes, the stars charge and burst into
 * star children that turn toward the player and fly at them.</p>
 */
public final class Stars extends RkAttack {

    /** Max cone opening angle (degrees) for the sweep. */
    private static final float TARGET_ANGLE = 60f;

    /** Flow-line scroll step per frame. */
    private static final float FLOW_SCROLL = 80f;

    /**
     * Chooses the side rule, the star sprite, the beam layout and the burst pattern; 0 and 2 take
     * special branches.
     */
    private final int difficulty;
    /**
     * Remaining-tick threshold at which spawning stops and the cone starts to close.
     */
    private final int endtimer;
    /**
     * Total length in ticks, also returned by `length()`.
     */
    private final int turnTotal;

    /**
     * Launch stagger shared by all `Child` bullets with `diff >= 2`; `subdelay` counts children in
     * the current group of five.
     */
    int delay;
    int subdelay;
    /**
     * Ticks since the last star spawned.
     */
    private int btimer;

    private float cx, cy;         // cone pivot
    private float xstart, ystart; // cone start position

    private RkBullet cone;
    /**
     * Progress, from 0 to 1, of the cone's move from the knight to the box; it rises by 0.05 per
     * tick, so the move takes 20 ticks.
     */
    private float tween;
    /**
     * Current opening of the cone in degrees, from 0 to `TARGET_ANGLE`; it also scales the spread
     * of star directions, the box drift and the wedge tint.
     */
    private float angle;
    /**
     * Easing input behind `angle`; it must land on exactly 1 or 0 because `coneStep` tests for
     * equality with both.
     */
    private float angleLerp;
    /**
     * Set to 10 when the stars set off, then lowered by 0.5 per tick, so the box shake lasts 20
     * ticks.
     */
    private float knockback;
    private float gtX;
    private float coneFrame;
    /**
     * Phase of the cone: 0 is start, 1 draws flow lines, 2 is the open cone, 3 fades the lines
     * out, 4 returns to the knight.
     */
    private int coneCon;
    /**
     * Counts up to 30 in phases 0 and 1, and down from 10 to 0 in phase 3.
     */
    private int coneTimer;
    private int timerb;
    private float bgX;
    private float linesX;
    private float afterimageSpread;
    /**
     * Alternates between 0 and 1 to add one degree of jitter to the drawn wedge.
     */
    private int drawAngle;
    /**
     * Alternates between 0 and 2 and is passed to `scanlines` for grown stars.
     */
    private int starFlicker;
    private int aetimer;
    /**
     * Vertical offset of the flow lines; it is picked at random in `setup` and picked again when
     * the cone closes.
     */
    private int yoff;

    /** Burst angle offset handed to each new star. */
    private int side;
    private boolean stopped;
    /**
     * Both stay in [0,1) and [-0.5,0.5) once wrapped; `size` picks the speed and `special` picks
     * the direction inside the cone.
     */
    private float size;
    private float special;

    /**
     * Keeps every star ever spawned, dead ones included; each loop over it skips dead stars.
     */
    private final List<Star> stars = new ArrayList<>();
    private int made;            // stars spawned so far
    /**
     * Copy of `coneTimer` taken before it changes, for `draw`.
     */
    private int lineTimer;
    /**
     * Smoothed player position; child bullets aim here, not at the soul itself.
     */
    float fx, fy;

    public Stars(int difficulty) {
        this.difficulty = difficulty;

        int end = 120;
        int turn = 270;
        // Difficulty 2 and above gives turn 330 and end 210, so spawning stops at t=119 instead of
        // t=149 (see `controller`).
        if (difficulty >= 2) {
            end += 90;
            turn += 60;
        }

        this.turnTotal = turn;
        this.endtimer = end;
    }

    // ---------------------------------------------------------------- tick

    @Override
    public void setup(RkBoard b) {
        // Hides the knight for the attack; `tick` sets the alpha back to 1 on its last tick.
        b.knightAlpha = 0;
        cx = xstart = b.knightX;
        cy = ystart = b.knightY;
        // Starts the sub-pixel box position from the current box X.
        gtX = b.bx;
        fx = b.target().x;
        fy = b.target().y;
        yoff = b.irand(61) + 2;
        // The cone is a marker, not a bullet; `tick` syncs its position and frame every tick.
        cone = new RkBullet(cx, cy).sprite("spr_roaringknight_point_ol");
        cone.shape = RkBullet.Shape.NONE;
        cone.active = false;
        cone.xscale = cone.yscale = 2f;
        b.marks.add(cone);
    }

    @Override
    protected void tick(RkBoard b, int t) {
        // Ticks left before the attack ends; graze time counts as elapsed time. With turn 270,
        // t=100 and grazeTime 20, the result is 150.
        final int turntimer = turnTotal - t - (int) b.grazeTime;

        // end of the attack: remove the cone marker and show the knight again
        if (t + b.grazeTime >= length() - 1) { cone.dead = true; b.knightAlpha = 1; return; }

        // smoothed player position the star children aim at
        follower(b);
        // star spawning
        controller(b, t, turntimer);
        // cone movement and animation
        coneStep(b, turntimer);
        // `cone` is synced last so that it shows this tick's results from `coneStep` and
        // `coneDraw`.
        coneDraw(b);

        cone.x = cx;
        cone.y = cy;
        cone.frame = coneFrame;
    }

    /** Eased chase toward the player's current position (per-tick). */
    private void follower(RkBoard b) {
        RkBoard.RkSoul s = b.target();
        // Step size is one eighth of the gap, clamped to [1,4] px. A 40 px gap gives 5, clamped to
        // 4; a 4 px gap gives 0.5, raised to 1.
        fx = approach(fx, s.x, clamp(Math.abs(s.x - fx) * 0.125f, 1f, 4f));
        fy = approach(fy, s.y, clamp(Math.abs(s.y - fy) * 0.125f, 1f, 4f));
    }

    /** The star spawner: pick rotation side on frame 0, fire a star every few
     *  frames, stop spawning near the end of the attack. */
    private void controller(RkBoard b, int t, int turntimer) {
        if (t == 0) {
            // Only difficulty 0 picks a side at random; other levels keep 0 until difficulty 2
            // picks again for each star.
            if (difficulty == 0) side = b.irand(2) == 0 ? -1 : 1;
            return;
        }
        if (!stopped) {
            btimer++;
            // Spawning stops one tick before `coneStep` begins closing at `turntimer <= endtimer`.
            if (turntimer <= endtimer + 1) {
                stopped = true;
                return;
            }
            // The first star spawns once `btimer` reaches 45, at t=45 since counting starts at
            // t=1; after that a star spawns every 4 ticks.
            if ((made != 0 && btimer >= 4) || btimer >= 45) {
                if (difficulty == 2) {
                    // hard picks a random side: 0, 66 or -66
                    int c = b.irand(3);
                    side = (c == 0) ? 0 : (c == 1) ? 66 : -66;
                }
                // Same point as the cone tip in `draw` (cx+22, cy+56), so stars leave from the
                // tip.
                float sx = cx + 22f;   // star spawn point
                float sy = cy + 56f;
                b.sound("stardrop");
                if (made == 0) {
                    size = 0.5f + b.rand(0.5f);
                    special = -0.5f + b.rand(1);
                } else {
                    // Adds 1 plus up to about 0.25, then wraps back into [-0.5,0.5). For special
                    // 0.2 and a sine of 0.5, the sum is 1.35, %1 gives 0.35, and minus 0.5 gives
                    // -0.15.
                    special += 0.5f;
                    special += 0.5f + (float) Math.sin(b.rand(1)) * 0.3f;
                    special %= 1f;
                    special -= 0.5f;
                    // The step lies in [0,1], so `size % 1` stays in [0,1); when made=1 the step
                    // is about 0.92.
                    size += 0.5f + (float) Math.sin(made) * 0.5f;
                    size %= 1f;
                }
                // 180 degrees points left; since `special` is in [-0.5,0.5), the direction stays
                // within the drawn wedge of ±angle/2.
                float dir = 180f + special * angle;
                // Size 0.1 or less means a speed of at least 9.5 from `lerp(10,5,size)`.
                if (size <= 0.1f) {
                    // keep the fastest stars from flying straight at the player
                    float heartdir = pointDir(sx, sy, b.target().x, b.target().y);
                    if (Math.abs(angleDiff(heartdir, dir)) < 20) {
                        // For heartdir 190 and dir 185, d=5, so dir becomes 170+5=175; `loopExt`
                        // then wraps the result into 180±angle.
                        if (dir < heartdir) dir = (heartdir - 20) + angleDiff(heartdir, dir);
                        else                dir = (heartdir + 20) + angleDiff(heartdir, dir);
                        dir = loopExt(dir, 180 - angle, 180 + angle);
                    }
                }
                Star s = new Star(this, sx, sy, difficulty, side);
                b.irand(2);
                s.dir = dir;
                s.speed(lerp(10f, 5f, size), dir);
                b.bullets.add(s);
                stars.add(s);
                made++;
                btimer = 0;
            }
        }
    }

    /** Moves the cone into place, opens and closes it, sets the stars off and
     *  drags the box along with the cone. */
    private void coneStep(RkBoard b, int turntimer) {
        // Counts every tick, as the timer for the two one-off sound cues.
        timerb++;

        if (timerb == 3) { for (int i = 0; i < 3; i++) b.sound("knight_drawpower", 1.3f); }
        if (timerb == 120) { for (int i = 0; i < 3; i++) b.sound("knight_star_explosion_close", 0.7f); }

        // Once closed, the cone eases 15% of the remaining distance per tick back to the knight's
        // current position.
        if (coneCon == 4) {
            cx = lerp(cx, b.knightX, 0.15f);
            cy = lerp(cy, b.knightY, 0.15f);
        } else if (tween < 1) {
            tween = approach(tween, 1f, 0.05f);
            float e = easeOut(tween, 4);
            // The end point is read from the live box each tick, so the move follows the box as
            // `gtX` drifts.
            cx = lerp(xstart, b.bx + 115, e);
            cy = lerp(ystart, b.by - 56f, e);
        }

        // Opening and closing wait for `coneDraw` to reach phase 2, which happens after 30 line
        // ticks.
        if (coneCon < 2) return;

        if (turntimer <= endtimer) {
            // This is true only on the first closing tick after the cone has fully opened; each
            // later tick lowers `angleLerp` by 0.1.
            if (angleLerp == 1) {                    // set the stars off
                int i = 0;
                for (Star s : stars) {
                    if (s.dead) continue;
                    // A negative timer delays each later live star's charge by one more tick;
                    // odd-numbered stars stay silent so their burst sounds do not stack.
                    s.con = 1; s.timer = -i;
                    if (i % 2 == 1) s.playSound = false;
                    i++;
                }
                knockback = 10;
            }
            // The cone reaches 0 ten ticks after closing starts; the lines then fade over 10 ticks
            // in phase 3.
            if (angleLerp == 0 && coneCon < 3) {
                coneTimer = 10; coneCon = 3;
                yoff = 120 + b.irand(121) - 60;      // reroll flow line offset
            }
            angleLerp = approach(angleLerp, 0f, 0.1f);
            // Kind 6 uses the default exponential curve of `easeIn`, so the cone snaps shut near
            // the end.
            angle = lerp(0f, TARGET_ANGLE, easeIn(angleLerp, 6));
        } else if (angle < TARGET_ANGLE) {
            // Opens over 40 ticks; `easeOut` returns exactly 1 at 1, so `angle` reaches exactly 60
            // and the last branch takes over.
            angleLerp = approach(angleLerp, 1f, 0.025f);
            angle = lerp(0f, TARGET_ANGLE, easeOut(angleLerp, 6));
        } else {
            cx += 0.25f;
        }

        // box shake and leftward drift; gtX keeps the sub-pixel box position,
        // bx gets the rounded value
        if (knockback != 0) {
            // On the first knockback tick, kb is 10 px; at knockback 5 it is 0.5^5*10 ≈ 0.31, so
            // most of the push comes at the start.
            float kb = easeIn(knockback / 10f, 5) * 10f;
            gtX -= kb;
            knockback = approach(knockback, 0f, 0.5f);
            b.boxOffX = (b.rand(2f) - 1f) * (kb / 10f);
            b.boxOffY = (b.rand(2f) - 1f) * (kb / 10f);
        } else {
            // When fully open, the box drifts 0.5 px left per tick and shakes by up to ±1 px.
            gtX -= angle / TARGET_ANGLE / 2f;
            b.boxOffX = (b.rand(2f) - 1f) * (angle / TARGET_ANGLE);
            b.boxOffY = (b.rand(2f) - 1f) * (angle / TARGET_ANGLE);
        }
        b.bx = Math.round(gtX);
        // Souls are clamped after the box moves, so they stay inside it.
        for (RkBoard.RkSoul s : b.souls) b.clamp(s);
    }

    /** Cone frame cycle, afterimages, the flow line timer and the background
     *  scroll. */
    private void coneDraw(RkBoard b) {
        // Closing snaps frame 4 to 3 and then steps down by 0.25 to 0; otherwise the frame rises
        // by 0.5 to 4 over 8 ticks.
        if (coneCon >= 3) {
            if (coneFrame >= 4) coneFrame = 3;
            else if (coneFrame > 0) coneFrame = Math.max(0, coneFrame - 0.25f);
        } else {
            if (coneFrame < 4) coneFrame = Math.min(4, coneFrame + 0.5f);
        }

        aetimer++;
        if (coneCon <= 4 && aetimer % 4 == 0) {
            // Afterimage scale grows with `afterimageSpread`/30, and its angle swings by
            // sin(aetimer)·angle/2.
            b.afterimage(cone.sprite,
                    coneFrame, cx, cy, 2, 2, 0, 0xFFFFFF, 0.6f, 0.02f,
                    2f + (afterimageSpread / 30f), (float) Math.sin(aetimer) * angle / 2f, false);
            // In phase 4 the spread is cut by 20 and then raised by 1, so it settles at 1.
            if (coneCon == 4) afterimageSpread = approach(afterimageSpread, 0f, 20f);
            if (coneCon >= 1) afterimageSpread += 1;
        }

        // the cone has closed and returns to the knight
        if (coneCon >= 4) return;

        // Phase 0 becomes 1 on the first call. `lineTimer` gets 0..29, and on the 30th tick the
        // rocket sound plays and phase 2 begins.
        if (coneCon <= 1) {
            if (coneCon == 0) coneCon = 1;
            lineTimer = coneTimer;
            coneTimer++;
            if (coneTimer >= 30) { b.sound("rocket_long", 0.6f); coneCon = 2; }
            return;
        }
        // `coneStep` has just set `coneTimer` to 10, so `lineTimer` counts 10 down to 1, and phase
        // 4 follows.
        if (coneCon == 3 && coneTimer > 0) {
            lineTimer = coneTimer;
            coneTimer--;
            if (coneTimer == 0) coneCon = 4;
            return;
        }
        // Runs only in phase 2. Lines scroll 80 px per tick and the background 20 px, each wrapped
        // by 640.
        drawAngle = 1 - drawAngle;
        linesX -= FLOW_SCROLL;
        bgX -= FLOW_SCROLL / 4f;
        if (linesX < -640) linesX += 640;
        if (bgX < -640) bgX += 640;
        starFlicker = 2 - starFlicker;
    }

    @Override
    public void draw(RkBoard b, RkGfx g) {
        // Nothing is drawn once the cone returns or on the final tick, when `tick` retires the
        // marker.
        if (coneCon >= 4 || t >= length() - 1) return;

        final float fx0 = cx + 22f;
        final float w = (cx + 22f) / 2f;
        // Phases 0 and 1, and phase 3 while lines remain, draw flow lines instead of the wedge.
        if (coneCon <= 1 || (coneCon == 3 && lineTimer > 0)) {
            g.blend(1);
            if (coneCon <= 1) {
                // For lineTimer 0..27 two flow strips are drawn, the second only on even values;
                // on 28 and 29 a solid 2 px white line runs from x 0 to the tip.
                if (lineTimer < 28) {
                    g.part("spr_knight_bullet_flow", 2, lineTimer, lineTimer * 4 + yoff - 2, w, 1, 0, cy + 54f, 2, 2, 0x808080, 1f);
                    if (lineTimer % 2 == 0) g.part("spr_knight_bullet_flow", 2, lineTimer * 2, lineTimer * 4 + yoff, w, 1, 0, cy + 54f, 2, 2, 0x808080, 1f);
                } else {
                    g.blend(0);
                    g.rect(0, cy + 54f, fx0, cy + 56f, 0xFFFFFF, 1f);
                }
            } else {
                // k rises from 0 to 9 while the alpha falls from 1 to 0.1, spreading the two
                // strips ±4k around `yoff`.
                float k = 10 - lineTimer;
                g.part("spr_knight_bullet_flow", 2, k * 2, yoff - k * 4, w, 1, 0, cy + 54f, 2, 2, 0x808080, lineTimer / 10f);
                g.part("spr_knight_bullet_flow", 2, k * 2, yoff + k * 4, w, 1, 0, cy + 54f, 2, 2, 0x808080, lineTimer / 10f);
            }
            g.blend(0);
            return;
        }

        // cone wedge: tip at the pivot, two rim ends 600 px to the left
        float a = angle > 0 ? (angle + drawAngle) : 0;
        float xl = RkGfx.lenX(600f, 180f + (a / 2f));
        float yt = RkGfx.lenY(600f, 180f - (a / 2f));
        float yb = RkGfx.lenY(600f, 180f + (a / 2f));

        float ax = fx0 + xl, ay = cy + 56f + yt; // rim up
        float bx = fx0,      by = cy + 56f;       // top point
        float qx = fx0 + xl, qy = cy + 58f + yb; // rim down

        // The tint goes from white when closed to black at 60 degrees; at 30 degrees each channel
        // is (int)lerp(255,0,0.5)=127, giving 0x7F7F7F.
        int tint = RkGfx.merge(0xFFFFFF, 0, angle / TARGET_ANGLE);
        g.blend(1);
        g.tri(ax, ay, bx, by, qx, qy, tint, tint, tint, 1f);

        // scrolling flow tiles
        g.spriteTri("spr_knight_bullet_flow", 0, bgX, 0f, 2f, ax, ay, bx, by, qx, qy, 0xFFFFFF, 1f);
        g.spriteTri("spr_knight_bullet_flow", 1, linesX, 0f, 2f, ax, ay, bx, by, qx, qy, 0xFFFFFF, 1f);

        // Flying stars are drawn only here; `Star.draw0` skips them until phase 4, so they appear
        // inside the wedge pass.
        for (Star st : stars) {
            if (st.dead || st.con != 0) continue;
            // Stars grown past img 0.5 get the alternating scanline value; -1 is the same value
            // used to reset after the loop.
            g.scanlines(st.img > 0.5f ? starFlicker : -1);
            g.sprite(st.sprite, 0f, st.x, st.y, st.xscale, st.yscale, 0f, 0xFFFFFF, 1f);
        }
        g.scanlines(-1);
        g.blend(0);
    }

    /**
     * True one tick after `tick` takes its end branch; grazing brings both forward.
     */
    @Override public boolean done(RkBoard b) { return t + b.grazeTime >= length(); }
    @Override public int length() { return turnTotal; }
    @Override public float invSeconds() { return 1f; }

    // ----------------------------------------------------------------- stars

    /** The flying/charging/bursting star. con: 0 flying, 1 freeze, 2 charge,
     *  3 burst. */
    static final class Star extends RkBullet {
        final Stars atk;
        final int difficulty;
        final float side;
        /**
         * `look` derives both scale and radius from it.
         */
        float img;            // growth stage (also the collision bounds scale)
        /**
         * Copied from `img` on every charge tick, so the burst grows from the final flying size.
         */
        float growstart;
        float dir;
        boolean playSound = true;

        Star(Stars atk, float x, float y, int diff, float side) {
            super(x, y);
            this.atk = atk; this.difficulty = diff; this.side = side;
            base();
        }

        /**
         * The radius starts at 0; `look` sets the real radius from `img`.
         */
        private void base() {
            sprite(difficulty == 0 ? "spr_knight_bullet_star_easy" : "spr_knight_bullet_star");
            circle(0);
            damage = 75;
            grazePoints = 2;
            tick((self, b) -> step0(b));
            draw((self, b, g) -> draw0(g));
            look();
        }

        private void draw0(RkGfx g) {
            if (con == 0 && atk.coneCon < 4) return; // drawn by the cone while it is open
            float xs = xscale, ys = yscale;
            // Goes from gray to red over 30 timer ticks. At timer 15 the colour is 0xBF4040: red
            // 191, green and blue 64. A negative stagger timer stays gray.
            int col = Stars.merge(0x808080, 0xFF0000, clamp01(timer / 30f));
            // Pulse in [0,0.5], used as the beam fade and the outline alpha.
            float aSin = (float) (Math.sin(timer * 3) + 1.0) * 0.25f;

            if (con == 2 || con == 3) {
                // charge beams, full length once bursting
                float a = 1, length = 120, prog = clamp01(timer / 30f);
                if (con == 2) {
                    a = clamp01(prog - aSin);
                    // Length flickers between 50 and 100; odd timers subtract 0.75 from the
                    // progress.
                    length = 50 * clamp01(prog - (timer % 2 * 0.75f)) + 50;
                }
                // Below difficulty 1 the side beams are half length.
                float sub = difficulty >= 1 ? length : (length / 2f);

                g.blend(1);
                int beamc = difficulty >= 2 ? col : 0xFFFFFF;
                if (difficulty == 2) {
                    prog = easeIn(clamp01(timer / 20f), 4);
                    // The four side beams close in from 66 to 5 degrees off the `side` axis over
                    // 20 ticks.
                    float off = (con == 3) ? 5 : lerp(66, 5, prog);
                    beamc = col;
                    if (timer >= 30) length += 50 - easeIn(clamp01((timer - 30) / 10f), 4) * 50;
                    RkGfx.beam(g, x, y, length, 10, 90 + side,           beamc, 0, a, false);
                    RkGfx.beam(g, x, y, length, 10, -90 + side,          beamc, 0, a, false);
                    RkGfx.beam(g, x, y, sub, 10, 90 + side + off,        beamc, 0, a, false);
                    RkGfx.beam(g, x, y, sub, 10, 90 + side - off,        beamc, 0, a, false);
                    RkGfx.beam(g, x, y, sub, 10, -90 + side + off,       beamc, 0, a, false);
                    RkGfx.beam(g, x, y, sub, 10, -90 + side - off,       beamc, 0, a, false);
                } else {
                    // Three long beams sit 120 degrees apart (90, 204, 336) and three short ones
                    // also sit 120 apart (24, 156, 270); these match the burst directions.
                    RkGfx.beam(g, x, y, length, 10, 90,      beamc, 0, a, false);   // up
                    RkGfx.beam(g, x, y, sub, 10, 156,        0xFFFFFF, 0, a, false); // up left
                    RkGfx.beam(g, x, y, sub, 10, 24,         0xFFFFFF, 0, a, false); // up right
                    RkGfx.beam(g, x, y, sub, 10, 270,        0xFFFFFF, 0, a, false);  // down1
                    RkGfx.beam(g, x, y, length, 10, 336,     beamc, 0, a, false);      // down2
                    RkGfx.beam(g, x, y, length, 10, 204,     beamc, 0, a, false);      // down3
                }
                g.blend(0);
            }

            // starts to fade into outline on charge
            if (con == 1 || con == 2) {
                g.sprite(sprite, 1f, x, y, xs + 0.1f, ys + 0.1f, angle, 0xFFFFFF, aSin);
                g.sprite(sprite, 0f, x, y, xs, ys, angle, col, 1f);
            }
            // bursts into alpha sprite
            if (con == 3) {
                g.sprite(sprite, 2f, x, y, xs + 0.1f, ys + 0.1f, angle, 0xFFFFFF,
                        (float) (Math.sin(timer * 6) + 1.0) * 0.25f);
                g.sprite(sprite, 2f, x, y, xs, ys, angle, 0xFFFFFF, 1f);
            }
        }

        private void step0(RkBoard b) {
            float sw = 64 * img;
            // The star dies when it passes the left edge or leaves 0..480 vertically, with a
            // margin of half its 64·img size.
            if (x < -sw / 2 || y < -sw / 2 || y > 480 + sw / 2) { dead = true; return; }

            if (con == 0) {                                   // flying
                // Growth from flying reaches img 1 after 50 ticks.
                img += 0.02f;
            } else if (con == 1) {                            // freeze
                // Freeze lasts one tick: friction is set, then the charge starts.
                friction = 0.5f;
                con++;
            } else if (con == 2) {                            // charge
                // Once the star has stopped, gravity pulls it back opposite its flight direction
                // and friction is removed.
                if (speed() == 0 && gravity == 0) { gravity = 0.1f; gravityDir = dir - 180; friction = 0; }
                timer++;
                // The charge runs from the stagger value -i up to 40, so star i charges for 40+i
                // ticks.
                if (timer >= 40) { timer = 0; con++; if (playSound) b.sound("explosion_firework"); }
                growstart = img;
            } else if (con == 3) {                            // burst
                timer++;
                // img grows by 0.5 on timer 1 and by 1 from timer 2; children spawn on timer 3 and
                // the star dies on timer 4.
                img = growstart + clamp01(timer / 2f);
                if (timer == 3) { burst(b); active = false; }
                if (timer >= 4) { dead = true; return; }
            }
            look();
        }

        /** Burst into six star children. */
        private void burst(RkBoard b) {
            // Below difficulty 2, the steps +66, +48, +66, +66, +48 give directions 90, 156, 204,
            // 270, 336 and 24. On difficulty 2, three children go to 90+side and three to
            // 270+side.
            float dir = 90;
            if (difficulty == 2) dir += side;
            for (int i = 0; i < 6; i++) {
                Child d = new Child(atk, x, y);
                d.angle = d.dir = dir;
                // On easy, the children at 156, 270 and 24 crawl at speed 1 and fade within 30
                // ticks.
                if (difficulty == 0 && i % 2 == 1) { d.spd = 1; d.lifetime = 30; }
                else d.spd = 4;
                // Children start at half the star's final size, which is `growstart`+1.
                d.xs0 = d.xscale = img * 0.5f;
                d.ys0 = d.yscale = img * 0.5f;
                d.decel = 0.15f;
                // On hard, four of the six children are slow trail pieces at 2/3 or 4/3 speed;
                // their `diff` of -1 means they never aim and they fade after 30 ticks.
                if (difficulty == 2 && i % 3 > 0) {
                    d.diff = -1;
                    d.lifetime = 30;
                    d.spd = 2;
                    float k = (i == 1 || i == 4) ? 0.33333334f : 0.6666667f;
                    d.spd *= k; d.minspeed *= k; d.decel *= k;
                    d.sprite("spr_knight_starchild_trail");
                } else {
                    d.diff = difficulty;
                }
                if (i == 1 || i == 4) dir += difficulty == 2 ? 180 : 48;
                else dir += difficulty == 2 ? 0 : 66;
                d.speed(d.spd, d.dir);
                b.bullets.add(d);
            }
        }

        /** img changes hitbox — recolour+scale from the growth stage. */
        private void look() {
            // At img 1 the scale is 1.25 and the radius 9.6; at img 0 the radius is 0.
            xscale = yscale = img + 0.25f;
            r = 12 * img / (img + 0.25f);
            if (con == 0) { frame = 0; color = 0xFFFFFF; }
            else if (con <= 2) { frame = 0; color = merge(0x808080, 0xFF0000, clamp01(timer / 30f)); }
            else { frame = 2; color = 0xFFFFFF; }
        }
    }

    /** The star child thrown off a burst star. con: 0 drifting, 1 turning to
     *  the player, 2 aiming, 3 launched. */
    static final class Child extends RkBullet {
        final Stars atk;
        /**
         * `spd` is this bullet's own speed and is applied to `dir` every tick; `rotation` is the
         * steering rate in degrees per tick.
         */
        float spd, dir, rotation;
        float decel = 0.1f, minspeed = 1f;
        float targetAngle;
        float xs0, ys0;
        /**
         * `delay` is set only for `diff >= 2`, so only those children ever leave con 0; the others
         * drift and fade out.
         */
        int lifetime = 60, diff, delay, ease, drawtimer, outline = 0;
        boolean init;
        boolean tracking = true;

        Child(Stars atk, float x, float y) {
            super(x, y);
            this.atk = atk;
            sprite("spr_knight_starchild_parts");
            box(7.5f, 4f);
            damage = 75;
            grazePoints = 1;
            tick((self, b) -> step0(b));
            draw((self, b, g) -> draw0(g));
        }

        private void draw0(RkGfx g) {
            if (con == 4) {
                float sc = (yscale + xscale) / 2f;
                g.sprite("spr_thrash_missile_explosion", timer, x, y, sc, sc, angle - 90f, 0xFF0000, 1f);
                return;
            }
            float glow = RkGfx.pingpong(drawtimer, 2f) / 4f;
            // The glow goes from white to red over the 10 turning ticks and stays red after that.
            int glowcol = con >= 1 ? (con > 1 ? 0xFF0000 : Stars.merge(0xFFFFFF, 0xFF0000, (float) timer / 10f)) : 0xFFFFFF;
            g.blend(1);
            RkGfx.outline(g, this, sprite, frame, xscale, glowcol, glow * alpha);
            if (con > 0) g.sprite(sprite, 1f, x, y, xscale, yscale, angle, outline, alpha);
            g.blend(0);
            g.sprite(sprite, 0f, x, y, xscale, yscale, angle, color, alpha);
        }

        private void step0(RkBoard b) {
            if (!init) {
                init = true;
                if (diff >= 2) {
                    // stagger the launch of the children
                    delay = 25 + atk.delay;
                    // The first five children wait 25, 26, 27, 28 and 29 ticks; the sixth waits
                    // 34, because every fifth child adds 5.
                    if (atk.subdelay == 4) { atk.subdelay = 0; atk.delay += 5; }
                    else { atk.subdelay++; atk.delay++; }
                }
            }
            if (con <= 2) {                         // slow down
                // Speed 4 with decel 0.15 reaches a minspeed of 1 in 20 ticks.
                if (spd > minspeed) spd = approach(spd, minspeed, decel);
                if (con == 0 && delay > 0) {            // start move wait
                    timer++;
                    if (timer >= delay) {
                        // A child still outside 640×480 with a 10 px margin when its wait ends is
                        // removed rather than turned.
                        if (x < -10 || x > 650 || y < -10 || y > 490) { dead = true; return; }
                        timer = 0; con = 1;
                    }
                }
            }
            if (con >= 1 && con <= 3) {             // steering
                targetAngle = pointDir(x, y, atk.fx, atk.fy);
                if (con >= 2 && tracking) {
                    float offTarget = angleDiff(targetAngle, dir);
                    // In con 2 the child turns at most 2 degrees per tick; in con 3 the rate is 0
                    // within 4 degrees, 1 up to 30, and 2 beyond.
                    if (Math.abs(offTarget) < 90) {
                        if (con < 3) {
                            dir = rotateTowards(dir, targetAngle, 2);
                            angle = dir;
                        } else if (Math.abs(offTarget) <= 4) {
                            rotation = 0;
                        } else if (Math.abs(offTarget) > 30) {
                            rotation = Math.signum(offTarget) * 2;
                        } else {
                            rotation = Math.signum(offTarget);
                        }
                    } else if (con >= 3) {
                        // Once the target is 90 degrees or more off, tracking stops and the turn
                        // locks to ±1 or 0 per tick, a fixed curve.
                        tracking = false;
                        rotation = Math.signum(rotation);
                    }
                    if (con >= 3) {
                        dir += rotation;
                        angle += rotation;
                    }
                } else {
                    dir += rotation;
                    angle += rotation;
                }
            }
            if (con == 1) {
                // Uses the timer before incrementing, so the fractions run 0..0.9; dir 90 toward
                // target 180 ends at 171.
                angle = dir + angleDiff(targetAngle, dir) * ((float) timer / 10f);
                timer++;
                if (timer >= 10) { timer = 0; con = 2; dir = angle; tracking = true; }
                // c follows a full cosine, so yscale flips through 0 to -ys0 and back. At c=1 the
                // body is black with a red outline; at c≤0 it is white with black.
                float c = (float) Math.cos((float) timer / 5f * Math.PI);
                yscale = ys0 * c;
                color = merge(0xFFFFFF, 0, clamp01(c));
                outline = merge(0, 0xFF0000, clamp01(c));
            }
            if (con == 2) {
                timer++;
                if (timer >= 10) { timer = 0; con = 3; }
            }

            if (con >= 1 && ease < 40) {
                // A recoil away from the target; y is added because `pointDir` measures with y up.
                // It totals about 41 px over 40 ticks.
                float s = (1f - ease / 40f) * 2f;
                double r = Math.toRadians(targetAngle);
                x -= (float) Math.cos(r) * s;
                y += (float) Math.sin(r) * s;
                ease++;
            }
            if (con == 3) {
                // Rises by 0.5 per tick to 25; at 25 the sprite is 0.42 wider and 0.28 thinner
                // than its base size.
                spd = approach(spd, 25, 0.5f);
                xscale = xs0 + spd / 60f; yscale = ys0 - spd / 90f;
                b.afterimage(sprite, frame, x, y, xscale, yscale, angle, color, 1f, 0.04f, 0, 0, false).additive = true;
                b.afterimage(sprite, frame, x, y, xscale, yscale, angle, 0xFF0000, 0.5f, 0.25f, 1f, angle, false).additive = true;
            }

            speed(spd, dir);
            drawtimer++;
            if (diff < 2) {
                // Holds at 1 until `lifetime`-15, then drops by 1/15 per tick; with lifetime 30 it
                // reaches 0 at tick 30, when the child dies.
                alpha = clamp01(1f - (float) (drawtimer - (lifetime - 15)) / 15f);
                // The child stops colliding as soon as it starts fading.
                if (alpha < 1) active = false;
                if (alpha == 0) dead = true;
            }
        }
    }

    // ---------------------------------------------------------- helpers

    /** Adds a short-lived, inactive line segment marker. */
    static void mark(RkBoard b, float x, float y, float x2, float y2, int style, float alpha, float halfW) {
        RkBullet m = new RkBullet(x, y).segment(x2, y2, halfW);
        m.active = false;
        m.lineStyle = style;
        m.alpha = alpha;
        m.life = 2;
        b.marks.add(m);
    }

    static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
    static float clamp01(float v) { return clamp(v, 0, 1); }
    /**
     * Moves by at most `amt` and never overshoots `b`, so it can land on exact values.
     */
    static float approach(float a, float b, float amt) { return a < b ? Math.min(a + amt, b) : Math.max(a - amt, b); }

    /**
     * Signed difference a−b in [-180,180): (10,350) gives 20 and (350,10) gives -20.
     */
    static float angleDiff(float a, float b) { return ((a - b) % 360f + 540f) % 360f - 180f; }

    static float rotateTowards(float dir, float target, float amt) {
        float d = angleDiff(target, dir);
        // Turns `dir` toward `target` by the shortest way, at most `amt` degrees.
        return dir + Math.max(-amt,Math.min(amt, d));
    }

    static float pointDir(float x1, float y1, float x2, float y2) {
        // Screen y points down, so it is negated: a point straight above gives 90, and results
        // fall in [0,360).
        float d = (float) Math.toDegrees(Math.atan2(-(y2 - y1), (x2 - x1)));
        return d < 0 ? d + 360 : d;
    }

    static float loopExt(float v, float min, float max) {
        float range = max - min;
        // Wraps `v` into [min,max] by whole ranges; an empty range gives min.
        if (range <= 0) return min;
        while (v < min) v += range;
        while (v > max) v -= range;
        return v;
    }

    static float easeIn(float t, int kind) {
        return switch (kind) {
            case 4 -> t * t * t * t;
            case 5 -> t * t * t * t * t;
            // Kinds other than 4 and 5 use the exponential curve, with 0 mapped to exactly 0.
            default -> (t == 0) ? 0 : (float) Math.pow(2, 10 * (t - 1));
        };
    }

    static float easeOut(float t, int kind) {
        return switch (kind) {
            case 4 -> 1 - (float) Math.pow(1 - t, 4);
            case 5 -> 1 - (float) Math.pow(1 - t, 5);
            // Returns exactly 1 at t=1, which lets the cone's `angle` reach `TARGET_ANGLE`
            // exactly.
            default -> (t == 1) ? 1 : 1 - (float) Math.pow(2, -10 * t);
        };
    }

    /** Blends two 0xRRGGBB colours channel by channel, truncating each
     *  channel. */
    static int merge(int a, int b, float t) {
        int r = (int) lerp((a >> 16) & 0xFF, (b >> 16) & 0xFF, t);
        int g = (int) lerp((a >> 8) & 0xFF, (b >> 8) & 0xFF, t);
        int bl = (int) lerp(a & 0xFF, b & 0xFF, t);
        return (r << 16) | (g << 8) | bl;
    }

}
