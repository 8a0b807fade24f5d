/*
 * Runs two sword patterns at once for a fixed 300-frame turn: VortexManager spawns six swords that
 * orbit a drifting centre near the board point, and TrackingManager keeps spawning swords that
 * follow the soul, flash and then fire a long slash. Each frame tick steps both managers; the
 * swords it creates then run their own tick lambdas. The orbiting swords read the manager's siner,
 * cx and cy on every tick, so they pulse and drift together. TrackingManager gets the frames left
 * in the turn and stops spawning once fewer than 70 remain.
 */
package com.alvevo.authcore.devspec.knight.attack;

import com.alvevo.authcore.devspec.knight.RkAttack;
import com.alvevo.authcore.devspec.knight.RkBoard;
import com.alvevo.authcore.devspec.knight.RkBullet;

/**
 * 绕圈剑 + 追踪剑并行。
 */
public final class Vortex extends RkAttack {
    private static final int TURN = 300;
    private static final String SWORD = "spr_roaringknight_sword_ol";

    private final VortexManager vortex = new VortexManager();
    private final TrackingManager tracking = new TrackingManager();

    public Vortex(int difficulty) {
    }

    @Override
    public void setup(RkBoard b) {
        vortex.init(b);
    }

    @Override
    protected void tick(RkBoard b, int t) {
        vortex.step(b);
        // TURN - t is the number of frames left, so at t = 231 it passes 69 and tracking stops
        // spawning, while swords already out keep running.
        tracking.step(b, TURN - t);
    }

    @Override
    public int length() {
        return TURN;
    }

    @Override
    public boolean done(RkBoard b) {
        return t >= TURN;
    }

    @Override
    public float invSeconds() {
        return 0.4f;
    }

    /**
     * Angles are in degrees and y is negated so that 90 points up on a y-down screen: ldx(80, 90)
     * is about 0 and ldy(80, 90) is -80.
     */
    static float ldx(float len, float dir) {
        return (float) (Math.cos(Math.toRadians(dir)) * len);
    }

    static float ldy(float len, float dir) {
        return (float) (-Math.sin(Math.toRadians(dir)) * len);
    }

    static float lerp(float a, float b, float k) {
        return a + (b - a) * k;
    }

    static final class VortexManager {
        static final int RATE = 11;
        static final int MAXSWORDS = 6;
        static final int MULTISWORDMAX = 2;
        static final int MULTISWORDFRAMES = 1;
        static final int MOVESPEED = 60;
        static final float SINPOWER = 17f;
        static final float SINSPEED = 22f;
        static final float STARTINGLEN = 80f;
        static final float SHRINKRATE = 0f;
        static final float SPINSPEED = 4f;
        static final int[] SETDIR = {-1, 0, 180, 0, 180, 0, 180};

        /**
         * timer paces spawns, siner drives the shared radius pulse, and
         * multiswordcon/multiswordcount pair each spawn with a second one on the next frame.
         */
        int timer, siner, swordcount, setcount, multiswordcon, multiswordcount;
        int centermovescon, centermovestimer;
        float cx, cy, startx, starty, targetx, targety;

        void init(RkBoard b) {
            cx = startx = b.bx;
            cy = starty = b.by;
            // Starting at RATE - 5 makes the first sword appear on the fifth step.
            timer = RATE - 5;
        }

        void step(RkBoard b) {
            timer++;
            siner++;
            // Spawns come in pairs: the first spawn sets multiswordcon to 1 and resets timer, the
            // next step hits timer == 1 and spawns again, which brings multiswordcount to 2 and
            // clears the pair state. Three pairs reach MAXSWORDS, and then the timer == RATE
            // branch no longer fires.
            if ((timer == RATE && swordcount < MAXSWORDS) || (timer == MULTISWORDFRAMES && multiswordcon == 1)) {
                float dir = b.irand(8) * 45;
                swordcount++;
                setcount++;
                // setcount is raised before the lookup, so indices 1 to 6 are read and the six
                // swords get fixed directions 0, 180, 0, 180, 0, 180, placing each pair on
                // opposite sides; the random multiple of 45 is kept only past the end of the
                // table.
                if (setcount < SETDIR.length && SETDIR[setcount] != -1)
                    dir = SETDIR[setcount];
                multiswordcount++;
                if (multiswordcon == 0)
                    multiswordcon = 1;
                if (multiswordcon == 1 && multiswordcount == MULTISWORDMAX) {
                    multiswordcon = 0;
                    multiswordcount = 0;
                }
                b.bullets.add(sword(b, dir));
                timer = 0;
            }
            // Every MOVESPEED frames a new target is picked within a MOVESPEED-sized offset of the
            // board point, and the glide starts from wherever the centre is now, so moves chain
            // without jumps.
            if (centermovescon == 0) {
                startx = cx;
                starty = cy;
                targetx = b.bx - MOVESPEED + b.irand(MOVESPEED * 2 + 1);
                targety = b.by - MOVESPEED + b.irand(MOVESPEED * 2 + 1);
                centermovescon = 1;
            }
            centermovestimer++;
            // k runs from 1/60 to exactly 1 on frame 60, so the centre lands on the target before
            // the next leg is chosen.
            cx = lerp(startx, targetx, centermovestimer / (float) MOVESPEED);
            cy = lerp(starty, targety, centermovestimer / (float) MOVESPEED);
            if (centermovestimer == MOVESPEED) {
                centermovestimer = 0;
                centermovescon = 0;
            }
        }

        RkBullet sword(RkBoard bd, float dir) {
            RkBullet s = new RkBullet(bd.bx + ldx(STARTINGLEN, dir), bd.by + ldy(STARTINGLEN, dir))
                    .sprite(SWORD)
                    .box(30, 2.5f);
            s.alpha = 0;
            s.angle = dir - 90;
            s.damage = 206;
            s.grazePoints = 2;
            // a is the orbit angle, c the base radius and b the current radius after the sine
            // pulse.
            s.a = dir;
            s.b = STARTINGLEN;
            s.c = STARTINGLEN;
            return s.tick((me, board) -> {
                me.alpha = Math.min(1, me.alpha + 0.1f);
                // Inner swords spin faster: at b = 80 the factor is lerp(2, 1, 0.667) = 1.333,
                // giving about 5.3 degrees a frame, and at b = 120 it falls to 4.
                me.a -= SPINSPEED * lerp(2, 1, me.b / 120f);
                me.angle = me.a - 90;
                // siner is shared, so all orbiting swords breathe in and out in step by up to 17
                // pixels around c.
                me.b = me.c + (float) Math.sin(siner / SINSPEED) * SINPOWER;
                me.x = cx + ldx(me.b, me.a);
                me.y = cy + ldy(me.b, me.a);
                me.c -= SHRINKRATE;
                me.timer++;
                // Clearing grazed every fourth frame lets a sword that stays near the soul count
                // for graze again.
                if (me.timer % 4 == 0)
                    me.grazed = false;
            });
        }
    }

    static final class TrackingManager {
        static final int RATEDECAY = 4;
        static final int RATEMINIMUM = 16;
        static final int MAXSWORDS = 99;
        static final int FADETOHALF = 5;
        static final int WAIT = 10;
        static final int FADETOFULL = 20;
        static final int FLASH = 4;
        static final float LEN = 120f;

        /**
         * rate starts at 24 and drops by 4 after each spawn down to 16 (24, 20, 16, 16, ...);
         * timer starts 5 below it, so the first sword comes five steps after tracking begins.
         */
        int rate = RATEMINIMUM + RATEDECAY * 2;
        int timer = rate - FADETOHALF;
        int swordcount;
        /**
         * Ring of recent directions indexed by swordcount; -1 marks a free slot.
         */
        final int[] prev = {-1, -1, -1, -1, -1, -1, -1, -1};

        void step(RkBoard b, int turntimer) {
            if (turntimer < 70)
                return;
            timer++;
            if (timer == rate && swordcount <= MAXSWORDS) {
                int dir = b.irand(8) * 45;
                // Any direction matching a recent one is turned 45 degrees; eight passes over the
                // ring are enough to settle on a free direction because at most five are blocked.
                for (int r = 0; r < 8; r++)
                    for (int i = 0; i < 8; i++)
                        if (dir == prev[i])
                            dir = (dir + 45) % 360;
                prev[swordcount] = dir;
                // Clearing the three slots ahead keeps only the last five directions blocked, so
                // each new sword comes from one of the other three compass points.
                for (int i = 1; i < 4; i++) {
                    int a = i + swordcount;
                    if (a > 7)
                        a -= 8;
                    prev[a] = -1;
                }
                swordcount++;
                // swordcount wraps after 7 and so always stays a valid ring index from 0 to 7.
                if (swordcount > 7 && swordcount < MAXSWORDS)
                    swordcount = 0;
                b.bullets.add(sword(b, dir));
                rate = Math.max(RATEMINIMUM, rate - RATEDECAY);
                timer = 0;
            }
        }

        static RkBullet sword(RkBoard bd, float dir) {
            RkBoard.RkSoul h = bd.target();
            RkBullet s = new RkBullet(h.x + ldx(LEN, dir), h.y + ldy(LEN, dir))
                    .sprite(SWORD)
                    .box(30, 2.5f);
            s.grazePoints = 1;
            s.alpha = 0;
            // dir + 180 points the blade back toward the soul it spawned around.
            s.angle = dir + 180;
            s.damage = 206;
            s.a = dir;
            s.b = LEN;
            s.draw((self, board, g) -> {
                g.sprite(self.sprite, self.frame, self.x, self.y, self.xscale, self.yscale, self.angle, self.color,
                        self.alpha);
                // During the flash state a second copy is drawn with white fog, so the sword shows
                // solid white.
                if (self.con == 2) {
                    g.fog(0xFFFFFF);
                    g.sprite(self.sprite, self.frame, self.x, self.y, self.xscale, self.yscale, self.angle, 0xFFFFFF,
                            self.alpha);
                    g.fog(-1);
                }
            });
            return s.tick(TrackingManager::stepSword);
        }

        static void stepSword(RkBullet me, RkBoard bd) {
            // States 0 and 1 keep the sword pinned to the soul at radius b, with y clamped to 40
            // to 320; from state 2 on it stays where it was.
            if (me.con < 2) {
                RkBoard.RkSoul h = bd.target();
                me.x = h.x + ldx(me.b, me.a);
                me.y = Math.max(40, Math.min(320, h.y + ldy(me.b, me.a)));
            }
            if (me.con == 0) {
                me.timer++;
                if (me.timer == 1)
                    bd.sound("knight_jump_quick", 1.3f);
                // State 0 fades to half alpha over FADETOHALF frames and plays the cue on its
                // first frame.
                me.alpha = lerp(0, 0.5f, me.timer / (float) FADETOHALF);
                if (me.timer >= FADETOHALF) {
                    me.con = 1;
                    me.timer = 0;
                }
            }
            if (me.con == 1) {
                me.timer++;
                if (me.timer >= WAIT) {
                    // From frame 10 to 30, k goes 0 to 1, raising alpha from 0.8 to 1 and easing b
                    // toward LEN + 10; lerping from the current b makes the pull-back ease out
                    // rather than move linearly.
                    float k = (me.timer - WAIT) / (float) FADETOFULL;
                    me.alpha = lerp(0.8f, 1, k);
                    me.b = lerp(me.b, LEN + 10, k);
                    me.color = mergeWhiteRed(me.timer / 30f);
                }
                if (me.timer >= WAIT + FADETOFULL) {
                    me.con = 2;
                    me.timer = 0;
                    afterimageGrow(bd, me);
                }
            }
            if (me.con == 2) {
                me.timer++;
                // The white flash lasts FLASH + 1 frames before the strike state.
                if (me.timer == FLASH + 1) {
                    me.con = 3;
                    me.timer = 0;
                }
            }
            if (me.con == 3) {
                me.timer++;
                if (me.timer == 1) {
                    // c and d hold a point 900 pixels further along the blade's pointing
                    // direction, through the soul; trail fills the line up to it.
                    me.c = me.x + ldx(900, me.a + 180);
                    me.d = me.y + ldy(900, me.a + 180);
                    me.alpha = 0.0025f;
                    trail(bd, me);
                    bd.sound("knight_cut2", 1.3f);
                }
                if (me.timer == 2) {
                    // The damaging slash is a short-lived segment built on frame 2, after the
                    // trail and sound on frame 1, running 900 pixels along the blade angle.
                    RkBullet slash = new RkBullet(me.x, me.y)
                            .segment(me.x + ldx(900, me.angle), me.y + ldy(900, me.angle), 1);
                    slash.lineStyle = 0;
                    slash.damage = me.damage;
                    slash.grazePoints = 2;
                    slash.life = 4;
                    bd.bullets.add(slash);
                }
                if (me.timer == FLASH + 1)
                    me.dead = true;
            }
            // Colours are set after the state steps, so a state change this frame already shows
            // its colour.
            if (me.con == 2)
                me.color = 0xFFFFFF;
            else if (me.con == 3)
                me.color = 0xFF0000;
        }

        /**
         * Fades white to red by lowering green and blue together: k = 0.5 gives gb = 128 and
         * 0xFF8080; k is clamped so timer / 30 past 1 stays pure red.
         */
        static int mergeWhiteRed(float k) {
            k = Math.max(0, Math.min(1, k));
            int gb = Math.round(255 * (1 - k));
            return 0xFF0000 | (gb << 8) | gb;
        }

        /**
         * Adds a mark with no shape and marked inactive, copying the sword's pose, that swells by
         * 0.2 scale and loses 0.3 alpha each tick until it is removed.
         */
        static void afterimageGrow(RkBoard bd, RkBullet me) {
            RkBullet m = new RkBullet(me.x, me.y).sprite(SWORD);
            m.shape = RkBullet.Shape.NONE;
            m.active = false;
            m.angle = me.angle;
            m.color = me.color;
            m.tick((s, board) -> {
                s.xscale += 0.2f;
                s.yscale += 0.2f;
                s.alpha -= 0.3f;
                if (s.alpha <= 0)
                    s.dead = true;
            });
            bd.marks.add(m);
        }

        static void trail(RkBoard bd, RkBullet me) {
            // Forty red marks spaced evenly from the sword to (c, d), alpha rising from 0.2 to
            // about 0.69 toward the far end; each lives 3 ticks and halves its alpha at age 2.
            for (int i = 0; i < 40; i++) {
                RkBullet m = new RkBullet(lerp(me.x, me.c, i / 40f), lerp(me.y, me.d, i / 40f))
                        .sprite(SWORD);
                m.shape = RkBullet.Shape.NONE;
                m.active = false;
                m.angle = me.angle;
                m.color = 0xFF0000;
                m.alpha = 0.2f + i / 80f;
                m.life = 3;
                m.tick((s, board) -> {
                    if (s.age == 2)
                        s.alpha *= 0.5f;
                });
                bd.marks.add(m);
            }
        }
    }
}
