/*
 * Runs a timed attack in which slashes sweep across a square box around a fixed anchor, and each
 * strike splits the field into two halves that part and close again. tick drives everything.
 * controller counts the turn down and spawns Slash objects on a timer. Each Slash telegraphs,
 * cuts, and then retimes the single shared Splitter. The Splitter opens the gap, launches teeth
 * bullets, carries souls apart, closes again, and resizes the board's box each step. draw renders
 * the background either whole or as two clipped, offset halves driven by the Splitter's distance,
 * and all positions are offsets from the anchor recorded in setup.
 */
package com.alvevo.authcore.devspec.knight.attack;

import com.alvevo.authcore.devspec.knight.RkAttack;
import com.alvevo.authcore.devspec.knight.RkBoard;
import com.alvevo.authcore.devspec.knight.RkBullet;
import com.alvevo.authcore.devspec.knight.RkGfx;

import java.util.ArrayList;
import java.util.List;

/** Rapid slashes across the box. Each cut splits the field into two halves that part and close
 *  again, releasing a row of teeth while open. */
public final class Flurry extends RkAttack {

    // Box half-extent.
    private static final float HALF = 75;

    /**
     * Compared against 0 to 3 only: 0 fixes the cut orientation, 0 to 2 set the spawn spacing, 2
     * starts the splitter tighter, and 3 enables diagonal cuts and tighter splitter floors.
     */
    private final int difficulty;
    /**
     * Captured in setup; cleanup and the closed-box branch of endStep put the board back to this
     * point.
     */
    private float xs, ys;                       // stage anchor

    // turn clock / spawn rate
    private int localTurn = 330, ctimer = 200, spawnSpeed = 40;
    /**
     * slashCount parity mirrors alternate slashes; forceOneside is drawn on the first tick and
     * fixes the orientation on difficulty 0.
     */
    private int slashCount, forceOneside;
    /**
     * diagonal is the pending flag for the next slash on difficulty 3; ended stops both tick and
     * draw; idle marks the final stretch where the knight stops animating.
     */
    private boolean diagonal, ended, idle;

    // knight sprite frame (alternates 1<->4 between slashes)
    private int knIndex = 1, knAnim = 5;

    // child systems
    private final List<Slash> slashes = new ArrayList<>();
    /**
     * Holds every tooth until its dead flag is set, across all openings; open deactivates the
     * whole list before spawning a new set.
     */
    private final List<RkBullet> teeth = new ArrayList<>();
    /**
     * Null until the first cut creates it, then reused for the rest of the attack; draw, tick and
     * controller all check for null.
     */
    private Splitter split;

    public Flurry(int difficulty) {
        this.difficulty = difficulty;
    }

    /**
     * The box starts hidden (boxShown 0); endStep shows it again whenever no gap is open, and
     * cleanup shows it at the end.
     */
    @Override public void setup(RkBoard b) {
        // box: a HALF-sized square around the stage anchor, knight in attack pose
        xs = b.bx; ys = b.by;
        b.bhh = HALF; b.bhw = HALF; b.bangle = 0;
        b.knightSprite = "spr_roaringknight_attack_ol";
        b.knightFrame = knIndex; b.knightAlpha = 1; b.boxShown = 0;
    }

    /**
     * The split view is used only when the Splitter's distance rounds to a non-zero value, so a
     * gap under half a pixel is drawn unsplit.
     */
    @Override public void draw(RkBoard b, RkGfx g) {
        if (ended) return;
        int tint = 0xC000;
        if (split != null && Math.round(split.distance) != 0) {
            // split: draw the background as two clipped halves pushed apart along the cut.
            Splitter sp = split;
            // Direction of the cut line: the splitter's small random tilt, turned 90 degrees for
            // vertical cuts and a further 45 for diagonals.
            float ang = sp.angle + (sp.vertical ? 90 : 0);
            float splid, dd;
            if (sp.diagonal) {
                // A diagonal gap spreads the distance equally over both axes, e.g. distance 70
                // moves each half about 49.5 on x and on y.
                float l = (float) Math.sqrt(0.5) * sp.distance;
                splid = l; dd = l; ang += 45;
            } else {
                // Straight cuts push the halves along a single axis: x for a vertical cut, y for a
                // horizontal one, by the rounded distance.
                float r2 = (float) Math.rint(sp.distance);
                splid = sp.vertical ? r2 : 0;
                dd = sp.vertical ? 0 : r2;
            }
            // dx,dy is a unit vector along the cut; ly negates the sine, so angles run
            // counter-clockwise on a y-down screen.
            float dx = lx(1, ang), dy = ly(1, ang);
            // rx,ry is the push axis for straight cuts; the sign of its cross product with the cut
            // direction picks which clipped side receives the positive offset.
            float rx = sp.vertical ? 1 : 0, ry = sp.vertical ? 0 : 1;
            float sideR = Math.signum(dx * ry - dy * rx);      // half to the right of the gap axis
            // For diagonal cuts made by vertical slashes, the y offsets swap sign, so the halves
            // move along the other diagonal.
            boolean flipA = sp.diagonal && sp.vertical;
            // Each half and axis gets its own jitter key (1 to 4), so the two halves shake
            // independently by up to one pixel per frame.
            int f = t;
            half(g, clip(sp.xo, sp.yo, dx, dy, -sideR), -splid + jit(f, 1), (flipA ? dd : -dd) + jit(f, 2), tint);
            half(g, clip(sp.xo, sp.yo, dx, dy, sideR), splid + jit(f, 3), (flipA ? -dd : dd) + jit(f, 4), tint);
            return;
        }
        // unsplit: both background frames over the whole stage.
        g.sprite("spr_battlebg_0", 1, xs, ys, 2, 2, 0, tint, 1);
        g.sprite("spr_battlebg_0", 0, xs, ys, 2, 2, 0, tint, 1);
    }

    // Deterministic per-frame jitter in {-1, 0, 1}.
    private static float jit(int f, int k) {
        // Worked value: f=1, k=1 gives 7919+104729=112648, which is 1 mod 3, so the result is 0;
        // floorMod keeps the remainder in 0..2 even for negative sums.
        return Math.floorMod(f * 7919 + k * 104729, 3) - 1;
    }

    // Draw one half-field: the background square shifted by ox,oy and clipped to the given
    // polygon (fanned into triangles), frames 1 then 0.
    private void half(RkGfx g, List<float[]> poly, float ox, float oy, int tint) {
        // Fewer than three points enclose no area, so a clip that removes the whole square draws
        // nothing.
        if (poly.size() < 3) return;
        // Top-left of the shifted square; passed with scale 2 as the texture origin so every
        // triangle samples the background from the shifted position.
        float sx = xs - HALF + ox, sy = ys - HALF + oy;
        // Frame 1 is drawn before frame 0, the same layering as the unsplit view.
        for (int fr = 1; fr >= 0; fr--) {
            float[] a = poly.get(0);
            // Fans from vertex 0: n points give n-2 triangles, which cover the polygon exactly
            // because clipping a square by a half-plane leaves it convex.
            for (int i = 1; i + 1 < poly.size(); i++) {
                float[] p = poly.get(i), q = poly.get(i + 1);
                g.spriteTri("spr_battlebg_0", fr, sx, sy, 2,
                        xs + a[0] + ox, ys + a[1] + oy, xs + p[0] + ox, ys + p[1] + oy,
                        xs + q[0] + ox, ys + q[1] + oy, tint, 1);
            }
        }
    }

    /**
     * controller runs first, so a slash spawned this tick also steps this tick. Slashes step
     * before the splitter, so a cut's retiming is seen by split.step in the same tick.
     */
    @Override protected void tick(RkBoard b, int t) {
        if (ended) return;
        // Fixes the order of first-tick random draws: this one, then controller's difficulty-1
        // draw, then its unconditional draw, then the first slash's draws.
        if (t == 0) forceOneside = b.irand(2);
        controller(b, t);
        // Runs exactly once, on the tick ended becomes true, because every later tick returns at
        // the top.
        if (ended) { cleanup(b); return; }
        for (Slash s : new ArrayList<>(slashes)) s.step(b);
        slashes.removeIf(s -> s.gone);
        if (split != null) split.step(b);
        // Only dead teeth are dropped; live ones stay listed so the next open can deactivate them.
        teeth.removeIf(x -> x.dead);
        // advance the knight's attack pose after each swing.
        if (!idle) {
            // After a cut sets knAnim to 0, it counts up to 4 over four ticks, then the frame
            // steps once (1 to 2 or 4 to 5); other frames never advance, so the pose holds. knAnim
            // starts at 5, so the first tick moves frame 1 to 2.
            if (knAnim < 4) {
                knAnim++;
            } else if (knIndex == 1 || knIndex == 4) {
                knIndex++;
            }
            b.knightFrame = knIndex;
        }
    }

    private void controller(RkBoard b, int t) {
        // Falls by one each tick from 330 and gains 5 for each soul strike, so strikes lengthen
        // the attack.
        localTurn--;
        if (t == 0) {                              // first controller call — setup spawn_speed per difficulty.
            // Difficulty 3 keeps the default of 40; the difficulty-1 irand(3) result is discarded.
            if (difficulty == 0) spawnSpeed = 50;
            else if (difficulty == 1) { spawnSpeed = 46; b.irand(3); }
            else if (difficulty == 2) spawnSpeed = 31;
            b.irand(2);                            // consumes a random draw
        }
        // In the last 30 turns no slashes spawn. At 10 the knight switches to idle. Below 0, the
        // attack ends only once no split is open, so it can run past zero.
        if (localTurn <= 30) {
            if (localTurn <= 10 && !idle) {
                idle = true;
                b.knightSprite = "spr_roaringknight_idle"; b.knightFrame = 0;
            }
            if (localTurn < 0 && (split == null || !split.split)) ended = true;
            return;
        }
        // ctimer starts at 200, so the first tick already exceeds any spawnSpeed and spawns at
        // once. A strike subtracts 5 and a diagonal sets ctimer to -4; both postpone the next
        // spawn.
        ctimer++;
        if (ctimer >= spawnSpeed) {
            ctimer = 0;
            // On difficulty 0 this draw is still consumed, even though forceOneside replaces its
            // result.
            boolean vertical = b.irand(2) == 1;
            if (difficulty == 0) vertical = (forceOneside == 1);
            // flip of -1 or +1 sets which way the telegraph swings into place.
            Slash s = new Slash(b.irand(2) == 0 ? -1 : 1);
            s.vertical = vertical;
            // The slash takes the flag left by the previous spawn. A diagonal slash clears it and
            // delays the next spawn by 4 extra ticks, so it is always followed by a straight one.
            // A straight slash makes the next one diagonal on a coin flip. The first slash is
            // never diagonal.
            if (difficulty == 3) {
                s.diagonal = diagonal;
                if (diagonal) { ctimer = -4; diagonal = false; }
                else diagonal = (b.irand(2) == 1);
            }
            slashCount++;
            // Shrinks by 3 per slash down to 40, only while above 40: difficulty 0 goes 50, 47,
            // 44, 41, 40; difficulty 1 goes 46, 43, 40; difficulty 2 stays at 31.
            if (difficulty <= 2 && spawnSpeed > 40) spawnSpeed = Math.max(40, spawnSpeed - 3);
            slashes.add(s);
        }
    }

    /**
     * Restores the box and knight and kills pending telegraphs and both flame markers; teeth and
     * hitboxes are not touched here.
     */
    private void cleanup(RkBoard b) {
        b.bx = xs; b.by = ys; b.bhh = HALF; b.bhw = HALF; b.boxShown = 1;
        b.knightSprite = "spr_roaringknight_idle"; b.knightFrame = 0; b.knightAlpha = 1;
        for (Slash s : slashes) if (s.tele != null) s.tele.dead = true;
        if (split != null) { split.marker0.dead = true; split.marker1.dead = true; }
    }

    @Override public boolean done(RkBoard b) { return ended; }
    /**
     * done() can report later than this count, since strikes add turns and ending waits for any
     * open split to close.
     */
    @Override public int length() { return 331; }
    @Override public float invSeconds() { return 0.4f; }

    /** One slash: telegraph, then a thin damaging hitbox. Every cut (re)starts the Splitter. */
    private final class Slash {
        // flip  −1 or +1
        final float flip;

        /**
         * init guards the one-time setup in step; slash is set by the cut; playerstrike is true
         * while a struck soul is held; gone tells tick to drop the slash.
         */
        boolean vertical, diagonal, init, slash, playerstrike, gone;
        int timer;
        // hurt_delay default 15; if a soul was struck, it becomes the splitter's splitWait.
        int hurtDelay = 15;
        /**
         * angleOffset is the random tilt; xo,yo offset the cut centre from the anchor; memX,memY
         * hold the held soul's last position.
         */
        float angleOffset, xo, yo, imageAngle, memX, memY;
        RkBullet tele, hurt;
        RkBoard.RkSoul struck;

        Slash(float flip) {
            this.flip = flip;
        }

        /**
         * The hit test runs before the timer-30 cut and the timer-34 removal within one step, so
         * the hitbox can strike on timers 31 through 34.
         */
        void step(RkBoard b) {
            // while a soul is struck the slash holds it, allowing at most one pixel of drift per tick.
            if (playerstrike && struck != null) {
                // Example: a soul pushed from memX 100 to 105 ends the tick at 101.
                if (struck.x != memX) struck.x = memX + Math.signum(struck.x - memX);
                if (struck.y != memY) struck.y = memY + Math.signum(struck.y - memY);
                memX = struck.x; memY = struck.y;
            }
            
            timer++;
            if (!init) {
                init = true;
                angleOffset = rr(b, -12, 12);
                // The first step runs in the tick the slash spawned, so slashCount already
                // includes this slash; odd counts get the negative angles.
                boolean odd = (slashCount % 2 == 1);
                // Diagonal slashes replace the spawned orientation with the parity. Horizontal
                // slashes keep imageAngle 0 and offset only in y.
                if (diagonal) {
                    imageAngle = odd ? -45 : 45;
                    vertical = odd;
                    xo = rr(b, -2, 2) * 2; yo = rr(b, -2, 2) * 2;
                } else if (vertical) {
                    imageAngle = odd ? -90 : 90;
                    xo = rr(b, -8, 8) * 2;
                } else {
                    yo = rr(b, -8, 8) * 2;
                }
                // telegraph line
                tele = new RkBullet(xs, ys);
                tele.shape = RkBullet.Shape.SEGMENT;
                tele.lineStyle = 1;
                tele.active = false;
                tele.color = 0x800000;
                b.marks.add(tele);
            }
            // ── telegraph: a long thin bar swinging into place over 30 ticks ──
            if (!slash && timer < 30) {
                // Example at timer 15: ease = 1-(0.5)^3 = 0.875, giving a swing of -1.875*flip
                // degrees, a half-length of 787.5 and r = 2.5.
                float ease = easeOut(clamp01(timer / 30f), 3);
                float ang = (ease * 15 - 15) * flip + imageAngle + angleOffset;
                float half = (ease * 180 * 10) / 2;
                float cx = xs + xo, cy = ys + yo;
                tele.x = cx - lx(half, ang); tele.y = cy - ly(half, ang);
                tele.x2 = cx + lx(half, ang); tele.y2 = cy + ly(half, ang);
                // r thins from 20 at the first tick toward 0 as ease approaches 1.
                tele.r = (4 - 4 * ease) * 10 / 2;
            }
            
            // ── player hit: soul touches the live hitbox (timer > 30) ──
            if (slash && hurt != null && hurt.active && timer > 30) {
                for (RkBoard.RkSoul s : b.souls) {
                    if (s.alive && hurt.distance(s.x, s.y) < RkBoard.SOUL_R) {
                        // On a strike: the splitter's opening waits 5 more ticks, the next spawn
                        // and the turn end both move back 5, and the hold lasts until timer
                        // 35+splitWait. split is non-null here because the timer-30 cut created
                        // it.
                        playerstrike = true;
                        hurt.active = false;
                        struck = s;
                        slice(b);
                        memX = s.x; memY = s.y;
                        split.splitDelay = 5;
                        ctimer -= 5;
                        localTurn += 5;
                        hurtDelay = split.splitWait;
                        // Only the first soul within reach is struck.
                        break;
                    }
                }
            }
            // ── the strike: promote telegraph → live hitbox at timer 30 ──
            if (timer == 30) {
                cut(b);
            }
            if (timer == 34) {
                if (hurt != null) { hurt.active = false; hurt.dead = true; }
                if (!playerstrike) gone = true; // a slash that struck a soul stays until its hold ends
            }
            // Example: with splitWait 5, a struck slash releases the soul and is removed at timer
            // 40.
            if (playerstrike && timer == 35 + hurtDelay) { playerstrike = false; gone = true; }
        }

        // the horizontal/vertical slice sprite across the struck soul, fading out.
        private void slice(RkBoard b) {
            // Frame 1 of the slice sprite for vertical cuts, frame 0 otherwise.
            int cuty = vertical ? 1 : 0;
            RkBullet m = new RkBullet(0, 0);
            m.shape = RkBullet.Shape.NONE; m.active = false;
            // The marker removes itself once the slash lets go of the soul or is gone.
            m.tick((self, bd) -> { if (!playerstrike || gone) self.dead = true; });
            m.draw((self, bd, g) -> {
                if (struck == null) return;
                // Fully opaque up to slash timer 45, then linear down to 0 at 55.
                float fade = clamp01(1 - (timer - 45) / 10f);
                float jx = jit(timer, 5), jy = jit(timer, 6);
                g.sprite("spr_rk_slash_heartslice", cuty, struck.x - 10 + jx, struck.y - 10 + jy,
                        1, 1, 0, 0xFFFFFF, fade);
            });
            b.marks.add(m);
        }

        /**
         * The hitbox spans from 123 behind to 116 ahead of the cut centre along the final angle,
         * without the telegraph's swing.
         */
        private void cut(RkBoard b) {
            slash = true;
            tele.dead = true;
            float ang = imageAngle + angleOffset;
            float cx = xs + xo, cy = ys + yo;
            hurt = new RkBullet(cx + lx(-123, ang), cy + ly(-123, ang))
                    .segment(cx + lx(116, ang), cy + ly(116, ang), 3);
            // The hitbox itself is invisible (alpha 0); the quickslash sprite and effect provide
            // the visuals.
            hurt.lineStyle = 0; hurt.alpha = 0;
            hurt.damage = -0.66f; hurt.grazePoints = 10;
            b.bullets.add(hurt);
            // and the big quickslash fx centered at (x,y), pinned for 4 frames.
            RkBullet look = new RkBullet(cx, cy).sprite("spr_rk_quickslash");
            look.shape = RkBullet.Shape.NONE; look.active = false;
            // A yscale of -2 mirrors the quickslash sprite only for imageAngle 90.
            look.angle = ang; look.yscale = imageAngle == 90 ? -2 : 2;
            look.frameSpeed = 1; look.life = 4;
            b.marks.add(look);
            if (split == null) split = new Splitter(b);
            // Geometry is copied from each new cut. distance is not reset, so an open gap keeps
            // its width while waiting, then restarts from 0 when open runs.
            split.xo = xo; split.yo = yo;
            split.angle = angleOffset; split.vertical = vertical; split.diagonal = diagonal;
            split.con = 1; split.timer = 0; // restart the splitter on every strike.
            
            effect(b, xo, yo, angleOffset, vertical, diagonal);
            // knight pose swaps on every slash.
            knIndex = knIndex >= 4 ? 1 : 4;
            knAnim = 0;
            b.sound("wideslash_low");
        }
    }

    /** Opens the gap, spawns the teeth, holds, closes. One instance per attack: the first slash
     *  creates it, later slashes only retime it. */
    private final class Splitter {

        // flame markers at both edges of the gap
        final RkBullet marker0, marker1;
        /**
         * con is the state: 0 idle, 1 waiting splitWait+splitDelay ticks, 2 opening, 3 closing, 4
         * snapping shut. splitHold is the opening plus closing span.
         */
        int con, timer, splitWait = 5, splitHold = 30, splitDelay;
        /**
         * distance is the gap width, from 0 to maxDistance; oldDistance holds the previous tick's
         * value for per-tick deltas.
         */
        float distance, oldDistance, angle, xo, yo;
        final float maxDistance = 70;
        /**
         * split stays true from opening until snapped shut, and controller will not end the attack
         * meanwhile.
         */
        boolean vertical, diagonal, split, init;
        /**
         * hx and hy hold each soul's side (+1 or -1), chosen at open and indexed like b.souls.
         */
        final int[] hx, hy;
        final List<RkBullet> child = new ArrayList<>();

        /**
         * Sized to the souls present when the first cut happens.
         */
        Splitter(RkBoard b) {
            hx = new int[b.souls.length];
            hy = new int[b.souls.length];
            // These start positions are overwritten by markers() on every step.
            marker0 = flame(b, xs + 2, ys - 1, 180);
            marker1 = flame(b, xs, ys + 2, 0);
        }

        private RkBullet flame(RkBoard b, float x, float y, float ang) {
            RkBullet m = new RkBullet(x, y).sprite("spr_rk_split_flame_big");
            m.shape = RkBullet.Shape.NONE; m.active = false;
            m.yscale = 2; m.xscale = 2; m.frameSpeed = 0.5f;
            m.angle = ang; m.color = 0x808080;
            b.marks.add(m);
            return m;
        }

        // Advances the split state machine each tick.
        void step(RkBoard b) {
            if (!init) {                                   // difficulty tuning on the first step.
                // Difficulty 2 starts at 4 and 26; every other difficulty starts at 5 and 30.
                if (difficulty == 2) { splitWait = 4; splitHold = 26; }
                init = true;
            }
            timer++;
            oldDistance = distance;
            
            // open sets con 2 and timer 0, so the opening block below runs in the same tick with
            // distance 0.
            if (con == 1 && timer >= splitWait + splitDelay) open(b);
            // Diagonal splits get 2 extra ticks, but the easing still divides by splitHold/2.
            float hold = diagonal ? (splitHold + 2) : splitHold;
            // opening: ease the halves apart and carry the souls with them.
            if (con == 2) {
                split = true;
                // Seven ticks into the opening, this set of teeth becomes active and grazeable
                // again.
                if (timer == 7) for (RkBullet c : child) if (!c.dead) { c.active = true; c.grazed = false; }
                // Example with splitHold 30: timer 5 gives 1-(2/3)^3 = 19/27 of 70, about 49.3;
                // timer 15 reaches 70, and timer 16 switches to closing.
                if (timer <= hold / 2f) {
                    distance = easeOut(timer / (splitHold / 2f), 3) * maxDistance;
                    // Souls move by this tick's change in width: 1.25 times it on the push axis
                    // for straight cuts, and the full change on both axes for diagonals.
                    float dd = distance - oldDistance;
                    for (int i = 0; i < b.souls.length; i++) {
                        RkBoard.RkSoul s = b.souls[i];
                        if (diagonal) {
                            s.x += dd * hx[i]; s.y += dd * hy[i];
                        } else if (vertical) {
                            s.x += dd * hx[i] * 1.25f;
                        } else {
                            s.y += dd * hy[i] * 1.25f;
                        }
                    }
                } else { timer = 0; con = 3; }
            }
            
            if (con == 3) {                                // closing: ease back in.
                // Cubic ease-in: halfway (timer 7.5 of 15) the width is 70-70*0.125 = 61.25,
                // closing slowly and then fast.
                distance = maxDistance - easeIn(clamp01(timer / (splitHold / 2f)), 3) * maxDistance;
                if (timer >= hold / 2f) { timer = 0; con = 4; }
            }
            
            if (con == 4) {                                // snap shut, then done.
                // Moves by at most 12 per tick. After a closing pass the clamp leaves distance at
                // exactly 0, so this finishes in the same tick.
                distance = moveTowards(distance, 0, 12);
                if (distance == 0) {
                    con = 0; split = false;
                    // each close tightens the timing down to its floor.
                    if (difficulty == 3) {
                        // Difficulty 3 reaches its floor of 3 and 26 after two closes; on other
                        // difficulties values at or below 5 and 30 never change.
                        if (splitWait > 3) splitWait--;
                        if (splitHold > 26) splitHold -= 2;
                    } else {
                        if (splitWait > 5) splitWait--;
                        if (splitHold > 30) splitHold -= 2;
                    }
                    b.sound("locker");
                }
            }
            
            markers();
            endStep(b);
        }

        // Open the gap: pick each soul's side and spawn the teeth.
        private void open(RkBoard b) {
            // Earlier teeth are deactivated, and child restarts empty for this opening.
            for (RkBullet tb : teeth) tb.active = false;
            child.clear();
            b.sound("knight_boxbreak", 1.1f);
            timer = 0; con = 2;
            float ox = xs + xo, oy = ys + yo;
            for (int i = 0; i < b.souls.length; i++) {
                RkBoard.RkSoul s = b.souls[i];
                if (diagonal) {
                    // a is perpendicular to the diagonal cut, so a soul within 90 degrees of it
                    // lies on that side of the cut.
                    float heartDir = pointDir(ox, oy, s.x, s.y);
                    float a = angle + (vertical ? 45 : -45);
                    if (Math.abs(angleDiff(a, heartDir)) < 90) {
                        hx[i] = 1; hy[i] = vertical ? -1 : 1;
                    } else {
                        hx[i] = -1; hy[i] = vertical ? 1 : -1;
                    }
                } else {
                    // A soul exactly on the centre counts as +1; both signs are stored, but
                    // straight cuts use only the one for their push axis.
                    hx[i] = s.x < ox ? -1 : 1;
                    hy[i] = s.y < oy ? -1 : 1;
                }
            }
            // a delayed split plays an extra half-volume shot.
            if (splitDelay > 0) b.sound("chargeshot_fire", 0.5f);
            b.sound("chargeshot_fire");
            splitDelay = 0;

            // teeth layout
            int count = 13, total = 14;
            float range = 2 * 72;
            boolean flip = b.irand(2) == 0;
            float trueAngle = vertical ? angle + 90 : angle;
            float xr = lx(range, trueAngle), yr = ly(range, trueAngle);
            // total/2-1 gives 6 steps across each row.
            float xsh = xr / (total / 2 - 1), ysh = yr / (total / 2 - 1);
            float sx = xs - xr / 2, sy = ys - yr / 2;
            int weight = 0;
            float dir = 0;
            for (int i = 0; i < count; i++) {
                // Diagonal cuts skip the rows: all 13 teeth start at the anchor and fan out, each
                // 360/13 (about 27.7) degrees further round.
                if (!diagonal && i == total / 2) {          // second row, offset by half a step.
                    sx = xs - xr / 2 + xsh / 2;
                    sy = ys - yr / 2 + ysh / 2;
                    weight = 0;
                    flip = !flip;
                }
                if (weight == 0) {
                    // The sign picks the speed (negative is fast), and the magnitude is how many
                    // teeth in a row share it.
                    weight = (new int[]{-2, -1, 1, 2})[b.irand(4)];
                }
                boolean fast = weight < 0;
                RkBullet tb = new RkBullet(diagonal ? xs : sx, diagonal ? ys : sy)
                        .sprite("spr_roaringknight_tooth");
                tb.draw((self, bd, g) -> g.sprite(self.sprite, self.frame, self.x, self.y,
                        self.xscale + jit(self.age, 7) * 0.1f, self.yscale + jit(self.age, 8) * 0.1f,
                        self.angle, self.color, self.alpha));
                // Fast teeth have base speed 4 and slow ones 2, each shifted by a small rr offset.
                tb.friction = fast ? -0.2f : -0.05f;
                tb.c = (fast ? 4 : 2) + rr(b, -0.2f, 0.2f);
                if (diagonal) {
                    dir += 360f / count;
                } else if (vertical) {
                    dir = flip ? 180 : 0;
                } else {
                    dir = flip ? 90 : -90;
                }
                tb.d = dir;
                tb.angle = dir; tb.box(6.5f, 3);
                tb.active = false;
                // Spawned inactive and pre-grazed with no graze points; tooth and the timer-7
                // activation change these.
                tb.grazed = true; tb.grazePoints = 0; tb.damage = 206;
                // tooth is static, so each tooth's progress lives in its own bullet fields (timer,
                // b, c, d).
                tb.tick(Flurry::tooth);
                b.bullets.add(tb);
                teeth.add(tb); child.add(tb);
                // After a run ends the sign flips with a new length of 1 or 2; otherwise magnitude
                // 2 drops to 1. Example: -2 gives fast, fast, then 1 or 2 slow teeth.
                if (Math.abs(weight) == 1) {
                    weight = (b.irand(2) == 0 ? 1 : 2) * (int) Math.signum(-weight);
                } else {
                    weight = (int) moveTowards(weight, 0, 1);
                }
                sx += xsh; sy += ysh;
            }
        }

        // Place the flame markers at both edges of the gap.
        private void markers() {
            // Each marker sits the rounded width out from the cut centre on its side; diagonal
            // splits spread that width over both axes.
            float d = (float) Math.rint(distance);
            if (diagonal) {
                marker0.angle = vertical ? -45 : 225;
                marker1.angle = vertical ? 135 : 45;
                float q = (float) Math.sqrt(0.5) * d;
                marker0.x = xs - q - 1 + xo; marker1.x = xs + q + 3 + xo;
                marker0.y = ys - q - 1 + yo; marker1.y = ys + q + 3 + yo;
            } else if (vertical) {
                marker0.angle = -90; marker1.angle = 90;
                marker0.x = xs - d - 1 + xo; marker1.x = xs + d + 3 + xo;
                marker0.y = ys - 1 + yo; marker1.y = ys + 3 + yo;
            } else {
                marker0.angle = 180; marker1.angle = 0;
                marker0.y = ys - d - 1 + yo; marker1.y = ys + d + 3 + yo;
                marker0.x = xs - 1 + xo; marker1.x = xs + 3 + xo;
            }
        }

        // Resize the box to the gap and keep the souls inside it.
        private void endStep(RkBoard b) {
            // d is forced to 0 when idle, so the box returns to full size as soon as the split has
            // closed.
            int d = (con == 0) ? 0 : (int) Math.rint(distance);
            float sw = vertical ? d : 0;
            float sh = vertical ? 0 : d;
            if (diagonal) sw = sh = (float) Math.sqrt(0.5) * d;
            b.boxShown = (distance > 0) ? 0 : 1;
            if (d == 0) {
                b.bx = xs; b.by = ys; b.bhh = HALF; b.bhw = HALF;
            } else {
                // Example for a vertical cut with d=70: bhw = 75-6+70 = 139 and bhh = 69.
                b.bx = xs + 1; b.by = ys + 1;
                b.bhw = HALF - 6 + sw; b.bhh = HALF - 6 + sh;
            }
            // diagonal: turn the clamp's push into movement along the gap
            float dc = (float) Math.sqrt(0.5) * (d - (float) Math.rint(oldDistance));
            for (RkBoard.RkSoul s : b.souls) {
                float x0 = s.x, y0 = s.y;
                // Example for a diagonal cut with dc=-3 where clamp pushes x by -5: the push is
                // limited to -3 and applied to y as -3, or +3 for vertical cuts.
                if (d != 0) b.clamp(s);
                if (diagonal && dc != 0) {
                    float cx = Math.max(-Math.abs(dc), Math.min(Math.abs(dc), s.x - x0));
                    float cy = Math.max(-Math.abs(dc), Math.min(Math.abs(dc), s.y - y0));
                    if (cx != 0) s.y += vertical ? -cx : cx;
                    if (cy != 0) s.x += vertical ? -cy : cy;
                }
                // Soul positions are rounded to whole pixels every step.
                s.x = (float) Math.rint(s.x);
                s.y = (float) Math.rint(s.y);
            }
        }
    }

    // Tooth bullet: accelerates over five ticks, then grows into its second frame.
    private static void tooth(RkBullet s, RkBoard bd) {
        // Reset to 3 on every tick, overriding the 0 set at spawn.
        s.grazePoints = 3;
        // Speed ramps linearly from c/5 up to c at the fifth tick and is not set here afterwards.
        if (s.timer < 5) {
            s.timer++;
            if (!s.active) { s.active = true; }
            s.speed(s.c * s.timer / 5f, s.d);
        }
        
        // Shows frame 0 until b*b reaches 0.5, then frame 1; b keeps growing by 0.1 per tick until
        // it is at least 1.
        s.frame = Math.min(1, (float) Math.floor(s.b * s.b * 2));
        if (s.b < 1) s.b += 0.1f;
    }

    // ── slash effect: afterimages of the two background halves plus a white flash along the cut ──
    private void effect(RkBoard b, float xo, float yo, float angle, boolean vertical, boolean diagonal) {
        // Lives 10 ticks; fade runs from 1 at age 0 down to 0.1 at age 9.
        RkBullet m = new RkBullet(xs, ys);
        m.shape = RkBullet.Shape.NONE; m.active = false; m.life = 10;
        // ymul = -sin(angle+90), which equals -cos(angle), so the tilt only scales the push by the
        // offset's cosine.
        float xmul = lx(1, angle), ymul = ly(1, angle + 90);
        m.draw((self, bd, g) -> {
            int timer = self.age;
            float fade = (10 - timer) / 10f;
            float ht = (vertical ? 0 : timer) * xmul;
            float vt = (vertical ? timer : 0) * ymul;
            float w = HALF, h = HALF, left = 0, top = 0;
            // Vertical cuts split the source square into left and right halves, horizontal cuts
            // into top and bottom.
            if (vertical) { left = HALF / 2; w = HALF / 2; } else { top = HALF / 2; h = HALF / 2; }
            float x0 = self.x - HALF, y0 = self.y - HALF;
            // Three copies per half at k = 8, 6, 4, drawn farthest first, each pushed age*k along
            // the push axis.
            for (int k = 8; k >= 4; k -= 2) {
                g.part("spr_battlebg_0", 0, 0, 0, w, h,
                        x0 - ht * k, y0 - vt * k, 2, 2, 0xC000, clamp01(fade));
                g.part("spr_battlebg_0", 0, left, top, w, h,
                        x0 + left * 2 + ht * k, y0 + top * 2 + vt * k, 2, 2, 0xC000, clamp01(fade));
            }
            // white flash along the cut.
            float a = angle + (vertical ? 90 : 0) + (diagonal ? 45 : 0);
            g.sprite("spr_pxwhite10_center", 0, self.x + xo, self.y + yo, 50,
                    fade, a, 0xFFFFFF, 1);
            g.sprite("spr_pxwhite10_center", 0, self.x + xo, self.y + yo, 50,
                    fade * 1.4f, a, 0xFFFFFF, 0.5f);
        });
        b.marks.add(m);
    }

    // ── math helpers ──

    // Sutherland–Hodgman clip of the 150-square against a half-plane through
    // (ox,oy) with direction (dx,dy); k selects the side.
    private static List<float[]> clip(float ox, float oy, float dx, float dy, float k) {
        // Corners are relative to the anchor. Example for a horizontal line through 0,0 with k=1:
        // output (75,0), (75,75), (-75,75), (-75,0).
        float[][] sqr = {{-HALF, -HALF}, {HALF, -HALF}, {HALF, HALF}, {-HALF, HALF}};
        List<float[]> out = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            float[] p = sqr[i], q = sqr[(i + 1) % 4];
            // Signed side of p; k (+1 or -1) picks the kept side, and points exactly on the line
            // are kept by both sides.
            float sp = k * (dx * (p[1] - oy) - dy * (p[0] - ox));
            float sq = k * (dx * (q[1] - oy) - dy * (q[0] - ox));
            if (sp >= 0) out.add(p);
            if ((sp >= 0) != (sq >= 0)) {
                // u is how far along the edge the line crosses; sp and sq differ in sign here, so
                // sp-sq is never zero.
                float u = sp / (sp - sq);
                out.add(new float[]{p[0] + (q[0] - p[0]) * u, p[1] + (q[1] - p[1]) * u});
            }
        }
        return out;
    }

    // lx/ly are cos/-sin of degrees.
    private static float rr(RkBoard b, float lo, float hi) {
        // lo plus a board random draw scaled to the span hi-lo.
        return lo + b.rand(hi - lo);
    }

    private static float lx(float len, float deg) {
        return (float) (Math.cos(Math.toRadians(deg)) * len);
    }

    private static float ly(float len, float deg) {
        return (float) (-Math.sin(Math.toRadians(deg)) * len);
    }

    private static float pointDir(float x1, float y1, float x2, float y2) {
        // y is negated so the result matches lx/ly: counter-clockwise degrees on a y-down screen.
        return (float) Math.toDegrees(Math.atan2(-(y2 - y1), x2 - x1));
    }

    private static float angleDiff(float a, float b) {
        // Result lies in -180..180. Example: a=10, b=350 gives -340, then 200, then 20.
        return ((a - b) % 360 + 540) % 360 - 180;
    }

    private static float clamp01(float v) {
        return Math.max(0, Math.min(1, v));
    }

    private static float easeOut(float t, int p) {
        // Example: easeOut(0.5, 3) = 1-0.125 = 0.875.
        return 1 - (float) Math.pow(1 - t, p);
    }

    private static float easeIn(float t, int p) {
        return (float) Math.pow(t, p);
    }

    private static float moveTowards(float v, float target, float amt) {
        // Never overshoots the target: moveTowards(5, 0, 12) returns 0.
        return (v < target) ? Math.min(target, v + amt) : Math.max(target, v - amt);
    }
}
