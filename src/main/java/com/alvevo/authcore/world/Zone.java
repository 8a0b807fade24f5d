package com.alvevo.authcore.world;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A volume of space, described by a containing box and a finer test on
 * entities. Zones can be combined with {@link #or}, {@link #and} and
 * {@link #not}.
 */
public interface Zone {

    /** Vertical reach of column-shaped zones. */
    double REACH = 4096.0;

    /**
     * A box that contains every entity this zone can hold, so a cheap box
     * comparison can come before {@link #holds}.
     */
    AABB bounds();

    /** Whether this entity is inside the zone. */
    boolean holds(Entity entity);

    /** A zone defined entirely by a containing box and a finer predicate. */
    static Zone of(AABB bounds, Predicate<Entity> holds) {
        return new Zone() {
            @Override public AABB bounds() { return bounds; }
            @Override public boolean holds(Entity entity) { return holds.test(entity); }
        };
    }

    /** Everything within {@code radius} of {@code center}. */
    static Zone sphere(Vec3 center, double radius) {
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius,
                            center.x + radius, center.y + radius, center.z + radius);
        // Counts the entity if the nearest point of its box is within radius, so a body partly
        // inside is held.
        return of(box, entity -> distSqr(entity.getBoundingBox(), center) <= radius * radius);
    }

    /**
     * A vertical column of {@code radius} around {@code foot}, reaching all
     * the way up and down.
     */
    static Zone column(Vec3 foot, double radius) {
        // A ring without a hole.
        return ring(foot, 0.0, radius);
    }

    /**
     * A cylinder standing on {@code bottom}, {@code height} tall.
     */
    static Zone cylinder(Vec3 bottom, double radius, double height) {
        AABB box = new AABB(bottom.x - radius, bottom.y, bottom.z - radius,
                            bottom.x + radius, bottom.y + height, bottom.z + radius);
        return of(box, entity -> {
            AABB e = entity.getBoundingBox();
            // The box test covers height, and the flat distance covers the circle.
            return box.intersects(e)
                    && flatSqr(e, bottom) <= radius * radius;
        });
    }

    /**
     * A ring in plan: between {@code inner} and {@code outer} of
     * {@code center}, at any height.
     */
    static Zone ring(Vec3 center, double inner, double outer) {
        // Height is bounded at ±4096, not by the world.
        AABB box = new AABB(center.x - outer, -REACH, center.z - outer,
                            center.x + outer, REACH, center.z + outer);
        return of(box, e -> {
            AABB eb = e.getBoundingBox();
            // Example: an entity box spanning x 1..2 and z 0..1 around a centre at 0,0 has nearest
            // flat distance 1 and farthest corner 2.24. It is held for inner 2, outer 3.
            double far = Math.hypot(
                    Math.max(Math.abs(eb.minX - center.x), Math.abs(eb.maxX - center.x)),
                    Math.max(Math.abs(eb.minZ - center.z), Math.abs(eb.maxZ - center.z)));
            // The outer test uses the nearest point of the body, the inner test
            // its farthest corner.
            return flatSqr(eb, center) <= outer * outer && far >= inner;
        });
    }

    /**
     * A capsule around the segment from {@code from} to {@code to} — not a
     * cube around the endpoints.
     */
    static Zone beam(Vec3 from, Vec3 to, double radius) {
        AABB box = new AABB(from, to).inflate(radius);
        Vec3 axis = to.subtract(from);
        double len = axis.lengthSqr();
        return of(box, entity -> {
            AABB b = entity.getBoundingBox();
            // distance from the box centre's projection, clamped to the segment
            double t = 0.0;
            // A segment shorter than about 3e-5 blocks is treated as a sphere around from.
            if (len >= 1.0E-9) {
                // t places the box centre along the segment, 0 at from and 1 at to. The distance
                // test still uses the box's nearest point.
                t = Math.max(0.0, Math.min(1.0, b.getCenter().subtract(from).dot(axis) / len));
            }
            return distSqr(b, from.add(axis.scale(t))) <= radius * radius;
        });
    }

    /** Anything whose bounds touch this box. */
    static Zone box(AABB box) {
        return of(box, entity -> box.intersects(entity.getBoundingBox()));
    }

    /**
     * The union.
     * <p>
     * The combined bounds are the <b>hull</b> of both boxes, which may be
     * larger than needed; the predicate still answers exactly.
     */
    default Zone or(Zone other) {
        Zone first = this;
        return of(this.bounds().minmax(other.bounds()),
                entity -> first.holds(entity) || other.holds(entity));
    }

    /** The overlap. */
    default Zone and(Zone other) {
        Zone first = this;
        return of(this.bounds().intersect(other.bounds()),
                entity -> first.holds(entity) && other.holds(entity));
    }

    /** This, with {@code cutout} carved out. */
    default Zone not(Zone cutout) {
        Zone first = this;
        // Carving only removes, so this zone's bounds still contain every entity held.
        return of(this.bounds(),
                entity -> first.holds(entity) && !cutout.holds(entity));
    }

    private static double distSqr(AABB box, Vec3 point) {
        // Gap along each axis, 0 when the point lies within the box's span: box x 0..1 and point x
        // 3 give 2.
        double dx = Math.max(Math.max(box.minX - point.x, 0.0), point.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - point.y, 0.0), point.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - point.z, 0.0), point.z - box.maxZ);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Distance ignoring height. */
    private static double flatSqr(AABB box, Vec3 point) {
        double dx = Math.max(Math.max(box.minX - point.x, 0.0), point.x - box.maxX);
        double dz = Math.max(Math.max(box.minZ - point.z, 0.0), point.z - box.maxZ);
        return dx * dx + dz * dz;
    }
}
