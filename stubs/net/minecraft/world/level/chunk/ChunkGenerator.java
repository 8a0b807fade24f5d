// Stand-in for Minecraft's ChunkGenerator (net.minecraft.world.level.chunk): the generation contract a custom generator implements (the stand-in generates no terrain itself).
package net.minecraft.world.level.chunk;

import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

public abstract class ChunkGenerator {
  protected final BiomeSource biomeSource;

  public ChunkGenerator(BiomeSource biomeSource) { this.biomeSource = biomeSource; }

  protected abstract MapCodec<? extends ChunkGenerator> codec();
  public abstract void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk);
  public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk);
  public abstract void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures,
                                    ChunkAccess chunk, GenerationStep.Carving step);
  public abstract void spawnOriginalMobs(WorldGenRegion region);
  public abstract int getGenDepth();
  public abstract int getSeaLevel();
  public abstract int getMinY();
  public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);
  public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random);
  public abstract void addDebugScreenInfo(List<String> lines, RandomState random, BlockPos pos);
}
