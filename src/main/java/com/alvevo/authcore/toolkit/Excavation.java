package com.alvevo.authcore.toolkit;

import java.util.ArrayList;
import java.util.List;

/**
 * A pit dug under a centre, layer by layer from the top down to {@code bottom}: each layer
 * visits the columns of a disc of {@code radius} around the centre and removes the blocks the
 * caller allows. The caller owns the world (bounds, surface height, breakability, removal)
 * through {@link Ground}; this owns the order, the shape and the resume.
 *
 * <p>With {@code maxBlocks > 0} the pit is limited to roughly the {@code maxBlocks}
 * breakable blocks closest to the centre: before digging, all breakable blocks are binned by
 * distance in quarter-block steps, and digging stops at the first bin that would exceed the
 * limit, taking only the leftover count from that edge bin.
 *
 * <p>Persistent: {@link #save} / {@link #load} carry where the dig got to, including the
 * computed reach.
 */
public final class Excavation {

    /** The world, from the excavation's side. */
    public interface Ground {
        /** Whether the column at {@code (x, z)} may be dug at all. */
        boolean inBounds(int x, int z);
        /** The column's top: cells at this height and above are never dug. */
        int top(int x, int z);
        /** Whether the block may be removed. */
        boolean canBreak(int x, int y, int z);
        /** A breakable block becomes air (or whatever the caller's removal does). */
        void remove(int x, int y, int z);
    }

    private final int cx, cy, cz, radius, bottom, maxBlocks;
    /** One column per XZ cell of the disc: built once, in reading order. */
    private int[] xs, zs, tops;
    private int y = Integer.MAX_VALUE;      // lazy: lowered to the highest column top minus one on the first tick
    private int column, broken;
    /** How many blocks may still be taken from the bin at {@link #reach}. */
    private int edgeLeft;

    /** The distance the dig stops at. {@code < 0}: not yet computed ({@link #load} carries it
     *  forward in milli-blocks; {@code Double.MAX_VALUE} means no limit). */
    private double reach = -1;

    public Excavation(int cx, int cy, int cz, int radius, int bottom, int maxBlocks) {
        this.cx = cx; this.cy = cy; this.cz = cz;
        this.radius = radius;
        this.bottom = bottom;
        this.maxBlocks = maxBlocks;
    }

    public int broken() { return broken; }

    // ============================ step ============================

    /** Visits up to {@code budget} more cells below their column tops. Returns {@code true} once the pit is finished. */
    public boolean tick(Ground g, int budget) {
        // Columns are not saved, so they are rebuilt on the first tick after load as well.
        if (xs == null) findColumns(g);
        // This must run after findColumns, because findReach reads y and tops.
        if (reach < 0) {
            // shape the pit once, lazily: only a block limit needs a reach
            reach = maxBlocks > 0 ? findReach(g) : Double.MAX_VALUE;
        }
        while (y >= bottom && budget > 0) {
            if (column >= xs.length) { column = 0; y--; continue; }
            int i = column++;
            if (y >= tops[i]) continue;             // above this column's top: nothing to dig, costs nothing
            // The budget counts visited cells, not removals, so unbreakable cells below a top
            // still use it up.
            budget--;
            if (g.canBreak(xs[i], y, zs[i])) {
                double d = distance(xs[i], y, zs[i]);
                // Bin b covers distances [b/4, b/4 + 0.25). With a reach of 2.5, a block at 2.6 is
                // in the edge bin and one at 2.8 is beyond the pit.
                if (d >= reach + 0.25) continue;    // past the shape
                if (d >= reach) {
                    // the edge bin: only its leftover count may go
                    if (edgeLeft <= 0) continue;
                    edgeLeft--;
                }
                g.remove(xs[i], y, zs[i]);
                broken++;
                // Setting y below bottom ends the loop, and the tick returns true.
                if (maxBlocks > 0 && broken >= maxBlocks) y = bottom - 1;   // limit reached: the pit is done
            }
        }
        return y < bottom;
    }

    /** The euclidean distance from the centre, one place for the reach test. */
    private double distance(int x, int yy, int z) {
        double dx = x - cx, dy = yy - cy, dz = z - cz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Enumerates the disc's in-bounds columns once, records each column's top, and starts
     *  the dig no higher than the highest top minus one. */
    private void findColumns(Ground g) {
        List<int[]> cols = new ArrayList<>();
        // The extra half block rounds the disc. For radius 2, r2 is 6.25, so offset (2,1) at 5 is
        // dug and (2,2) at 8 is not.
        double r2 = (radius + 0.5) * (radius + 0.5);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > r2) continue;
                if (g.inBounds(cx + dx, cz + dz)) cols.add(new int[]{cx + dx, cz + dz});
            }
        }
        xs = new int[cols.size()];
        zs = new int[cols.size()];
        tops = new int[cols.size()];
        // With no in-bounds columns, the start stays at bottom - 1 and the first tick reports the
        // pit as finished.
        int from = bottom - 1;
        for (int i = 0; i < xs.length; i++) {
            xs[i] = cols.get(i)[0];
            zs[i] = cols.get(i)[1];
            tops[i] = g.top(xs[i], zs[i]);
            from = Math.max(from, tops[i] - 1);
        }
        // Math.min keeps a level restored by load. Only the initial Integer.MAX_VALUE, or a level
        // above every column top, is lowered here.
        y = Math.min(y, from);
    }

    /** The distance the limit stops at: every breakable block still to dig is binned by
     *  distance in quarter blocks, and the first bin that would exceed {@link #maxBlocks}
     *  becomes the edge, with {@link #edgeLeft} set to what may still be taken from it. */
    private double findReach(Ground g) {
        int v = Math.max(Math.abs(y - cy), Math.abs(cy - bottom)) + 1;
        // This counts enough quarter-block bins for the farthest cell. For radius 3 and v = 5 it
        // is sqrt(16 + 25) * 4 ≈ 25.6, giving 25 + 2 = 27 bins.
        int binCount = ((int) (Math.sqrt((radius + 1.0) * (radius + 1.0) + v * (double) v) * 4)) + 2;
        int[] bins = new int[binCount];
        for (int i = 0; i < xs.length; i++) {
            for (int yy = Math.min(y, tops[i] - 1); yy >= bottom; yy--) {
                if (!g.canBreak(xs[i], yy, zs[i])) continue;
                // The bin is floor(distance * 4), so a distance of 2.6 falls in bin 10.
                int b = (int) (distance(xs[i], yy, zs[i]) * 4);
                if (b < binCount) bins[b]++;
            }
        }
        int total = 0;
        for (int b = 0; b < binCount; b++) {
            // Example: maxBlocks 10 with bins of 4, 5 and 3. The third bin would bring the total
            // to 12, so reach is 0.5 and edgeLeft is 1.
            if (total + bins[b] > maxBlocks) {
                edgeLeft = maxBlocks - total;
                return b / 4.0;
            }
            total += bins[b];
        }
        return Double.MAX_VALUE;                    // the limit covers every block: no reach cap
    }

    // ============================ save ============================

    /** Where the dig is: the current level, the column cursor, the count, the leftover edge and
     *  the reach in milli-blocks ({@code -1} not computed, {@code Integer.MAX_VALUE} no cap). */
    public int[] save() {
        return new int[]{y == Integer.MAX_VALUE ? Integer.MAX_VALUE : y,
            column, broken, edgeLeft,
            reach < 0 ? -1 : (reach == Double.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.round(reach * 1000))};
    }

    /** Restores {@link #save()}: a finished pit stays finished, a half-dug one resumes where it
     *  left off, and a saved reach is carried forward, not recomputed. Arrays shorter than five
     *  elements are ignored. */
    public void load(int[] s) {
        // On a null or short array, the current state is left untouched.
        if (s == null || s.length < 5) return;
        y = s[0];
        column = s[1];
        broken = s[2];
        edgeLeft = s[3];
        reach = s[4] < 0 ? -1 : (s[4] == Integer.MAX_VALUE ? Double.MAX_VALUE : s[4] / 1000.0);
    }
}
