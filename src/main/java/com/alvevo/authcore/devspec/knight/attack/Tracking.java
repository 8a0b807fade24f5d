/*
 * Spawns a stream of swords around the target, each running its own state machine in its tick
 * callback: follow the target, fade in, turn from white to red while backing off, flash white,
 * then fire a long damaging segment along its blade. The constructor sets spawn rate, decay and
 * floor, and for variant 2 adds paired swords and a fixed direction sequence. Spawn directions
 * avoid recent picks held in an eight-slot ring. Visual leftovers go to the board's marks, while
 * the sword and its hitbox go to bullets.
 */
package com.alvevo.authcore.devspec.knight.attack;

import com.alvevo.authcore.devspec.knight.RkAttack;
import com.alvevo.authcore.devspec.knight.RkBoard;
import com.alvevo.authcore.devspec.knight.RkBullet;

import java.util.Arrays;

/**
 * 洞烛 · 追踪之剑。
 *
 * <p>流程：剑跟随玩家 → 淡入 → 颜色由白→红并拉远 → 闪白 → 沿剑身方向斩出一道线段判定。</p>
 *
 * <p>按构造参数分档，不同档位的出剑间隔、加速与多剑设置不同。</p>
 */
public final class Tracking extends RkAttack {

    private static final int RED = 0xff0000;
    /**
     * Spawn distance from the target; while charging it grows to LEN + 10.
     */
    private static final float LEN = 120f;

    private final int variant;
    private int rate;
    private int ratedecay;
    private int rateminimum;
    private int maxswords;
    private int multiswordmax;
    private int multiswordframes;

    private int timer;
    private int swordcount;
    private int setcount;
    private int multiswordcon;
    private int multiswordcount;

    /**
     * Forced directions indexed by setcount, where -1 keeps the random pick; slot 0 is never read
     * because setcount is incremented before lookup.
     */
    private final int[] setdirection = new int[50];
    /**
     * Ring of recent spawn directions indexed by swordcount; -1 marks an empty slot.
     */
    private final int[] directionprev = new int[8];

    public Tracking(int variant) {
        this.variant = variant;
        Arrays.fill(setdirection, -1);
        Arrays.fill(directionprev, -1);
        // Variants 1 and 2 fire every 24 frames with no speed-up; variant 3 goes 20, 16, then 13;
        // any other value, 0 included, goes 32, 28, 24, 20, then 16.
        switch (variant) {
            case 1 -> { set(24, 0, 24); }
            case 2 -> {
                set(24, 0, 24);
                this.multiswordmax = 2;
                this.multiswordframes = 4;
                int[] d = {0, 45, 90, 135, 180, 225, 270, 315, 0, 45};
                // Fills slots 1 to 10, so the first ten swords circle in 45-degree steps.
                System.arraycopy(d, 0, setdirection, 1, d.length);
            }
            case 3 -> { set(20, 4, 13); }
            default -> { set(32, 4, 16); }
        }
        this.maxswords = 99;
        // Starting five below rate makes the first sword appear on the fifth tick.
        this.timer = rate - 5;
    }

    private void set(int rate, int ratedecay, int rateminimum) {
        this.rate = rate;
        this.ratedecay = ratedecay;
        this.rateminimum = rateminimum;
    }

    @Override public int length() { return variant == 0 ? 292 : 300; }
    @Override public float invSeconds() { return 0.4f; }

    @Override
    protected void tick(RkBoard b, int t) {
        // No swords spawn in the last 70 frames, which is more than a sword's roughly 42-tick
        // life.
        if (length() - t < 70) return;
        timer++;
        // In variant 2, a sword on timer == rate sets multiswordcon to 1, so a second follows at
        // timer == 4, which brings multiswordcount to 2 and resets both counters. Elsewhere
        // multiswordframes is 0, which timer never equals after its increment.
        if ((timer == rate && swordcount <= maxswords) || (timer == multiswordframes && multiswordcon == 1)) {
            int dir = b.irand(8) * 45;
            // Each match bumps dir by 45; at most five slots are set, so eight passes leave dir
            // unequal to all of them, though it can pass 315.
            for (int k = 0; k < 8; k++) {
                for (int i = 0; i < 8; i++) {
                    if (dir == directionprev[i]) dir = dir + 45;
                }
            }
            // Clearing the three slots ahead leaves only the last five directions: after writing
            // slot 6, slots 7, 0 and 1 are emptied.
            directionprev[swordcount] = dir;
            for (int i = 1; i < 4; i++) {
                int a = i + swordcount;
                if (a > 7) a -= 8;
                directionprev[a] = -1;
            }
            swordcount++;
            if (swordcount > 7 && swordcount < maxswords) swordcount = 0;
            setcount++;
            // Only the spawn direction is overridden; the ring keeps the random pick.
            if (setcount < setdirection.length && setdirection[setcount] != -1) dir = setdirection[setcount];
            if (multiswordmax > 0) multiswordcount++;
            if (multiswordcon == 0 && multiswordmax > 0) multiswordcon = 1;
            if (multiswordcon == 1 && multiswordcount == multiswordmax) {
                multiswordcon = 0;
                multiswordcount = 0;
            }
            spawnSword(b, dir);
            rate = Math.max(rateminimum, rate - ratedecay);
            timer = 0;
        }
    }

    private static void spawnSword(RkBoard b, int dir) {
        RkBoard.RkSoul s = b.target();
        // The sword sits LEN from the target along dir and, with angle dir + 180, points back at
        // it; a and b carry that distance and direction into the callback.
        RkBullet w = new RkBullet(s.x + ldx(LEN, dir), s.y + ldy(LEN, dir))
                .sprite("spr_roaringknight_sword_ol");
        w.box(30f, 2.5f);
        w.angle = dir + 180;
        w.alpha = 0f;
        w.a = LEN;
        w.b = dir;
        w.damage = 206f;
        w.grazePoints = 1f;
        w.tick((self, bd) -> {
            if (self.con < 2) {
                RkBoard.RkSoul tg = bd.target();
                self.x = tg.x + ldx(self.a, self.b);
                self.y = clamp(tg.y + ldy(self.a, self.b), 40f, 320f);
            }
            // The state blocks are not exclusive, so a transition runs the next state's first step
            // in the same tick.
            if (self.con == 0) {
                self.timer++;
                if (self.timer == 1) bd.sound("knight_jump_quick", 1.3f);
                self.alpha = lerp(0, 0.5f, self.timer / 5f);
                if (self.timer >= 5) {
                    self.con = 1;
                    self.timer = 0;
                }
            }
            if (self.con == 1) {
                self.timer++;
                if (self.timer >= 10) {
                    // k runs 0 to 1 over timer 10 to 30; lerping a from its own current value
                    // eases it to 130 at k = 1. At timer 10 the colour is 0xffaaaa.
                    float k = (self.timer - 10) / 20f;
                    self.alpha = lerp(0.8f, 1f, k);
                    self.a = lerp(self.a, LEN + 10f, k);
                    self.color = mergeWhiteRed(self.timer / 30f);
                }
                if (self.timer >= 30) {
                    self.con = 2;
                    self.timer = 0;
                    // The afterimage copies the colour just set, pure red at timer 30.
                    afterimageGrow(self, bd);
                }
            }
            if (self.con == 2) {
                self.timer++;
                self.color = 0xffffff;
                if (self.timer == 5) {
                    self.con = 3;
                    self.timer = 0;
                }
            }
            if (self.con == 3) {
                self.timer++;
                if (self.timer == 1) {
                    self.color = RED;
                    // (c, d) lies 900 units past the sword along its blade, through the target.
                    self.c = self.x + ldx(900f, self.b + 180f);
                    self.d = self.y + ldy(900f, self.b + 180f);
                    bd.sound("knight_cut2", 1.3f);
                    trail(self, bd);
                    self.alpha = 0f;
                }
                // The hitbox comes a tick after the trail; the sword is removed at timer 5.
                if (self.timer == 2) slash(self, bd);
                if (self.timer == 5) self.dead = true;
            }
        });
        w.draw((self, bd, g) -> {
            g.sprite(self.sprite, self.frame, self.x, self.y, self.xscale, self.yscale,
                    self.angle, self.color, self.alpha);
            // The flash draws the sprite again fogged white, then resets fog with -1.
            if (self.con == 2) {
                g.fog(0xffffff);
                g.sprite(self.sprite, self.frame, self.x, self.y, self.xscale, self.yscale,
                        self.angle, 0xffffff, self.alpha);
                g.fog(-1);
            }
        });
        b.bullets.add(w);
    }

    private static void slash(RkBullet w, RkBoard b) {
        float x2 = w.x + ldx(900f, w.angle);
        float y2 = w.y + ldy(900f, w.angle);
        // Invisible 900-unit hitbox along the blade, lasting 4 ticks.
        RkBullet hurt = new RkBullet(w.x, w.y).segment(x2, y2, 0.5f);
        hurt.damage = w.damage;
        hurt.grazePoints = 4f;
        hurt.lineStyle = 0;
        hurt.alpha = 0;
        hurt.life = 4;
        b.bullets.add(hurt);

        // The visible line covers only the part inside the board box, and is skipped if the
        // segment misses it.
        float[] c = clipToBox(w.x, w.y, x2, y2, b);
        if (c != null) {
            RkBullet m = new RkBullet(c[0], c[1]).segment(c[2], c[3], 0.5f);
            m.active = false;
            m.lineStyle = 0;
            m.additive = true;
            m.life = 4;
            b.marks.add(m);
        }
    }

    private static void afterimageGrow(RkBullet w, RkBoard b) {
        RkBullet m = new RkBullet(w.x, w.y).sprite(w.sprite);
        m.shape = RkBullet.Shape.NONE;
        m.active = false;
        m.angle = w.angle;
        m.color = w.color;
        m.tick((self, bd) -> {
            // Fades by 0.3 and grows by 0.2 per tick until alpha drops below zero.
            self.alpha -= 0.3f;
            self.xscale += 0.2f;
            self.yscale += 0.2f;
            if (self.alpha < 0) self.dead = true;
        });
        b.marks.add(m);
    }

    private static void trail(RkBullet w, RkBoard b) {
        // Alpha rises from 0.2 at the sword to about 0.69 at (c, d); each copy halves at age 2 and
        // is removed at age 3.
        for (int i = 0; i < 40; i++) {
            RkBullet m = new RkBullet(lerp(w.x, w.c, i / 40f), lerp(w.y, w.d, i / 40f))
                    .sprite(w.sprite);
            m.shape = RkBullet.Shape.NONE;
            m.active = false;
            m.angle = w.angle;
            m.color = w.color;
            m.alpha = 0.2f + i / 80f;
            m.tick((self, bd) -> {
                if (self.age == 2) self.alpha *= 0.5f;
                if (self.age >= 3) self.dead = true;
            });
            b.marks.add(m);
        }
    }

    /**
     * Liang–Barsky clipping against bx ± bhw, by ± bhh. Box x 0..100, segment x -50 to 150: t0 =
     * 0.25, t1 = 0.75, giving x 0 to 100.
     */
    private static float[] clipToBox(float x1, float y1, float x2, float y2, RkBoard b) {
        float dx = x2 - x1, dy = y2 - y1, t0 = 0f, t1 = 1f;
        float[] p = {-dx, dx, -dy, dy};
        float[] q = {x1 - (b.bx - b.bhw), (b.bx + b.bhw) - x1, y1 - (b.by - b.bhh), (b.by + b.bhh) - y1};
        for (int i = 0; i < 4; i++) {
            // Zero p means parallel to that edge; negative q then puts it wholly outside.
            if (p[i] == 0f) {
                if (q[i] < 0f) return null;
                continue;
            }
            float r = q[i] / p[i];
            // Negative p enters across the edge and raises t0; positive p leaves and lowers t1; t0
            // past t1 means nothing is inside.
            if (p[i] < 0f) t0 = Math.max(t0, r);
            else t1 = Math.min(t1, r);
            if (t0 > t1) return null;
        }
        return new float[]{x1 + dx * t0, y1 + dy * t0, x1 + dx * t1, y1 + dy * t1};
    }

    /** 白→红渐变：k=0 为白，k=1 为纯红。 */
    private static int mergeWhiteRed(float k) {
        k = clamp(k, 0f, 1f);
        // Green and blue fall together: k = 0.5 gives 128 each, 0xff8080.
        int gb = Math.round(255f * (1f - k));
        return 0xff0000 | (gb << 8) | gb;
    }

    private static float ldx(float len, float dir) { return (float) (Math.cos(Math.toRadians(dir)) * len); }
    /**
     * y is negated, so ldy(120, 90) is -120.
     */
    private static float ldy(float len, float dir) { return (float) (-Math.sin(Math.toRadians(dir)) * len); }
    private static float lerp(float a, float b, float k) { return a + (b - a) * k; }
    private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
}
