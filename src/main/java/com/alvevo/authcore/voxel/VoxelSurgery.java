package com.alvevo.authcore.voxel;

import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelDamageState;

import java.util.BitSet;

/**
 * Chirurgia dei voxel distruggibili.
 *
 * <ul>
 * <li>{@link #carve} - ferita: spegne i voxel per hash normalizzato (shell prima, poi flesh);
 * selezione deterministica.</li>
 * </ul>
 */
public final class VoxelSurgery {
    /**
     * Static helpers only; never instantiated.
     */
    private VoxelSurgery() {}
    
    /** Spegne fino a {@code n} voxel di {@code part}: prima shell, poi flesh. Ritorna quanti ne ha spenti. */
    public static int carve(VoxelDamageState state, VoxelBodyPart part, int n) {
        // Shell is carved first. Flesh gets only the remaining budget: with n=10 and 4 lit shell
        // voxels, flesh loses at most 6.
        int persi = spegni(state.shell(part), part, n);
        if (persi < n) {
            persi += spegni(state.flesh(part), part, n - persi);
        }
        return persi;
    }
    
    /** Spegne fino a {@code n} bit accesi di {@code selectedMask} per hash normalizzato crescente. */
    private static int spegni(BitSet selectedMask, VoxelBodyPart part, int n) {
        int persi = 0;
        // Threshold passes at 0, 0.05, 0.10 and so on up to 1 remove low-hash voxels first. Within
        // one 0.05 band the lower bit index goes first, so the same state always loses the same
        // voxels. The passes are counted, so the last one is 1 and not a sum just above it.
        for (int passo = 0; persi < n && passo <= 20; passo++) {
            double soglia = passo * 0.05D;
            for (int bit = selectedMask.nextSetBit(0); bit >= 0 && persi < n; bit = selectedMask.nextSetBit(bit + 1)) {
                if (VoxelDamageState.normalizedHashFor(part, bit) <= soglia) {
                    // Clears the bit in the mask returned by the state, so the loss persists in
                    // that state.
                    selectedMask.clear(bit);
                    persi++;
                }
            }
        }
        return persi;
    }
}
