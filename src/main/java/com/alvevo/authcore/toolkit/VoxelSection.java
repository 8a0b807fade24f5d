/*
 * Stores the solid sub-boxes of a 16×16×16 block of voxels, with each cell holding a short index
 * into a palette of box arrays. A Builder fills cells through put and then freezes them with
 * build. Readers pack a position with cell and pass the result to boxes.
 */
package com.alvevo.authcore.toolkit;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public final class VoxelSection {

    private static final double[] NONE = new double[0];

    /** The answer for every section that contains nothing solid. */
    public static final VoxelSection EMPTY = new VoxelSection(new double[][]{NONE}, null);

    private final double[][] palette;
    private final short[] cells;

    private VoxelSection(double[][] palette, short[] cells) {
        this.palette = palette;
        this.cells = cells;
    }

    public static int cell(int x, int y, int z) {
        // Keeps the low four bits of each coordinate, so world coordinates can be passed directly:
        // (17, 2, 3) gives 2<<8 | 3<<4 | 1 = 561.
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }

    /** The solid sub-boxes inside this voxel, as shared array — never mutate the result. */
    public double[] boxes(int cell) {
        // Null cells marks EMPTY, whose only palette entry is the empty array, so every cell reads
        // as holding nothing.
        return cells == null ? palette[0] : palette[cells[cell]];
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<double[]> palette = new ArrayList<double[]>();
        private final IdentityHashMap<double[], Integer> index = new IdentityHashMap<double[], Integer>();
        /**
         * Zero, the default, points each cell that is never put at the empty array in slot 0.
         */
        private final short[] cells = new short[4096];
        private boolean any;

        private Builder() {
            palette.add(NONE);
            index.put(NONE, 0);
        }

        public Builder put(int cell, double[] boxes) {
            if (boxes == null || boxes.length == 0) {
                return this;
            }
            // Lookup is by identity, so equal arrays that are separate objects get separate
            // palette slots.
            Integer entry = index.get(boxes);
            if (entry == null) {
                entry = palette.size();
                palette.add(boxes);
                index.put(boxes, entry);
            }
            cells[cell] = entry.shortValue();
            any = true;
            return this;
        }

        public VoxelSection build() {
            // A builder that never received boxes returns the shared EMPTY, which is what
            // isEmpty's identity check relies on.
            return any ? new VoxelSection(palette.toArray(new double[0][]), cells) : EMPTY;
        }
    }
}
