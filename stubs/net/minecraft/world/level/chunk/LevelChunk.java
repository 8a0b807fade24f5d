// Stand-in for Minecraft's LevelChunk (net.minecraft.world.level.chunk): a loaded chunk — a view onto its level's blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
  private final Level level;

  public LevelChunk(Level level, ChunkPos pos) {
    super(pos, makeSections(level, pos));
    this.level = level;
  }
  private static LevelChunkSection[] makeSections(Level level, ChunkPos pos) {
    LevelChunkSection[] s = new LevelChunkSection[level.getSectionsCount()];
    for (int i = 0; i < s.length; i++) s[i] = new LevelChunkSection(level, pos.getMinBlockX(), level.getSectionYFromSectionIndex(i) << 4, pos.getMinBlockZ());
    return s;
  }
  public Level getLevel() { return level; }
  /** Light is not computed in the stand-in. */
  public void initializeLightSources() { }
  /** Chunks are views on the level's blocks; nothing separate to save. */
  public void setUnsaved(boolean unsaved) { }
  @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
  @Override public int getHeight() { return level.getHeight(); }
  @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
  @Override public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
    BlockState was = level.getBlockState(pos);
    level.setBlock(pos, state, 0);
    return was;
  }
}
