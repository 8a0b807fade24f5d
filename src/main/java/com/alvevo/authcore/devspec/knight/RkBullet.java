package com.alvevo.authcore.devspec.knight;

/**
 * One bullet: position, motion, collision shape and drawing. Attack-specific per-frame
 * logic is supplied via {@link #tick}, custom drawing via {@link #draw}.
 */
public class RkBullet {
    /**
     * NONE has distance Float.MAX_VALUE, so it never hits or grazes.
     */
    public enum Shape { CIRCLE, SEGMENT, BOX, NONE }

    // --- placement & motion (y-down) ---
    public float x, y;
    /**
     * step() moves both ends by the velocity, so a segment translates without turning.
     */
    public float x2, y2;            // SEGMENT: x2/y2 are the far point, r the half-width
    public float vx, vy;            // px/frame
    // Friction and gravity applied each step; directions are in degrees, y-up.
    public float friction, gravity, gravityDir = 90f;

    // --- collision half-extents ---
    public float r;                 // CIRCLE
    public float hw, hh;            // BOX
    public float angle;             // BOX rotation (deg)
    /**
     * Scale enlarges CIRCLE (by the larger factor) and BOX (by magnitude). SEGMENT ignores it.
     */
    public float xscale = 1f, yscale = 1f;
    public float alpha = 1f, spin;  // spin = degrees added to angle per frame
    public int color = 0xFFFFFF;    // tint; white = no tint

    // --- drawing: a sprite frame, or a flat-colour shape ---
    public String sprite;           // sprite name
    public float frame;             // sprite frame (fractional OK)
    public float frameSpeed;        // frames advanced per step
    public Shape shape = Shape.CIRCLE;
    public boolean additive;        // render additively

    // --- behaviour ---
    public boolean active = true;   // hurts the soul while touching
    public boolean dead;            // removed when true
    public boolean grazed;          // first graze already scored
    public boolean grazeOnly;       // scores graze, never hits
    public float grazePoints = 2f;
    /** Damage dealt on hit. */
    public float damage = 206f;
    public int age;                 // frames since spawn
    /**
     * Counts down in step(): life 1 dies on the first step, and 0 or negative never expires by
     * time.
     */
    public int life = -1;           // >0: expire after this many frames
    /** Outline style. */
    public int lineStyle;

    // Scratch slots the attacks keep per-bullet state in; afterimages use a as their fade per step.
    public float a, b, c, d;
    public int con;         // generic phase/state counter
    public int timer;       // generic countdown

    public Tick tick;       // optional per-frame behaviour

    @FunctionalInterface public interface Tick { void step(RkBullet self, RkBoard board); }

    /** Custom renderer; replaces the default draw when set. */
    @FunctionalInterface public interface Draw { void draw(RkBullet self, RkBoard board, RkGfx g); }
    public Draw draw;
    public RkBullet draw(Draw d) { draw = d; return this; }

    public RkBullet(float x, float y) { this.x = x; this.y = y; }

    public RkBullet sprite(String s) { this.sprite = s; return this; }
    public RkBullet circle(float radius) { this.shape = Shape.CIRCLE; this.r = radius; return this; }
    public RkBullet box(float hhalf, float vhalf) { this.shape = Shape.BOX; this.hw = hhalf; this.hh = vhalf; return this; }
    public RkBullet segment(float toX, float toY, float halfWidth) {
        this.shape = Shape.SEGMENT; this.x2 = toX; this.y2 = toY; this.r = halfWidth; return this;
    }
    /** Set speed/direction (degrees, y-up). */
    public RkBullet speed(float speed, float directionDeg) {
        double rad = Math.toRadians(directionDeg);
        this.vx = (float) (Math.cos(rad) * speed);
        this.vy = (float) (-Math.sin(rad) * speed); // y-up → screen y-down
        return this;
    }
    public float speed() { return (float) Math.sqrt(vx * vx + vy * vy); }
    /**
     * Inverse of speed(float, float); the result is in degrees, in (-180, 180].
     */
    public float direction() { return (float) Math.toDegrees(Math.atan2(-vy, vx)); } // back to y-up

    public RkBullet tick(Tick t) { this.tick = t; return this; }

    /** Advance one frame: custom tick, gravity, friction, motion, spin, expiry/bounds. */
    public void step(RkBoard board) {
        // Age increments before tick, so a tick sees age 1 on the first step.
        age++;
        if (tick != null) tick.step(this, board);
        // A tick that kills the bullet skips this frame's motion.
        if (dead) return;

        // Gravity and friction.
        if (gravity != 0f) {
            // With the default gravityDir of 90, positive gravity accelerates the bullet up the
            // screen (vy decreases). A direction of 270 pulls it down.
            double g = Math.toRadians(gravityDir);
            vx += (float) (Math.cos(g) * gravity);
            vy -= (float) (Math.sin(g) * gravity);
        }
        // Friction shortens the velocity without turning it and stops at zero. Speed 5 with
        // friction 2 goes 5 → 3 → 1 → 0.
        if (friction != 0f) {
            float s = speed();
            if (s > 0f) {
                float ns = Math.max(0f, s - friction);
                vx *= ns / s;
                vy *= ns / s;
            }
        }

        x += vx;
        y += vy;
        if (shape == Shape.SEGMENT) { x2 += vx; y2 += vy; }
        angle += spin;
        frame += frameSpeed;

        if (life > 0 && --life == 0) dead = true;
        // Dies once 400px past any edge of the 640x480 screen.
        if (x < -400f || x > 1040f || y < -400f || y > 880f) dead = true;
    }

    /** Distance from a point to the bullet's shape, 0 when touching or overlapping. */
    public float distance(float px, float py) {
        switch (shape) {
            case CIRCLE: {
                float dx = px - x, dy = py - y;
                return Math.max(0, (float) Math.sqrt(dx * dx + dy * dy) - r * Math.max(xscale, yscale));
            }
            case SEGMENT: {
                float ex = x2 - x, ey = y2 - y;
                float len2 = ex * ex + ey * ey;
                // Project onto the segment, clamped to its ends. A zero-length segment acts as a
                // circle at (x, y).
                float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x) * ex + (py - y) * ey) / len2));
                float dx = px - (x + ex * t), dy = py - (y + ey * t);
                return Math.max(0, (float) Math.sqrt(dx * dx + dy * dy) - r);
            }
            case BOX: {
                // Transform the point into the box's local space.
                double a = Math.toRadians(angle);
                float lx = (float) ((px - x) * Math.cos(a) - (py - y) * Math.sin(a));
                float ly = (float) ((px - x) * Math.sin(a) + (py - y) * Math.cos(a));
                float ox = Math.max(0, Math.abs(lx) - hw * Math.abs(xscale));
                float oy = Math.max(0, Math.abs(ly) - hh * Math.abs(yscale));
                // 0 for any point inside the box.
                return (float) Math.sqrt(ox * ox + oy * oy);
            }
            default:
                return Float.MAX_VALUE;
        }
    }
}
