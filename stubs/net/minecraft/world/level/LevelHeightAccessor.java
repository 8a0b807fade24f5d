// Stand-in for Minecraft's LevelHeightAccessor (net.minecraft.world.level): build height and section indexing (overworld -64..320).
package net.minecraft.world.level;

public interface LevelHeightAccessor {
  /**
   * Fixed to the overworld range for every level; in Minecraft each implementer supplies its own
   * heights.
   */
  default int getMinBuildHeight() { return -64; }
  default int getHeight() { return 384; }
  default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
  default int getMinSection() { return getMinBuildHeight() >> 4; }
  default int getMaxSection() { return ((getMaxBuildHeight() - 1) >> 4) + 1; }
  default int getSectionsCount() { return getMaxSection() - getMinSection(); }
  default int getSectionIndex(int y) { return (y >> 4) - getMinSection(); }
  default int getSectionIndexFromSectionY(int sy) { return sy - getMinSection(); }
  default int getSectionYFromSectionIndex(int i) { return i + getMinSection(); }
  default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
}
