/*
 * Moves a soul one step to dodge bullets: each call drifts a safety margin, refreshes a wander
 * target when needed, and then either repeats the previous direction or tries all 18 moves (9
 * directions, at normal and slow speed) on a copy of the soul. Each move is scored by bullet
 * danger over a short lookahead plus distance from the wander target, and the cheapest one is
 * applied. The soul's previous position is saved before it moves. Skill lengthens the lookahead,
 * widens the danger reach and makes repeated moves less likely.
 */
package com.alvevo.authcore.devspec.knight;

import net.minecraft.util.RandomSource;

/**
 * Bullet-dodging AI. Picks a wander point inside the board, scores every
 * candidate move (normal and slow, in all directions) by predicted bullet
 * danger plus drift from that point, and takes the cheapest one. Lower skill
 * shortens the lookahead, shrinks the danger reach and sometimes just repeats
 * the last move.
 */
public final class RkDodger {
    private RkDodger() {
    }

    /**
     * Per-soul state kept between calls; wx starts as NaN so the first call always picks a wander
     * point.
     */
    public static final class Mind {
        int lastDx, lastDy;
        int wanderLeft;
        float wx = Float.NaN, wy;
        float margin = 4f;
    }

    public static void move(RkBoard b, RkBoard.RkSoul s, float speed, float skill, Mind mind, RandomSource rnd) {
        // Frames of lookahead: skill 0 gives 2, skill 0.5 gives 5, skill 1 gives 8.
        final int ahead = 2 + Math.round(6f * skill);

        // Random walk of the margin by at most ±0.15 per call, nudged upward above skill 0.5 and
        // clamped to [2, 7].
        mind.margin = Math.max(2f, Math.min(7f, mind.margin + (rnd.nextFloat() - 0.5f) * 0.3f + (skill - 0.5f) * 0.05f));
        // Example: skill 0.5 with margin 4 gives reach 18 + 7 + 4 = 29.
        final float reach = 18f + 14f * skill + mind.margin;

        if (Float.isNaN(mind.wx) || --mind.wanderLeft <= 0) {
            mind.wx = b.bx + (rnd.nextFloat() * 2f - 1f) * Math.max(0f, b.bhw - 16f);
            mind.wy = b.by + (rnd.nextFloat() * 2f - 1f) * Math.max(0f, b.bhh - 16f);
            // The target is held for 20 to 60 calls.
            mind.wanderLeft = 20 + rnd.nextInt(41);
        }

        s.px = s.x;
        s.py = s.y;

        // Skill 0 repeats the last move 30% of the time and skill 1 never does; the repeat is
        // always at normal speed and leaves lastDx/lastDy as they were.
        if (rnd.nextFloat() < (1f - skill) * 0.3f) {
            b.move(s, mind.lastDx, mind.lastDy, false, speed);
            return;
        }

        float bestX = s.x, bestY = s.y, best = Float.MAX_VALUE;
        int bdx = 0, bdy = 0;
        for (int slow = 0; slow < 2; slow++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    RkBoard.RkSoul t = new RkBoard.RkSoul(s.x, s.y);
                    b.move(t, dx, dy, slow == 1, speed);
                    float danger = 0f;
                    for (RkBullet bl : b.bullets) {
                        if (!bl.active) continue;
                        for (int k = 0; k <= ahead; k++) {
                            float d = distanceAhead(bl, t.x, t.y, k);
                            // Closer bullets count quadratically more, and frame k is weighted by
                            // 1/(k+1), so near-term threats dominate.
                            if (d < reach) danger += (reach - d) * (reach - d) / (k + 1f);
                        }
                    }
                    // A weak pull toward the wander point keeps the soul from sitting still when
                    // no bullet is near.
                    danger += 0.004f * ((t.x - mind.wx) * (t.x - mind.wx) + (t.y - mind.wy) * (t.y - mind.wy));
                    // Strict comparison keeps the first candidate on ties.
                    if (danger < best) {
                        best = danger;
                        bestX = t.x;
                        bestY = t.y;
                        bdx = dx;
                        bdy = dy;
                    }
                }
            }
        }
        mind.lastDx = bdx;
        mind.lastDy = bdy;
        s.x = bestX;
        s.y = bestY;
    }

    /**
     * Shifts the query point back by k steps of the bullet's current velocity, so a distance that
     * depends only on relative position is measured to where the bullet will be after k steps.
     */
    private static float distanceAhead(RkBullet b, float x, float y, int k) {
        float ox = b.vx * k;
        float oy = b.vy * k;
        return b.distance(x - ox, y - oy);
    }
}
