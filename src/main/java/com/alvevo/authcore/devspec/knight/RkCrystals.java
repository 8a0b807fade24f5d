package com.alvevo.authcore.devspec.knight;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * The crystal barrage: stars launched in an opening cone from the finger, which later slow,
 * burst into shards, and fade out.
 *
 * <p>Positions are in world blocks; speeds are in pixels per frame, scaled by {@link #PX}
 * blocks per pixel.
 */
public final class RkCrystals {
    // ---- timing (frames) ----
    public static float PX = 1 / 18f;

    /**
     * With these values stars launch at t = 45, 49, …, 149 (27 stars), and the cone is fully open
     * at t = 71.
     */
    static final int CONE_OPEN = 31;   // the spawn cone starts opening
    static final int FIRST     = 45;   // first launch
    static final int EVERY     = 4;    // frames between launches
    static final int STOP      = 150;  // launches stop and the stars start to burst
    static final int BURST     = 40;   // frames a star holds before bursting; also the cone's opening time
    static final int MAX_FRAMES = 330; // hard end of the barrage

    // ---- spawn cone ----
    static final float TARGET_ANGLE = 60f;   // final cone half-angle (yaw)
    static final float PITCH_SPREAD = 18f;   // ± pitch range of a launch

    /**
     * One crystal: a star that grows while flying and, once stopped, slows, waits and bursts
     * into shards; or one of those shards.
     */
    public static final class Crystal {
        public final boolean shard;   // false = star, true = shard
        public Vec3 pos;
        public Vec3 dir;              // flight direction
        public float speed;           // px/frame
        public float img;             // size
        public float timer;
        public float grow0;           // size when the burst starts
        public Vec3 fall = Vec3.ZERO; // accumulated pull against the flight direction
        public int con;               // 0 fly, 1 stop, 2 slow + wait, 3 burst
        public int age;
        public int life = 60;
        public boolean dead, active = true, loud = true;
        public float roll;            // shard: angle around the forward axis
        public float decel = 0.15f;   // shard: speed lost per frame
        public float minspeed = 1.0f; // shard: stops decelerating at this speed


        Crystal(boolean shard, Vec3 pos, Vec3 dir, float speed) {
            this.shard = shard;
            this.pos = pos;
            this.dir = dir;
            this.speed = speed;
        }

        /** Collision radius in blocks. */
        public float radius() { return (shard ? 7.5f*img : 12f*img/(img + 0.25f))*PX; }
        /** The sprite scale. */
        public float scale()  { return shard ? img : img + 0.25f; }

        /**
         * Example: timer 15 gives t = 0.5 and 0xC04040. A star still waiting out a negative delay
         * stays grey 0x808080.
         */
        public int color() {
            if (shard || con == 0 || con >= 3) return 0xFFFFFF;
            // a stopped star shades from grey to red over 30 frames
            float t = Math.max(0f, Math.min(1f, timer / 30f));
            int c = Math.round(128f * (1f - t));
            return (Math.round(128f + 127f * t) << 16) | (c << 8) | c;
        }

        /** Sprite frame: 2 for a bursting star, else 0. */
        public int frame() { return shard ? 0 : (con >= 3 ? 2 : 0); }

        /**
         * Shard opacity: opaque, then fading over its last 15 frames. Stars are always opaque.
         */
        public float alpha() {
            // With life 60 a shard is opaque through age 45, about 0.53 at age 52 and 0 at age 60.
            return shard ? Math.max(0f, Math.min(1f, 1f - (age - (life - 15))/15f)) : 1f;
        }
    }

    public final List<Crystal> crystals = new ArrayList<>();
    /** Sound cues queued during {@link #step}, with their positions in {@link #soundAt}. */
    public final List<String> sounds = new ArrayList<>();
    /**
     * Parallel to sounds: sound() appends to both lists, so entry i of each belongs together and
     * they must be cleared together.
     */
    public final List<Vec3> soundAt = new ArrayList<>();
    private final Random rng;
    public final Vec3 finger;
    public final Vec3 fwd, right, up;
    public int t;

    private float size, special, angle; // angle = current cone half-angle
    private int made, btimer;
    private boolean stopped;

    public RkCrystals(long seed, Vec3 finger, Vec3 fwd) {
        this.rng = new Random(seed);
        this.finger = finger;
        this.fwd = fwd.normalize();
        Vec3 r = this.fwd.cross(new Vec3(0, 1, 0));
        // fwd × world-up vanishes when fwd is vertical, so +X serves as right in that case. up =
        // right × fwd completes the frame.
        right = r.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : r.normalize();
        up = right.cross(this.fwd).normalize();
    }

    /** Current spawn-cone half-angle; it closes again after the stop. */
    public float coneAngle() {
        // The cone closes at 6° per frame after STOP, so a 60° cone is shut by t = 160.
        return stopped ? Math.max(0f, angle - 6*(t - STOP)) : angle;
    }

    /** Whether the barrage is finished. */
    public boolean over() { return t >= MAX_FRAMES || (t > STOP && crystals.isEmpty()); }

    private void sound(String s, Vec3 at) {
        sounds.add(s);
        soundAt.add(at);
    }

    public void step() {
        t++;

        if (t == 3) sound("knight_drawpower@1.3", finger);
        if (t == CONE_OPEN) sound("rocket_long@0.6", finger);
        if (t == STOP - 30) sound("knight_star_explosion_close@0.7", finger);

        if (t >= CONE_OPEN && !stopped) {
            // Ease-out: at k = 0.5 the angle is already 60 × (1 - 0.5⁶) ≈ 59.1°.
            float k = Math.min(1f, (t - CONE_OPEN)/(float)BURST);
            angle = TARGET_ANGLE*(1f - (float)Math.pow(1f - k, 6)); // ease-out
        }

        // launch() still runs on frame STOP itself, before stopped is set.
        if (!stopped) launch();

        if (t == STOP) {
            stopped = true;
            // Stop every star; each starts one frame later than the previous, and only every
            // other one makes a sound when it bursts.
            int i = 0;
            // i counts only live stars, in launch order, so later stars wait longer.
            for (Crystal c : crystals) {
                if (c.dead || c.shard) continue;
                c.con = 1;
                // Star i starts its wait at -i and bursts i frames after the first star.
                c.timer = -i;
                c.loud = (i % 2 == 0);
                i++;
            }
        }

        // collect shards so a burst can add them without mutating the list mid-iteration
        List<Crystal> born = new ArrayList<>();
        // Shards born this frame are added after the loop, so they first move on the next step.
        for (Crystal c : crystals) {
            if (c.shard) shardStep(c); else starStep(c, born);
        }
        crystals.addAll(born);
        crystals.removeIf(c -> c.dead);
    }

    // === launch: a stream of stars from the finger ===

    private void launch() {
        if (t < FIRST) return;
        btimer++;
        // The first launch fires on frame FIRST itself; later ones fire every EVERY frames.
        if (made == 0 || btimer >= EVERY) {
            btimer = 0;

            // The first launch seeds size and spread; later ones evolve them from the previous launch.
            if (made == 0) {
                // size is in [0.5, 1) and special is in [-0.5, 0.5).
                size = 0.5f + rng.nextFloat()*0.5f;
                special = -0.5f + rng.nextFloat();
            }
            else {
                // Net effect: special advances by 0.5 plus 0–0.25 (0.3·sin of a value in [0, 1)),
                // then wraps back into [-0.5, 0.5). Successive stars therefore land roughly on
                // alternate sides of the cone.
                special += 0.5f;
                special += 0.5f + (float)Math.sin(rng.nextFloat())*0.3f;
                special %= 1f;
                special -= 0.5f;

                // Adds 0–1 and wraps into [0, 1), so the launch speed 10 - 5·size stays within (5,
                // 10].
                size += 0.5f + (float)Math.sin(made)*0.5f;
                size %= 1f;
            }

            // special in [-0.5, 0.5) makes yaw span [-angle, angle).
            float yaw = special*angle*2f;
            float pitch = (rng.nextFloat() - 0.5f)*PITCH_SPREAD*2f;

            Vec3 d = rotate(fwd, yaw, pitch);

            sound("stardrop", finger);

            Crystal c = new Crystal(false, finger, d, 10.0f + -5.0f*size);
            crystals.add(c);
            made++;
        }
    }

    /** Build a world-space direction: yaw toward right, pitch toward up, around the finger's forward. */
    private Vec3 rotate(Vec3 f, float yawDeg, float pitchDeg) {
        double y = Math.toRadians(yawDeg), p = Math.toRadians(pitchDeg);
        Vec3 flat = f.scale(Math.cos(y)).add(right.scale(Math.sin(y)));
        return flat.scale(Math.cos(p)).add(up.scale(Math.sin(p))).normalize();
    }

    /** Advance a crystal one frame: velocity plus accumulated fall, px converted to blocks. */
    private void move(Crystal c) {
        // fall is in px as well and keeps accumulating, so a drifting star speeds up.
        c.pos = c.pos.add(c.dir.scale(c.speed*PX)).add(c.fall.scale(PX));
        c.age++;
    }

    // === star ===
    private void starStep(Crystal c, List<Crystal> born) {
        if (c.con == 0) {
            // img starts at 0, so radius() is 0 at launch. 100 frames of flight give img 2.
            c.img += 0.02f; // grows while flying
        }
        else if (c.con == 1) {
            // This runs in the same step that set con = 1, so the state lasts no visible frame.
            c.con = 2;
        }
        else if (c.con == 2) {
            // slow down, then drift back once stopped; burst after BURST frames
            c.speed = Math.max(0f, c.speed - 0.5f);
            if (c.speed == 0f) c.fall = c.fall.add(c.dir.scale(-0.1));
            c.timer += 1f;
            if (c.timer >= BURST) {
                c.timer = 0;
                c.con = 3;
                if (c.loud) sound("explosion_firework", c.pos);
            }
            c.grow0 = c.img;
        }
        else if (c.con == 3) {
            c.timer += 1f;
            // The star grows by 0.5 a frame up to grow0 + 1. timer counts whole numbers from 0, so
            // the exact == 3 test holds.
            c.img = c.grow0 + Math.min(1f, c.timer/2f);
            if (c.timer == 3f) {
                burst(c, born);
                // The star stays one more frame but no longer hurts.
                c.active = false;
            }
            if (c.timer >= 4f) c.dead = true;
        }
        move(c);
        if (c.age > MAX_FRAMES) c.dead = true;
    }

    // === shard ===
    private void shardStep(Crystal c) {
        // Shards start at speed 4, and 20 frames at 0.15 bring them to minspeed 1, which they
        // keep.
        if (c.speed > c.minspeed) c.speed = Math.max(c.minspeed, c.speed - c.decel);
        move(c);
        // alpha() drops below 1 after age life - 15, which is 45 by default.
        if (c.alpha() < 1f) c.active = false; // harmless once fading
        if (c.age >= c.life) c.dead = true;
    }

    private void burst(Crystal c, List<Crystal> born) {
        // Six shards fanned around the forward axis, starting straight up.
        float ang = 90f;
        for (int i = 0; i < 6; i++) {
            double rad = Math.toRadians(ang);
            Vec3 d = right.scale(Math.cos(rad)).add(up.scale(Math.sin(rad)));
            Crystal s = new Crystal(true, c.pos, d, 4f);
            s.roll = ang;
            // Shards take half the star's size at the burst.
            s.img = c.img*0.5f;
            born.add(s);
            ang += (i == 1 || i == 4) ? 48f : 66f;
        }
    }
}
