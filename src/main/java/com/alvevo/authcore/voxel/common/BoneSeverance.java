/*
 * Decides whether a voxel skeleton, held as a flat bit set, has been split into separate pieces
 * along Y. The bits are scanned one Y layer at a time from the bottom up, tracking whether bone
 * has been seen and whether an empty layer followed it.
 */
package com.alvevo.authcore.voxel.common;

import java.util.BitSet;

public final class BoneSeverance {
    private BoneSeverance() {
    }

    /**
     * A skeleton counts as severed when it is empty or when a bone-free Y layer lies between two
     * layers that still contain bone.
     */
    public static boolean severed(BitSet skeleton, int sizeX, int sizeY, int sizeZ) {
        if (skeleton.isEmpty()) {
            return true;
        }
        boolean sawBoneBeforeGap = false;
        boolean inGapAfterBone = false;
        for (int y = 0; y < sizeY; y++) {
            if (layerHasBone(skeleton, sizeX, sizeY, sizeZ, y)) {
                // Layers 0 and 2 with bone and layer 1 empty return true on reaching layer 2;
                // empty layers only below or above all bone never trigger this.
                if (sawBoneBeforeGap && inGapAfterBone) {
                    return true;
                }
                sawBoneBeforeGap = true;
                inGapAfterBone = false;
            } else if (sawBoneBeforeGap) {
                inGapAfterBone = true;
            }
        }
        return false;
    }

    private static boolean layerHasBone(BitSet skeleton, int sizeX, int sizeY, int sizeZ, int y) {
        for (int z = 0; z < sizeZ; z++) {
            for (int x = 0; x < sizeX; x++) {
                // The flat index is x + sizeX * (y + sizeY * z), so X varies fastest, then Y, then
                // Z.
                if (skeleton.get(x + sizeX * (y + sizeY * z))) {
                    return true;
                }
            }
        }
        return false;
    }
}
