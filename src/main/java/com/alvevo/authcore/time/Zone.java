package com.alvevo.authcore.time;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A zone of slowed time around one source. {@link #end},
 * {@link #frozenHits} and {@link #mobsOnly} may change while it is live.
 */
public final class Zone {

    public final int id;
    public final ServerLevel level;
    public final LivingEntity source;

    /** Radius in blocks. {@code <= 0} means global to the dimension. */
    public final double radius;
    /** Rate inside the sphere, clamped to {@code 0..1}. */
    public final double rate;
    /** Fraction of the radius, at its outer edge, over which the rate blends back to 1. */
    public final double ramp;
    /** Game tick the zone started. */
    public final long start;
    /** Game tick the zone expires. */
    public long end;
    /** Template kind, sent to clients. */
    public final String kind;
    /** Hide the source entity for the zone's lifetime. */
    public final boolean hideSource;
    /** Whether players inside the zone are slowed too. */
    public final boolean slowsPlayers;
    /** Ticks to bring the rate from {@link #easeFrom} to {@link #rate}. 0 = immediate. */
    public final int easeIn;
    /** While slowed, knockback on non-exempt living entities is deferred and applied once they are free. */
    public final boolean hitReaction;
    /** Set while the zone's hits are frozen; clients then get no hit reaction. */
    public boolean frozenHits;
    /** Rate the ease-in starts from, clamped to {@code rate..1}. */
    public final double easeFrom;
    /** Limit the zone's knockback deferral to mobs. */
    public boolean mobsOnly;
    /** Recorded motion of the source. */
    public final List<Sample> path = new ArrayList<>();

    /** First recorded pose, captured at zone start. */
    public final Sample first;

    /** Counters keyed by name, in sorted order. */
    public final Map<String, Integer> skipped = new TreeMap<>();
    /** Tick counter for this zone. */
    public int ticked;

    /**
     * Delegates with players slowed, no ease-in, no hit reaction and easeFrom 1.0.
     */
    public Zone(int id, ServerLevel level, LivingEntity source, double radius, double rate, double ramp,
                long start, long end, String kind, boolean hideSource) {
        // Defaults: players slowed, no ease-in, no hit reaction.
        this(id, level, source, radius, rate, ramp, start, end, kind, hideSource, true, 0, false, 1.0);
    }

    public Zone(int id, ServerLevel level, LivingEntity source, double radius, double rate, double ramp,
                long start, long end, String kind, boolean hideSource, boolean slowsPlayers,
                int easeIn, boolean hitReaction, double easeFrom) {
        this.id = id;
        this.level = level;
        this.source = source;
        this.radius = radius;
        // Rates outside 0..1 are clamped, so 1.5 becomes 1 and -0.3 becomes 0.
        this.rate = Math.max(0, Math.min(1, rate));
        this.ramp = ramp;
        this.start = start;
        this.end = end;
        this.kind = kind;
        this.hideSource = hideSource;
        this.slowsPlayers = slowsPlayers;
        this.easeIn = Math.max(0, easeIn);
        this.hitReaction = hitReaction;
        // This relies on rate being clamped first. With rate 0.2 and easeFrom 0.1, the start
        // becomes 0.2, so the ease never dips below the target.
        this.easeFrom = Math.max(this.rate, Math.min(1, easeFrom));
        // The first pose is taken from the source at construction time, as sample index 0.
        first = Sample.of(source, 0);
    }

    public boolean global() {
        return radius <= 0;
    }

    /** The zone's rate as of {@code gameTime}: {@link #easeFrom}  ramped to {@link #rate} over {@code easeIn} ticks. */
    public double rateNow(long gameTime) {
        return eased(rate, easeIn, gameTime - start, easeFrom);
    }

    /** The ease-in curve: a smoothstep from {@code from} to {@code rate} over {@code easeIn} ticks. No easeIn = immediate. */
    public static double eased(double rate, int easeIn, double age, double from) {
        // At or past easeIn ticks the target rate is returned exactly. Negative age clamps t to 0,
        // which yields from.
        if (easeIn <= 0 || age >= easeIn) return rate;
        double t = Math.max(0, age / easeIn);
        // For example, with from 1, rate 0.2, easeIn 10 and age 5: t = 0.5 and smoothstep(0.5) =
        // 0.5, giving 0.6.
        t = t * t * (3 - 2 * t); // smoothstep
        return from + (rate - from) * t;
    }

    /**
     * Rate at {@code p} as of now.
     *
     * <p>Boundary rate comes from the ramp rather than being a separate
     * rule: at {@code d = radius * (1 - ramp)} the interpolation is 0 and
     * the result is {@code rate}. No branch, no seam.
     */
    public double rateAt(Vec3 p) {
        // This uses the source's current position and the eased rate at the level's current game
        // time.
        return rateAt(p, source.position(), rateNow(level.getGameTime()));
    }

    /**
     * {@link #rateAt(Vec3)} against a caller-supplied {@code centre} and {@code inside} rate.
     */
    double rateAt(Vec3 p, Vec3 centre, double inside) {
        // Global zones ignore distance entirely.
        if (global()) return inside;
        return falloff(p.distanceTo(centre), radius, ramp, inside);
    }

    /** Rate at distance {@code d} from the source: {@code inside} within the core, blending to 1.0 across the outer {@code ramp} band. {@code radius <= 0} is global. */
    public static double falloff(double d, double radius, double ramp, double inside) {
        if (radius <= 0) return inside;
        // At or beyond the radius the rate is exactly 1, matching contains treating the surface as
        // outside.
        if (d >= radius) return 1;
        // For example, with radius 10, ramp 0.3 and inside 0.2: inner = 7. At d = 8.5, t = 0.5 and
        // the smoothed value is 0.5, so the rate is 0.6.
        double inner = radius * (1 - ramp);
        if (d <= inner) return inside;
        // The floor keeps the denominator from being zero when inner equals the radius.
        double t = (d - inner) / Math.max(1e-6, radius - inner);
        t = t * t * (3 - 2 * t);
        return inside + (1 - inside) * t;
    }

    /** Inside the sphere at all (the source itself included). */
    public boolean contains(Vec3 p) {
        // Squared distances are compared, and strict less-than excludes the exact radius.
        return global() || p.distanceToSqr(source.position()) < radius * radius;
    }

    /**
     * One recorded frame of the source's motion: where it was, plus the
     * animation-relevant fields a renderer needs to replay the pose
     * ({@link LivingEntity#yBodyRot}, {@link LivingEntity#yHeadRot},
     * {@link LivingEntity#getXRot}, the limb swing, the attack swing and
     * the crouch flag).
     */
    public record Sample(int tick, double x, double y, double z,
                         float bodyYaw, float headYaw, float pitch,
                         float limbPos, float limbSpeed, float swing, boolean crouch) {

        /** Capture {@code e} as of sample index {@code tick}. */
        public static Sample of(LivingEntity e, int tick) {
            // The limb fields have no public accessor; read them through
            // the WalkAccess interface on the walk animation state.
            WalkAccess walk = (WalkAccess) e.walkAnimation;
            // The attack swing is read at partial tick 1.0.
            return new Sample(tick, e.getX(), e.getY(), e.getZ(),
                    e.yBodyRot, e.yHeadRot, e.getXRot(),
                    walk.er$position(), walk.er$speed(),
                    e.getAttackAnim(1.0F), e.isCrouching());
        }

        public void write(FriendlyByteBuf b) {
            // write and read must keep the same field order and types.
            b.writeVarInt(tick);
            b.writeDouble(x);
            b.writeDouble(y);
            b.writeDouble(z);
            b.writeFloat(bodyYaw);
            b.writeFloat(headYaw);
            b.writeFloat(pitch);
            b.writeFloat(limbPos);
            b.writeFloat(limbSpeed);
            b.writeFloat(swing);
            b.writeBoolean(crouch);
        }

        public static Sample read(FriendlyByteBuf b) {
            return new Sample(b.readVarInt(),
                    b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readFloat(), b.readFloat(), b.readFloat(),
                    b.readFloat(), b.readFloat(), b.readFloat(),
                    b.readBoolean());
        }
    }

    /** Access to the walk animation state's {@code position} and
     *  {@code speed}, which the game keeps private with no accessor. */
    public interface WalkAccess {
        float er$position();

        float er$speed();

        /** The previous frame's speed. */
        float er$speedOld();

        /** Set the walk animation state. */
        void er$set(float speedOld, float speed, float position);
    }
}
