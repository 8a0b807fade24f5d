package com.alvevo.authcore.client.sigil;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class Sigil {

    /** Where the sigil is, and which way it faces — sampled per frame, so it can follow something. */
    public interface Anchor {
        /** World-space centre at partial tick {@code pt}. */
        Vec3 centre(float pt);
        /** The face direction (where the sigil looks). */
        Vec3 normal(float pt);

        /** A roll axis: world-up where the face isn't near vertical, otherwise a vector that is
         *  not parallel to the normal. */
        default Vec3 up(float pt) {
            Vec3 n = normal(pt);
            // A normal within about 18 degrees of vertical is nearly parallel to world-up, so
            // crossing them would give a near-zero roll axis; -Z is used instead.
            return Math.abs(n.y) > 0.95 ? new Vec3(0, 0, -1) : new Vec3(0, 1, 0);
        }

        static Anchor fixed(Vec3 at, Vec3 normal) {
            // Normalised once here, so each per-frame normal() call returns the same unit vector.
            Vec3 n = normal.normalize();
            return new Anchor() {
                @Override public Vec3 centre(float pt) { return at; }
                @Override public Vec3 normal(float pt) { return n; }
            };
        }

        /** Lying flat on the ground at a point. */
        static Anchor ground(Vec3 at) {
            return fixed(at, new Vec3(0, 1, 0));
        }

        /** In front of an entity, facing back at it. Re-evaluated every frame, so the
         *  sigil rides along as the head turns. */
        static Anchor ahead(Entity e, double ahead, double lift, double side) {
            return new Anchor() {
                @Override public Vec3 centre(float pt) {
                    Vec3 look = e.getViewVector(pt);
                    // Only the horizontal right vector is used, so the offset follows yaw; at
                    // pitch ±90 the cross product is zero and the fallback below applies.
                    Vec3 right = look.cross(new Vec3(0, 1, 0));
                    // Looking straight up/down leaves right == 0; fall back to world-east.
                    right = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
                    return e.getEyePosition(pt)
                            .add(look.scale(ahead))
                            .add(0, lift, 0)
                            .add(right.scale(side));
                }
                @Override public Vec3 normal(float pt) {
                    // Reversed view vector, so the face points back at the entity's eyes.
                    return e.getViewVector(pt).scale(-1);
                }
            };
        }
    }

    // ===== identity ===========================================================

    public final ResourceLocation def;
    public Anchor anchor;
    public double radius;
    /** Colours bound to the "line" and "words" layer roles. */
    public int line, words;

    // ===== time ===============================================================

    /** 0..1 — the energy on the sigil. Layers appear once it passes their own threshold. */
    public double charge = 1.0;
    /** 0..1 — how much of the sigil has been drawn so far. */
    public double reveal;
    /** 0..1 — whiteout blended into every layer's colour; decays each tick. */
    public double flash;
    /** 0..1 — overall opacity multiplier. */
    public double alpha = 1.0;

    /** Wall-clock seconds it takes {@link #reveal} to finish, or 0 to handle it yourself. */
    public double writeSeconds;
    /** Seconds of life from creation. {@code <= 0} = kill explicitly. */
    public double life;
    /** Seconds spent fading out when it ends. */
    public double fadeOut = 0.35;

    // ===== internals ==========================================================

    double shownRadius = -1;
    /**
     * Wall-clock nanoseconds, so age(), reveal and fading run on real time, not game ticks.
     */
    final long born = System.nanoTime();
    long killedAt = -1;

    Sigil(ResourceLocation def, Anchor anchor, double radius, int line, int words) {
        this.def    = def;
        this.anchor = anchor;
        this.radius = radius;
        this.line   = line;
        this.words  = words;
    }

    public double age() {
        return (System.nanoTime() - born) / 1.0e9;
    }

    /** Begin fading out. The sigil does not snap out. */
    public void kill() {
        // Only the first call counts; a second kill() does not restart the fade.
        if (killedAt < 0) killedAt = System.nanoTime();
    }

    public boolean dead() {
        // Killed: dead fadeOut seconds after kill(). Otherwise, with life 2 and fadeOut 0.35, dead
        // at 2.35 s; life <= 0 never expires by itself.
        if (killedAt >= 0 && (System.nanoTime() - killedAt) / 1.0e9 >= fadeOut) return true;
        return life > 0 && age() >= life + fadeOut;
    }

    /** 0..1 fade factor, including {@link #alpha}. */
    double fade() {
        double k = 1;
        double t = age();
        if (killedAt >= 0) {
            // The 0.01 floor stops a division by zero when fadeOut is 0; k then goes negative at
            // once and clamps to 0. With fadeOut 0.35, 0.1 s after kill gives k ≈ 0.71.
            k = 1 - ((System.nanoTime() - killedAt) / 1.0e9) / Math.max(0.01, fadeOut);
        } else if (life > 0 && t > life) {
            k = 1 - (t - life) / Math.max(0.01, fadeOut);
        }
        return Math.max(0, Math.min(1, k)) * alpha;
    }
}
