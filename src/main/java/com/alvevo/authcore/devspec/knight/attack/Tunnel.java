/*
 * Drives a bullet-pattern attack on an RkBoard: setup places the box, souls and the first sword
 * cursor, then tick runs once per frame. Each tick animates the knight sprite, spawns a pair of
 * Sword bullets when the spawn timer passes `rate`, and moves the cursor `swordy` in sets so the
 * gap between the pair wanders. When `finishtimer` reaches `finishtimermax`, `con` becomes 1 on
 * the attack and on every live Sword, which stops spawning and starts each sword's own aim-and-cut
 * sequence. Swords step themselves through their tick callback and only hurt through short-lived
 * segment bullets spawned near the target soul.
 */
package com.alvevo.authcore.devspec.knight.attack;

import com.alvevo.authcore.devspec.knight.RkAttack;
import com.alvevo.authcore.devspec.knight.RkBoard;
import com.alvevo.authcore.devspec.knight.RkBullet;
import com.alvevo.authcore.devspec.knight.RkGfx;

/**
 * Sword tunnel attack: tobymodes 0 (paired straight swords), 1 (speed
 * varied by a sine), 2/3 (rotating spiral; 3 also widens and narrows the
 * gap). The tunnel moves up, down or holds in sets of 2 to 4 swords. In
 * finish state (con == 1), the swords turn toward the soul, pull back and
 * then cut in a straight line, leaving invisible hitbox segments. Sounds
 * knight_jump, knight_cut, heavy_passing (every `rate` frames),
 * leaf_dodge and shinka_ambience (knight animation).
 */
public final class Tunnel extends RkAttack {

    private static final int RED = 0xFF0000;
    private static final int WHITE = 0xFFFFFF;

    private final int difficulty;
    /**
     * Frames between spawns; the spawn branch and the sound branch both compare `timer` against
     * it.
     */
    private int rate = 4;
    private int tobymode;
    private int timer;
    private int finishtimer;
    private int finishtimermax;
    /**
     * 0 while spawning; set to 1 once at `finishtimermax` and copied into every live Sword at that
     * moment.
     */
    private int con;
    private int swordcount;
    /**
     * Swords to spawn before a moving set ends; `waitsetcount` is the same for a set that holds
     * still.
     */
    private int setcount;
    private int waitsetcount;
    /**
     * Counts sounds after the finish, so heavy_passing plays at most three more times once `con`
     * is 1.
     */
    private int stopsfxtimer;
    private int tobytimer;
    /**
     * Half-distance of the gap between the two swords of a pair; in tobymode 3 it is recomputed on
     * every spawn.
     */
    private float gapsize;
    private float verticalchange;
    private float swordx;
    private float swordy;
    /**
     * Radius of the circle the spiral pairs spawn on, measured from the box centre.
     */
    private float swordxrel = 340;
    private float sworddirection = 180f;
    /**
     * Decides the `swordy` shift per spawn; the set logic in tick only switches it between these
     * three values.
     */
    private String movedirection; // "none", "up", "down"
    /**
     * Shared by all swords of this attack so the finish jump and cut sounds play once in total,
     * not once per sword.
     */
    private boolean jumpPlayed;
    private boolean cutPlayed;
    // knight animation state
    private float kx, ky;
    /**
     * Knight position and sprite saved in setup, restored when the end animation finishes.
     */
    private String kSprite;
    private int endtimer;
    /**
     * Set once the end animation completes; knightAnim returns at once afterwards.
     */
    private boolean animGone;

    public Tunnel(int difficulty) {
        this.difficulty = difficulty;
        gapsize = 50f;
        verticalchange = 15f;
        // Difficulty values outside 0 to 4 keep gap 50, vertical step 15 and tobymode 0.
        switch (difficulty) {
            case 0 -> { gapsize = 45f; verticalchange = 10f; tobymode = 0; }
            case 1 -> { gapsize = 45f; verticalchange = 10f; tobymode = 1; }
            case 2 -> { gapsize = 45f; verticalchange = 7f;  tobymode = 2; }
            case 3 -> { gapsize = 45f; verticalchange = 7f;  tobymode = 3; }
            case 4 -> { gapsize = 40f; verticalchange = 10f; tobymode = 0; }
            default -> { }
        }
        // Difficulty 3 finishes 20 frames later and also runs 30 frames longer (see length).
        finishtimermax = difficulty == 3 ? 250 : 230;
    }

    @Override public void setup(RkBoard b) {
        b.bx = 300; b.by = 190; b.bhw = 112.5f; b.bhh = 75f; b.bangle = 0;
        for (int i = 0; i < b.souls.length; i++) {
            RkBoard.RkSoul s = b.souls[i];
            // Souls are spaced 24 apart and centred on x 270; with three souls they sit at 246,
            // 270 and 294.
            s.x = s.px = 270 + (i - (b.souls.length - 1) / 2f) * 24;
            s.py = 192; s.y = 192;
        }

        // Starting below zero delays the first spawn by about 40 frames, shifted by the random
        // term.
        timer = -40 + b.irand(11);
        swordx = 660; swordy = b.by;
        // The first set always uses the 2/3/4 and 1/2/3 counts, even in tobymode 2.
        setcount = choose(b, 2, 3, 4);
        waitsetcount = choose(b, 1, 2, 3);
        movedirection = b.irand(2) == 0 ? "up" : "down";
        kx = b.knightX; ky = b.knightY; kSprite = b.knightSprite;
    }

    /**
     * The attack ends after 330 frames, or 360 frames for difficulty 3.
     */
    @Override public int length() { return difficulty == 3 ? 360 : 330; }

    @Override public boolean done(RkBoard b) { return t >= length(); }

    @Override public float invSeconds() { return 0.14f; }

    @Override protected void tick(RkBoard b, int t) {
        // Runs before the spawn logic so the knight animates on every frame, finish state
        // included.
        knightAnim(b, t);
        timer++;
        finishtimer++;

        float xx = b.bx, yy = b.by;
        // Checked with == so the switch to the finish state happens exactly once.
        if (finishtimer == finishtimermax) {
            con = 1;
            for (RkBullet o : b.bullets) if (o instanceof Sword s) s.con = 1;
        }

        // No new swords once `con` is 1; only the sound branch below still runs.
        if (timer >= rate && con == 0) {
            if (tobymode == 0) { // line sword
                // With gap 45 the pair sits 72.5 above and below `swordy`, pointing at angles 270
                // and 90.
                spawn(b, swordx, swordy - 50 - gapsize / 2, 270);
                spawn(b, swordx, swordy + 50 + gapsize / 2, 90);
            } else if (tobymode == 1) { // sine sword
                // Both swords of a pair get the same sine offset on their base speed of 6, within
                // about ±16.
                tobytimer++;
                Sword s = spawn(b, swordx, swordy - 50 - gapsize / 2, 270);
                s.spd += (float)Math.sin(tobytimer / 6f) * 16 + b.rand(1);
                s = spawn(b, swordx, swordy + 50 + gapsize / 2, 90);
                s.spd += (float)Math.sin(tobytimer / 6f) * 16 + b.rand(1);
                // Resets the timer to 0, 1 or 2 instead of 0, so spawns come every 2 to 4 frames.
                // Because the timer is now below `rate`, the sound branch does not fire on these
                // frames.
                timer = (int)Math.max(0, Math.sin(tobytimer / 6f) * 2);
            } else { // swirly sword
                tobytimer++;
                if (tobymode == 3) {
                    // The vertical step swings between 0 and 5, which makes the gap swing between
                    // 34 and 41; `tobytimer` then advances twice per spawn.
                    verticalchange = (float)Math.abs(Math.sin(tobytimer / 8f)) * 5;
                    gapsize = 34 + verticalchange * 1.4f;
                    tobytimer++;
                }
                // Point on the radius-340 circle opposite `sworddirection`; at direction 180 this
                // is 340 to the right of the box centre.
                float sx = ldx(swordxrel, sworddirection + 180);
                float sy = ldy(swordxrel, sworddirection + 180);
                // Moves the pair across the spiral line by the cursor's offset from the box
                // centre, so up/down moves also apply here.
                float syaddy = ldy(swordy - b.by, sworddirection + 270);
                float syaddx = ldx(swordy - b.by, sworddirection + 270);
                // Each sword is pushed twice `gapsize` to either side; gap 45 gives 90 on each
                // side.
                float sgapy = ldy(gapsize, sworddirection + 270) * 2;
                float sgapx = ldx(gapsize, sworddirection + 270) * 2;
                // Speed factor is 1 for horizontal directions and 0.8 for vertical ones, e.g.
                // direction 270 gives 0.8.
                float sp = lerp(1f, 0.8f, Math.abs(ldy(1f, sworddirection + 180)));
                // With sp 1, swords start at -8 and gain 2 per frame. They first move against
                // `mydirection`, stop after 4 frames and then come back.
                float grav = tobymode == 3 ? 2 * sp - verticalchange / 15f : 2 * sp;
                Sword s = spawn(b, xx + sx - sgapx + syaddx, yy + sy - sgapy + syaddy, sworddirection + 270);
                s.mydirection = sworddirection; s.spd = -8 * sp; s.grav = grav;
                s = spawn(b, xx + sx + sgapx + syaddx, yy + sy + sgapy + syaddy, sworddirection + 90);
                s.mydirection = sworddirection; s.spd = -8 * sp; s.grav = grav;
                // Turns the spiral 4 degrees per spawn, or 8 in tobymode 3.
                sworddirection += tobymode == 3 ? 8 : 4;
            }

            // Shifts the cursor after the pair is placed, so the next pair uses the new position.
            if (movedirection.equals("up")) swordy -= verticalchange;
            if (movedirection.equals("down")) swordy += verticalchange;

            swordcount++;
            // A moving set switches to "none" after `setcount` swords; a still set picks up or
            // down after `waitsetcount` swords.
            boolean moving = !movedirection.equals("none");
            if ((setcount == swordcount && moving)
                    || (waitsetcount == swordcount && !moving)) {
                swordcount = 0;
                setcount = choose(b, 2, 3, 4);
                waitsetcount = choose(b, 1, 2, 3);
                // Mode 2 overrides the counts with larger even sets.
                if (tobymode == 2) {
                    setcount = choose(b, 4, 6, 8);
                    waitsetcount = choose(b, 2, 4, 6);
                }
                // The picked direction is reversed if the cursor is already more than 20 past the
                // box centre that way, which keeps the gap near the middle.
                movedirection = moving ? "none" : b.irand(2) == 0 ? "up" : "down";
                if (movedirection.equals("up") && swordy < b.by - 20) {
                    movedirection = "down";
                }
                if (movedirection.equals("down") && swordy > b.by + 20) {
                    movedirection = "up";
                }
            }
        }

        // In modes 0, 2 and 3 this also resets the spawn timer, giving one spawn every `rate`
        // frames.
        if (timer >= rate && stopsfxtimer < 3) {
            if (con == 1) stopsfxtimer++;
            b.sound("heavy_passing");
            timer = 0;
        }
    }

    /**
     * Adds the sword to the board at once and returns it so callers can set speed, gravity and
     * direction.
     */
    private Sword spawn(RkBoard b, float x, float y, float angle) {
        Sword s = new Sword(this, x, y, b);
        s.angle = angle;
        b.bullets.add(s);
        return s;
    }

    /**
     * Uses the attack frame `t`; at is 1 on the first frame.
     */
    private void knightAnim(RkBoard b, int t) {
        if (animGone) return;
        int at = t + 1;
        // True during the last nine frames, when the knight plays the transition sprite.
        if (length() - t < 10) {
            endtimer++;
            b.knightAlpha = 1;
            b.knightX = kx;
            if (endtimer == 1) b.knightSprite = "spr_roaringknight_ball_transition_sword";
            // endtimer 1 to 7 gives frames 5, 5, 6, 6, 7, 7, 8; at 8 the saved sprite, frame and y
            // are restored.
            b.knightFrame = (int)(5 + 0.5f * (endtimer - 1));
            if (endtimer == 8) {
                animGone = true;
                b.knightSprite = kSprite;
                b.knightFrame = 0;
                b.knightY = ky;
                return;
            }
        } else {
            b.knightSprite = "spr_roaringknight_point_ol";
            // Reaches frame 4 at at 11 and holds it.
            b.knightFrame = Math.min(4, (int)(4f * (at - 1) / 10f));
            // Fully visible until at 20, then fades to 0 by at 30 while sliding left 4 per frame.
            b.knightAlpha = at < 20 ? 1 : Math.max(0, 1 - (at - 20) / 10f);
            b.knightX = at <= 20 ? kx : kx - 4 * (at - 20);
        }
        // Bobs the knight up to 8 pixels around its saved y.
        b.knightY = ky + (float)Math.sin(at / 16f) * 8;

        // Two leaf sounds every third frame up to at 60. Their volume is 0 before at 15, rises
        // until 20, then falls to 0 by 40.
        if (at <= 60 && (at - 1) % 3 == 0) {
            float fade = at < 15 ? 0 : at < 20 ? (at - 15) / 5f
                    : Math.max(0, 1 - (at - 20) / 20f);
            for (int k = 0; k < 2; k++) {
                b.sound("leaf_dodge", 1 + b.rand(0.2f), 0.8f * fade);
            }
        }
        if (at < 26 && at % 2 == 0) {
            // k is at most 0.6 here, so dir runs from about 4 down to about -3.3. Its sign flips
            // near at 18, which sends the afterimages right first and then left.
            float k = Math.min(1, (at - 1) / 40f);
            float dir = 4 + -22 * k * k;
            b.afterimage(b.knightSprite, b.knightFrame, b.knightX, b.knightY,
                    2, 2, 0, WHITE, 1f, 0.04f, Math.abs(dir), dir < 0 ? 180 : 0, false);
        }
        // The ambience phase starts after at 60.
        int c = at - 60;
        if (c > 0) {
            // Volume rises over 20 frames, holds until c 120, then fades out over 5 frames.
            float shinka = c <= 20 ? c / 20f : c < 120 ? 1
                    : Math.max(0, 1 - (c - 120) / 5f);
            // Leaf pitch climbs from 0.4 to 1.0 over the first 120 frames of the phase.
            float leaf = 0.4f + 0.6f * Math.min(1, c / 120f);
            if (c % 3 == 0) {
                for (int k = 0; k < 2; k++) {
                    b.sound("leaf_dodge", leaf + b.rand(0.2f), 0.4f * shinka + leaf / 10f);
                }
            }
            if (c % 11 == 0) b.sound("shinka_ambience", 1, shinka);
        }
    }

    /**
     * Sword bullet whose own shape never collides; it deals damage only through the segment
     * bullets it adds near the soul.
     */
    static final class Sword extends RkBullet {
        final Tunnel owner;
        /**
         * Defaults move a straight sword left from 6, adding 1 per frame. The spiral overrides all
         * three values.
         */
        float spd = 6.0f, grav = 1.0f, mydirection = 180;
        /**
         * Fixed per sword, from -20 plus b.irand(41); these scatter the finish aim around the
         * soul.
         */
        float randx, randy;
        float telegraphalpha;
        boolean telegraph;
        boolean secondHitbox;
        /**
         * Becomes true after any of this sword's graze-capable segments is grazed; later segments
         * start pre-grazed.
         */
        boolean grazedOnce;
        RkBullet lastPiece; // last segment spawned, checked for a graze on the next step
        RkBullet mark;

        Sword(Tunnel owner, float x, float y, RkBoard b) {
            super(x, y);
            this.owner = owner;
            sprite("spr_knight_diamondbullet_l");
            frame = 2;
            // Inactive with no shape, so the sprite itself never hits.
            shape = Shape.NONE; active = false;
            damage = 62; grazePoints = 0.8f;
            // Starts flat and grows toward spd/20 while `con` is 0.
            yscale = 0;
            randx = -20 + b.irand(41);
            randy = -20 + b.irand(41);
            tick(Sword::run);
            draw((self, bd, g) -> ((Sword) self).draw0(g));
        }

        /**
         * Previous position, NaN until the first step; draw0 uses it for the motion trail.
         */
        float px = Float.NaN, py;

        private void draw0(RkGfx g) {
            if (telegraphalpha > 0) {
                g.sprite("spr_lasergun_laser_telegraph", 0, x, y,
                        999, 0.4f, angle, RED, telegraphalpha);
            }
            // Before the first step the trail collapses onto the sword itself.
            float ox = Float.isNaN(px) ? x : px, oy = Float.isNaN(px) ? y : py;
            // Ten copies from the old to the new position with alpha 0 to 0.9 form the motion
            // trail.
            for (int i = 0; i < 10; i++) {
                g.sprite(sprite, frame, ox + (x - ox) * i / 10f, oy + (y - oy) * i / 10f,
                        xscale, yscale, angle, color, i / 10f);
            }
            g.sprite(sprite, frame, x, y, xscale, yscale, angle, color, alpha);
        }

        private static void run(RkBullet self, RkBoard b) {
            ((Sword) self).stepSword(b);
        }

        private void stepSword(RkBoard b) {
            {
                // Saved before moving so the trail spans exactly this frame's motion.
                px = x; py = y;
                if (lastPiece != null && lastPiece.grazed) grazedOnce = true;
                lastPiece = null;
                // Capped at 30 here; the cut phase sets 80 after this cap.
                spd += grav;
                if (spd > 30) spd = 30;
                float xadd = ldx(1, mydirection);
                float yadd = ldy(1, mydirection);

                // Finish sequence on the bullet's own timer. It turns toward the soul for 14
                // frames and brakes to 0 by frame 10. Frames 21–24 back off, 25–29 hold, and from
                // frame 30 it cuts at speed 80.
                if (con == 1) {
                    timer++;
                    int c = 10;
                    if (timer == 1) { grav = 0; telegraph = true; }
                    if (timer < 15) {
                        // The turn limit shrinks from 8 degrees per frame toward 0.
                        float as = lerp(8f, 0f, timer / 15f);
                        RkBoard.RkSoul s = b.target();
                        angle += angleChange(angle, pointDirection(x, y, s.x + randx, s.y + randy), as);
                    }
                    // At timer 10 the factor reaches 1 and speed becomes 0; with gravity 0 it
                    // stays there.
                    if (timer < 20) spd = lerp(spd, 0f, timer / 10f);
                    if (timer >= 21 && timer < 25) {
                        if (!owner.jumpPlayed) { owner.jumpPlayed = true; b.sound("knight_jump"); }
                        // Backs away along the reversed angle, 4 pixels per frame for four frames.
                        spd = 2; xadd = ldx(2, angle + 180); yadd = ldy(2, angle + 180);
                    }
                    if (timer >= 25 && timer < 25 + c / 2) { xadd = 0; yadd = 0; }
                    // Fires once, on the frame the cut starts.
                    if (timer == 25 + c / 2) afterimageGrow(b);
                    if (timer >= 25 + c / 2) {
                        if (!owner.cutPlayed) { owner.cutPlayed = true; b.sound("knight_cut"); }
                        telegraph = false; damage = 160; spd = 80;
                        xadd = ldx(1, angle); yadd = ldy(1, angle);
                    }
                }
                // The telegraph fades in at 0.05 per frame up to 0.5, and out at 0.1 per frame
                // after the cut.
                if (!telegraph && telegraphalpha > 0) telegraphalpha -= 0.1f;
                if (telegraph && telegraphalpha < 0.5f) telegraphalpha += 0.05f;
                color = WHITE;
                RkBoard.RkSoul s = b.target();
                // Segments are spawned only while the sword is inside an 80-pixel box around a
                // point 10 up-left of the soul.
                float hx = s.x - 10, hy = s.y - 10;
                if (x > hx - 80 && x < hx + 80 && y < hy + 80 && y > hy - 80) {
                    color = RED;
                    // One segment per 8 units of speed, at least one; speed 30 gives three, 8, 16
                    // and 24 pixels ahead along the move direction.
                    int n = Math.max((int) Math.floor(spd / 8f), 1);
                    for (int k = 1; k <= n; k++) {
                        float px = x + xadd * 8 * k, py = y + yadd * 8 * k;
                        // During the cut a single 1998-long line replaces the small segments, once
                        // per sword. It turns active on its second frame and dies on its third.
                        if (con == 1 && spd == 80 && !secondHitbox) {
                            RkBullet h = new RkBullet(px, py).segment(
                                    px + ldx(1998, angle), py + ldy(1998, angle), 0);
                            h.alpha = 0; h.active = false;
                            h.damage = 160; h.grazePoints = 0.8f;
                            h.tick((hb, bd) -> {
                                hb.timer++;
                                if (hb.timer == 2) hb.active = true;
                                if (hb.timer == 3) hb.dead = true;
                            });
                            b.bullets.add(h);
                            secondHitbox = true;
                        } else if (!secondHitbox) {
                            // Invisible hitbox segments along the path: every
                            // one deals damage, only the last one can be grazed.
                            RkBullet p = new RkBullet(px, py).segment(
                                    px + ldx(37, angle), py + ldy(37, angle), 0);
                            // Each segment carries the sword's current damage and lasts two
                            // frames.
                            p.alpha = 0; p.damage = damage;
                            p.life = 2;
                            // Only the farthest segment can be grazed, and it is remembered in
                            // lastPiece for the next step's check.
                            p.grazePoints = k == n ? grazePoints : 0;
                            p.grazed = grazedOnce;
                            if (k == n) lastPiece = p;
                            b.bullets.add(p);
                        }
                    }
                }
                // In the finish state the red fades to white over the first 10 frames of the
                // bullet's timer.
                if (con > 0 && color == RED) {
                    color = mergeRed(Math.min(timer, 10) / 10f);
                }
                x += xadd * spd; y += yadd * spd;
                // Removed once well outside the board area on any side.
                if (x <= -100 || x >= 740 || y >= 600 || y <= -250) dead = true;
                if (con == 0) yscale = lerp(yscale, spd / 20f, 0.1f);
            }
        }

        /**
         * Expanding copy of the sword on the board's marks list. It loses 0.2 alpha and gains 0.4
         * scale per frame until alpha drops below zero.
         */
        private void afterimageGrow(RkBoard b) {
            RkBullet m = new RkBullet(x, y).sprite(sprite);
            m.shape = Shape.NONE; m.active = false;
            m.frame = frame; m.angle = angle; m.yscale = yscale; m.color = color;
            m.tick((self, bd) -> {
                self.alpha -= 0.2f; self.xscale += 0.4f; self.yscale += 0.4f;
                if (self.alpha < 0) self.dead = true;
            });
            b.marks.add(m);
        }

        // Keeps a telegraph mark on its sword until the telegraph has faded.
        private static void syncMark(Sword owner, RkBullet mark, RkBoard board) {
            if (owner.dead || (owner.telegraphalpha <= 0 && !owner.telegraph)) {
                mark.dead = true; return;
            }
            mark.x = owner.x; mark.y = owner.y;
            // Line from the sword out to length 1998 along its angle.
            mark.x2 = owner.x + ldx(1998, owner.angle);
            mark.y2 = owner.y + ldy(1998, owner.angle);
            mark.alpha = owner.telegraphalpha;
        }
    }

    // ---- helpers ----

    private static int choose(RkBoard b, int... v) { return v[b.irand(v.length)]; }

    // y-inverted: up is 90.
    static float ldx(float len, float dir) { return (float)(len * Math.cos(Math.toRadians(dir))); }
    /**
     * Sign flipped so that ldy(1, 90) is -1, upward on screen.
     */
    static float ldy(float len, float dir) { return (float)(-len * Math.sin(Math.toRadians(dir))); }
    static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * Negates dy so the result uses the same angle convention as ldx and ldy.
     */
    static float pointDirection(float x1, float y1, float x2, float y2) {
        return (float)Math.toDegrees(Math.atan2(-(y2 - y1), x2 - x1));
    }
    static float angleChange(float current, float target, float max) {
        // Wraps the difference into -180 to 180; current 350 and target 10 give +20 before the
        // clamp to ±max.
        float d = (((target - current) % 360) + 540) % 360 - 180;
        return Math.max(-max, Math.min(max, d));
    }
    /**
     * Adds equal green and blue to red: 0 stays 0xFF0000, 0.5 gives 0xFF8080 and 1 gives white.
     */
    static int mergeRed(float amount) {
        int g = Math.round(255 * amount);
        return 0xFF0000 | (g << 8) | g;
    }
}
