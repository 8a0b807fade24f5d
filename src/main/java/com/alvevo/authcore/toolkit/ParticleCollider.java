package com.alvevo.authcore.toolkit;

public final class ParticleCollider {

    /** Impacts slower than this rest instead of bouncing. */
    public static final double REST = 0.6;
    /** Safety clamp on the distance travelled in one step. */
    public static final double MAX_MOVE = 4.0;
    /** Maximum slides resolved per call; each slide strips one contact plane's worth of motion. */
    public static final int MAX_CONTACTS = 4;

    private static final double PUSH_OUT = 1.0e-4;

    /** Source of the voxel sections the body collides with. */
    public interface World {
        VoxelSection section(int cx, int cy, int cz);
    }

    /** Mutated in place by {@link #step}. */
    public static final class Body {
        public double x, y, z;
        public double vx, vy, vz;
        public double half = 0.05;

        public int contacts;
        public double nx, ny, nz;
        public double impact;

        public Body() {
        }
    }

    private ParticleCollider() {
    }

    /**
     * Advances {@code body} by one step of its velocity, sliding and bouncing against the collision
     * boxes of the world. Records the number of contacts, the last contact normal and the strongest
     * impact speed.
     */
    public static void step(World world, Body body, double dt, double bounce, double friction) {
        body.contacts = 0;
        body.nx = 0.0;
        body.ny = 0.0;
        body.nz = 0.0;
        body.impact = 0.0;

        double remaining = 1.0;
        // Full 3D distance for this step, vertical motion included. At speed 10 with dt 1 that is
        // 10, so remaining becomes 0.4 and the body travels at most MAX_MOVE.
        double travel = Math.sqrt(body.vx * body.vx + body.vy * body.vy + body.vz * body.vz) * dt;
        if (travel > MAX_MOVE) {
            remaining = MAX_MOVE / travel;
        }

        BoxSweep.Hit scratch = new BoxSweep.Hit();
        BoxSweep.Hit best = new BoxSweep.Hit();
        // At most MAX_CONTACTS slides per call. Any motion still left after the last pass is
        // dropped, and the body stays where the last contact put it.
        for (int pass = 0; pass < MAX_CONTACTS && remaining > 1.0e-6; pass++) {
            double dx = body.vx * dt * remaining;
            double dy = body.vy * dt * remaining;
            double dz = body.vz * dt * remaining;

            // A clear path applies the whole remaining move and ends the step. The contact fields
            // keep what earlier passes recorded.
            if (!firstHit(world, body, dx, dy, dz, scratch, best)) {
                body.x += dx;
                body.y += dy;
                body.z += dz;
                return;
            }

            // Move up to contact and back off the surface, then slide: remove the normal component.
            body.x += dx * best.t + best.nx * PUSH_OUT;
            body.y += dy * best.t + best.ny * PUSH_OUT;
            body.z += dz * best.t + best.nz * PUSH_OUT;
            // Only the unused fraction carries into the next pass. A hit at t = 0.25 leaves 0.75
            // of what remained.
            remaining *= 1.0 - best.t;

            // Velocity along the contact normal. Only a negative value, meaning motion into the
            // surface, counts as a contact and changes velocity.
            double vn = body.vx * best.nx + body.vy * best.ny + body.vz * best.nz;
            if (vn < 0.0) {
                body.contacts++;
                body.nx = best.nx;
                body.ny = best.ny;
                body.nz = best.nz;
                body.impact = Math.max(body.impact, -vn);

                // Compared in velocity units, not per-step distance. Impacts slower than REST lose
                // their normal component entirely instead of bouncing.
                double restitution = -vn < REST ? 0.0 : bounce;
                double along = 1.0 - friction;
                // The tangential part is scaled by 1 - friction, and the normal part is reversed
                // times restitution. With vn = -2 and bounce 0.5, the new normal speed is +1;
                // friction 1 stops all sliding.
                body.vx = (body.vx - vn * best.nx) * along - restitution * vn * best.nx;
                body.vy = (body.vy - vn * best.ny) * along - restitution * vn * best.ny;
                body.vz = (body.vz - vn * best.nz) * along - restitution * vn * best.nz;
            }
        }
    }

    private static boolean firstHit(World world, Body body, double dx, double dy, double dz,
            BoxSweep.Hit scratch, BoxSweep.Hit best) {
        // Widens the scanned cell range past the swept box so surfaces the body has just been
        // pushed off are still tested.
        double slop = 0.02;
        double extent = body.half;
        int minX = (int) Math.floor(Math.min(body.x, body.x + dx) - extent - slop);
        int maxX = (int) Math.floor(Math.max(body.x, body.x + dx) + extent + slop);
        int minY = (int) Math.floor(Math.min(body.y, body.y + dy) - extent - slop);
        int maxY = (int) Math.floor(Math.max(body.y, body.y + dy) + extent + slop);
        int minZ = (int) Math.floor(Math.min(body.z, body.z + dz) - extent - slop);
        int maxZ = (int) Math.floor(Math.max(body.z, body.z + dz) + extent + slop);

        boolean found = false;
        best.t = Double.MAX_VALUE;
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    // The shift floor-divides by 16 for negative coordinates too (-1 >> 4 is -1).
                    // The world must return a section, EMPTY included, for every coordinate.
                    VoxelSection section = world.section(x >> 4, y >> 4, z >> 4);
                    double[] boxes = section.boxes(VoxelSection.cell(x, y, z));
                    // Boxes are flat runs of six values: min x, y, z, then max x, y, z, relative
                    // to the cell origin.
                    for (int i = 0; i < boxes.length; i += 6) {
                        if (BoxSweep.cast(body.x, body.y, body.z, extent, extent, extent, dx, dy, dz,
                                x + boxes[i], y + boxes[i + 1], z + boxes[i + 2],
                                x + boxes[i + 3], y + boxes[i + 4], z + boxes[i + 5], scratch)
                                && scratch.t < best.t) {
                            best.t = scratch.t;
                            best.nx = scratch.nx;
                            best.ny = scratch.ny;
                            best.nz = scratch.nz;
                            found = true;
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Surface a downward scan would land on: scanning blocks down from {@code y} in the column
     * {@code (x, z)}, the highest collision-box top under the point that lies at or below {@code y}
     * and no more than {@code maxFall} below it, or NaN if there is none.
     */
    public static double groundTop(World world, double x, double y, double z, double maxFall) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        double sx = x - bx;
        double sz = z - bz;

        int startCy = (int) Math.floor(y);
        int floorCy = (int) Math.floor(y - maxFall);
        // Cells are scanned top down, so the first cell with a qualifying top gives the highest
        // surface within maxFall.
        for (int cy = startCy; cy >= floorCy; cy--) {
            VoxelSection section = world.section(bx >> 4, cy >> 4, bz >> 4);
            double[] boxes = section.boxes(VoxelSection.cell(bx, cy, bz));

            double top = Double.NaN;
            for (int i = 0; i < boxes.length; i += 6) {
                // Only the horizontal footprint is tested, with edges inclusive.
                if (sx < boxes[i] || sx > boxes[i + 3] || sz < boxes[i + 2] || sz > boxes[i + 5]) {
                    continue;
                }
                double solid = cy + boxes[i + 4];
                // The 1e-6 tolerance lets a point resting exactly on a top still find it.
                if (solid <= y + 1.0e-6 && solid >= y - maxFall && (Double.isNaN(top) || solid > top)) {
                    top = solid;
                }
            }
            if (!Double.isNaN(top)) {
                return top;
            }
        }
        return Double.NaN;
    }
}
