package com.alvevo.authcore.toolkit;

/**
 * Ward volume. For a dome {@code a} is the radius; for a wall {@code a} is the facing angle,
 * {@code b} the offset along it, {@code c} the half width and {@code d} the height.
 */
public record WardShape(int kind, double a, double b, double c, double d) {

    public static final int DOME = 0;
    public static final int WALL = 1;
    public static final int EVERYWHERE = 2;

    /** Allowed distance from the wall's plane, each side. */
    private static final double WALL_DEPTH = 1.5;

    public static WardShape dome(double radius) {
        return new WardShape(DOME, radius, 0.0, 0.0, 0.0);
    }

    public static WardShape wall(double facingYaw, double offset, double halfWidth, double height) {
        return new WardShape(WALL, facingYaw, offset, halfWidth, height);
    }

    public static WardShape everywhere() {
        return new WardShape(EVERYWHERE, 0.0, 0.0, 0.0, 0.0);
    }

    /** {@code true} if {@code (x, y, z)} relative to the ward's base is inside the working. */
    public boolean holds(double x, double y, double z) {
        return switch (kind) {
            // The surface counts as inside.
            case DOME -> x * x + y * y + z * z <= a * a;
            case WALL -> {
                // The angle is in radians. The facing normal is (cos a, sin a) in the XZ plane.
                double nx = Math.cos(a);
                double nz = Math.sin(a);
                // depth is the distance along the facing and side is the distance along the wall.
                // With a = 0, point (3, 0, 2) has depth 3 and side 2.
                double depth = x * nx + z * nz;
                double side = -x * nz + z * nx;
                // A slab WALL_DEPTH thick on each side of offset b, reaching from one block below
                // the base up to height d.
                yield Math.abs(depth - b) <= WALL_DEPTH
                        && Math.abs(side) <= c
                        && y >= -1.0 && y <= d;
            }
            // EVERYWHERE, and any unrecognised kind, holds every point.
            default -> true;
        };
    }

    /**
     * Distance from point {@code (px, py, pz)} to the line through {@code o} along unit {@code u}.
     */
    public static double toLine(double px, double py, double pz,
                                double ox, double oy, double oz,
                                double uxDir, double uyDir, double uzDir) {
        double vx = px - ox;
        double vy = py - oy;
        double vz = pz - oz;
        // u must be unit length; otherwise along is scaled and the perpendicular part is wrong.
        double along = vx * uxDir + vy * uyDir + vz * uzDir;
        double perpX = vx - uxDir * along;
        double perpY = vy - uyDir * along;
        double perpZ = vz - uzDir * along;
        return Math.sqrt(perpX * perpX + perpY * perpY + perpZ * perpZ);
    }
}
