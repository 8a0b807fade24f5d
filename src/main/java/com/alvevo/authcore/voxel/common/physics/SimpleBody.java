package com.alvevo.authcore.voxel.common.physics;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The fallback body: an oriented box that slumps to the ground and tumbles, and that is all. */
public final class SimpleBody {
    /** Downward speed added per tick, plus the fraction of velocity kept per tick. */
    private static final double GRAVITY = 0.08;
    private static final double AIR_DRAG = 0.98;
    private static final double GROUND_FRICTION = 0.6;
    /** Fraction of speed kept on impact, and the vertical speed below which nothing bounces. */
    private static final double BOUNCE = 0.3;
    private static final double MIN_BOUNCE = 0.12;
    /** Fraction of angular speed kept per tick, air and ground. */
    private static final float SPIN_AIR = 0.96f;
    private static final float SPIN_GROUND = 0.6f;
    /** Hard ceiling on angular speed, rad/tick. */
    private static final float MAX_SPIN = 0.6f;
    /** Per-tick twist toward lying flat once down, and the flatness counted flat. */
    private static final float SETTLE = 0.05f;
    private static final float FLAT = 0.04f; // sin(2.3 deg)
    /** Highest lift tried to fit a turned box before giving up on the turn. */
    private static final double MAX_LIFT = 0.35;

    private final double halfX, halfY, halfZ;
    /** Box axis to lay horizontal once down, or {@code -1} when no axis is clearly the longest. */
    private final int longAxis;

    Vec3 position;
    Vec3 velocity = Vec3.ZERO;
    final Quaternionf rotation;
    final Vector3f spin = new Vector3f();
    /** While pinned the body rides here instead of being simulated. */
    Vec3 pinTarget;
    /** The way it fell, used to lay the body down when its long axis points straight up. */
    Vec3 fallDirection = new Vec3(0, 0, 1);
    boolean onGround;

    SimpleBody(Vec3 center, Quaternionf rotation, double width, double height, double depth) {
        this.position = center;
        this.rotation = new Quaternionf(rotation).normalize();
        this.halfX = width * 0.5;
        this.halfY = height * 0.5;
        this.halfZ = depth * 0.5;
        double longest = Math.max(halfX, Math.max(halfY, halfZ));
        // The sum minus the largest and the smallest leaves the middle half-size.
        double second = halfX + halfY + halfZ - longest
                - Math.min(halfX, Math.min(halfY, halfZ));
        // A long axis exists only when the longest half-size is at least 1.3 times the middle one.
        // Ties resolve Y, then X, then Z. For example, 0.6 × 1.8 × 0.6 gives halves 0.3, 0.9, 0.3,
        // and since 0.9 ≥ 0.39 the long axis is Y (1).
        this.longAxis = longest < second * 1.3 ? -1
                : longest == halfY ? 1 : longest == halfX ? 0 : 2;
    }

    void push(Vec3 deltaV) {
        if (!finite(deltaV)) return;
        Vec3 v = velocity.add(deltaV);
        double speed = v.length();
        // Speed is capped at 1.5 blocks per tick, so a push giving speed 3 is scaled by 0.5.
        velocity = speed > 1.5 ? v.scale(1.5 / speed) : v;
        // This stays cleared only until the next step recomputes it from collision.
        this.onGround = false;
    }

    void kick(Vector3f deltaSpin) {
        if (!Float.isFinite(deltaSpin.x) || !Float.isFinite(deltaSpin.y) || !Float.isFinite(deltaSpin.z)) return;
        spin.add(deltaSpin);
        // This caps the total, including settle kicks.
        if (spin.length() > MAX_SPIN) spin.normalize(MAX_SPIN);
    }

    /** The box's world axis-aligned bounds: each extent summed over the box axes that lie along it. */
    AABB bounds() {
        return bounds(position, rotation);
    }

    private AABB bounds(Vec3 at, Quaternionf turn) {
        Matrix3f m = new Matrix3f().rotation(turn);
        // Each world half-extent sums the box axes' components along that world axis. Unrotated,
        // this gives halfX, halfY, halfZ; a 90° turn about Y swaps X and Z.
        double ex = Math.abs(m.m00) * halfX + Math.abs(m.m10) * halfY + Math.abs(m.m20) * halfZ;
        double ey = Math.abs(m.m01) * halfX + Math.abs(m.m11) * halfY + Math.abs(m.m21) * halfZ;
        double ez = Math.abs(m.m02) * halfX + Math.abs(m.m12) * halfY + Math.abs(m.m22) * halfZ;
        return new AABB(at.x - ex, at.y - ey, at.z - ez, at.x + ex, at.y + ey, at.z + ez);
    }

    void step(Level level) {
        if (pinTarget != null) {
            // The last pinned move becomes the velocity, so releasing the pin keeps that motion.
            velocity = pinTarget.subtract(position);
            position = pinTarget;
            spin.zero();
            onGround = false;
            return;
        }

        // Gravity is added before drag, so from rest the first tick asks for y = -0.08 × 0.98 =
        // -0.0784.
        Vec3 wanted = velocity.add(0, -GRAVITY, 0).scale(AIR_DRAG);
        Vec3 moved = Entity.collideBoundingBox(null, wanted, bounds(), level, List.of());
        // A non-finite result leaves the body in place this tick.
        if (!finite(moved)) moved = Vec3.ZERO;
        position = position.add(moved);

        // Per axis: what was asked against what the world allowed.
        boolean hitX = Math.abs(moved.x - wanted.x) > 1.0e-7;
        boolean hitY = Math.abs(moved.y - wanted.y) > 1.0e-7;
        boolean hitZ = Math.abs(moved.z - wanted.z) > 1.0e-7;
        onGround = hitY && wanted.y < 0;

        double vx = hitX ? -wanted.x * BOUNCE : wanted.x;
        // Landing at -0.5 rebounds at 0.15. Landing at -0.1 is below MIN_BOUNCE, so the body stops
        // dead.
        double vy = hitY ? (Math.abs(wanted.y) > MIN_BOUNCE ? -wanted.y * BOUNCE : 0) : wanted.y;
        double vz = hitZ ? -wanted.z * BOUNCE : wanted.z;
        // Friction applies after the bounce, so only 60% of horizontal speed survives a ground
        // tick.
        if (onGround) { vx *= GROUND_FRICTION; vz *= GROUND_FRICTION; }
        this.velocity = new Vec3(vx, vy, vz);

        spin.mul(onGround ? SPIN_GROUND : SPIN_AIR);
        // Settling runs after damping, so its kick is not damped before this tick's turn.
        if (onGround) settle();
        turn(level);
    }

    /** Nudge the long axis horizontal so a fallen body ends up lying down rather than on end. */
    private void settle() {
        if (longAxis < 0) return;
        Vector3f along = new Vector3f(longAxis == 0 ? 1f : 0f, longAxis == 1 ? 1f : 0f, longAxis == 2 ? 1f : 0f);
        rotation.transform(along);
        // Within FLAT of horizontal the body counts as lying down, and spinning stops.
        if (Math.abs(along.y) < FLAT) { spin.zero(); return; }
        Vector3f flat = new Vector3f(along.x, 0f, along.z);
        // With the long axis near vertical it has no horizontal direction, so it falls back to
        // fallDirection, then to +Z.
        if (flat.lengthSquared() < 1.0e-4f) flat.set((float) fallDirection.x, 0f, (float) fallDirection.z);
        if (flat.lengthSquared() < 1.0e-6f) flat.set(0f, 0f, 1f);
        flat.normalize();
        // Turning about along × flat tips the long axis toward the horizontal.
        Vector3f axis = along.cross(flat, new Vector3f());
        if (axis.lengthSquared() < 1.0e-8f) return;
        kick(axis.normalize(SETTLE));
    }

    private void turn(Level level) {
        float angle = spin.length();
        if (angle < 1.0e-4f) return;
        // The spin is applied in world space, ahead of the current orientation.
        Quaternionf next = new Quaternionf()
                .rotateAxis(angle, spin.x / angle, spin.y / angle, spin.z / angle)
                .mul(rotation)
                .normalize();
        // Try the turned box in place, then lifted step by step; if none fits, stop spinning.
        AABB box = bounds(position, next);
        // Lifts go in 0.05 steps up to MAX_LIFT, and the first clear height wins.
        for (double lift = 0; lift <= MAX_LIFT; lift += 0.05) {
            if (level.noCollision(box.move(0, lift, 0))) {
                position = position.add(0, lift, 0);
                rotation.set(next);
                return;
            }
        }
        // If no height fits, the orientation is unchanged and spinning stops.
        spin.zero();
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }
}
