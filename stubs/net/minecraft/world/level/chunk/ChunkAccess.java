// Stand-in for Minecraft's ChunkAccess (net.minecraft.world.level.chunk): a chunk column of sections.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess implements BlockGetter, LevelHeightAccessor {
  protected final ChunkPos chunkPos;
  protected final LevelChunkSection[] sections;

  protected ChunkAccess(ChunkPos pos, LevelChunkSection[] sections) { this.chunkPos = pos; this.sections = sections; }
  public ChunkPos getPos() { return chunkPos; }
  public LevelChunkSection[] getSections() { return sections; }
  public LevelChunkSection getSection(int index) { return sections[index]; }
  public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean moved);
}
