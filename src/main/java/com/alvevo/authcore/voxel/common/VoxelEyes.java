/*
 * Measures what fraction of a set of face pixel positions has lost the matching voxel in the front
 * layer of the head shell.
 */
package com.alvevo.authcore.voxel.common;

import java.util.BitSet;
import java.util.List;

public final class VoxelEyes {
    /**
     * Subtracted from both pixel coordinates to move them into head voxel space, so pixel (10, 12)
     * maps to voxel column (2, 4).
     */
    private static final int FACE = 8;

    private VoxelEyes() {
    }

    /** Fraction of the given face pixels whose front head shell voxel is missing; 0 when no pixel is counted. */
    public static float damage(VoxelDamageState state, List<int[]> pixels) {
        if (pixels == null || pixels.isEmpty()) {
            return 0.0F;
        }

        BitSet shell = state.shell(VoxelBodyPart.HEAD);
        int counted = 0;
        int missing = 0;
        for (int[] p : pixels) {
            int i = p[0] - FACE;
            int j = p[1] - FACE;
            // Pixels that fall outside the head's x/y extent are skipped and not counted, so they
            // cannot lower the ratio.
            if (i < 0 || i >= VoxelBodyPart.HEAD.sizeX() || j < 0 || j >= VoxelBodyPart.HEAD.sizeY()) {
                continue;
            }
            counted++;
            // Only the z = 0 layer of the head shell is checked.
            if (!shell.get(VoxelBodyPart.HEAD.index(i, j, 0))) {
                missing++;
            }
        }

        return counted == 0 ? 0.0F : (float) missing / counted;
    }
}
