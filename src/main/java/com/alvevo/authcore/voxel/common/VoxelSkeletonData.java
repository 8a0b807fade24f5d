package com.alvevo.authcore.voxel.common;

import java.util.BitSet;

/**
 * A voxelized skeleton for one body part: which voxels hold bone, and the RGB color of each.
 * Both are indexed through VoxelBodyPart.index; a color of 0 means unset.
 */
public record VoxelSkeletonData(BitSet mask, int[] colors) {

    public BitSet maskCopy() {
        return (BitSet) mask.clone();
    }

    public int[] colorsCopy() {
        return colors.clone();
    }

    /**
     * The stored color, or fallback when the index is outside the table or its color is unset.
     */
    public int colorAt(int index, int fallback) {
        if (index < 0 || index >= colors.length) {
            return fallback;
        }
        int color = colors[index];
        return color != 0 ? color : fallback;
    }
}
