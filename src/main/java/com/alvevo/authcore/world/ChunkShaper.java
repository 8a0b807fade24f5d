package com.alvevo.authcore.world;

import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Writes blocks into a chunk so a dimension can be a hand-shaped world. Shapers are
 * registered by id with {@link ShapedChunkGenerator#register}.
 */
@FunctionalInterface
public interface ChunkShaper {

    /** Write the blocks of {@code chunk} for this seed, within the height bounds {@code yMin}..{@code yMax}. */
    void shape(ChunkAccess chunk, int yMin, int yMax, long seed);

    /** Surface height at a column. The default returns the lower bound. */
    default int height(int x, int z, int yMin, int yMax) { return yMin; }
}
