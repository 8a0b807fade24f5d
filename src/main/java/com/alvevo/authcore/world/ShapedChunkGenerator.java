/*
 * A chunk generator that makes no terrain of its own: during buildSurface it passes each chunk to
 * a shaper looked up by id in a static map, then recomputes the heightmaps from the blocks the
 * shaper placed. The codec stores the biome source and the shaper id, so a dimension keeps its
 * shaper across saves. init must run with the mod bus for the codec to be registered under
 * "shaped", and register fills the shaper map. A shaper registered after its id was first looked
 * up only affects chunks shaped from then on.
 */
package com.alvevo.authcore.world;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.alvevo.authcore.ReAuthCore;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;

/**
 * Чанк-генератор, который только ЛЕПИТ — сами блоки накладывает
 * вызывающий код через {@link ChunkShaper}.
 *
 * Никакого шума, никаких пещер, никакого спавна мобов при генерации.
 * Биом берёт из обычного {@link BiomeSource}.
 */
public final class ShapedChunkGenerator extends ChunkGenerator {

    /** Один codec на всех, форма берётся по id внутри. */
    public static final MapCodec<ShapedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i ->
            i.group(
                    BiomeSource.CODEC.fieldOf("biome_source").forGetter(g -> g.biomeSource),
                    ResourceLocation.CODEC.fieldOf("shaper").forGetter(g -> g.shaperId)
            ).apply(i, ShapedChunkGenerator::new));

    /**
     * Holds the codec registration until init hands it to the mod bus; ids fall under the
     * "reauthcore" namespace.
     */
    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> REGISTER =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "reauthcore");

    /** Формы по id. */
    private static final Map<ResourceLocation, ChunkShaper> SHAPERS = new ConcurrentHashMap<>();

    /**
     * Places no blocks at all, so an id with no registered shaper yields an empty dimension.
     */
    private static final ChunkShaper NOTHING = (chunk, lo, hi, seed) -> {};

    /**
     * Read from the codec's "shaper" field and written back by its getter.
     */
    private final ResourceLocation shaperId;

    private ShapedChunkGenerator(BiomeSource biomes, ResourceLocation shaperId) {
        super(biomes);
        this.shaperId = shaperId;
    }

    /** Регистрирует кодек генератора на шине мода. */
    public static void init(IEventBus modBus) {
        REGISTER.register("shaped", () -> CODEC);
        REGISTER.register(modBus);
    }

    /**
     * Кладёт форму под id.
     */
    public static void register(String id, ChunkShaper shaper) {
        // An id without a namespace is parsed into the default "minecraft" namespace, so "hills"
        // becomes minecraft:hills; registering the same id again replaces the earlier shaper.
        SHAPERS.put(ResourceLocation.parse(id), shaper);
    }

    private ChunkShaper shaper() {
        ChunkShaper s = SHAPERS.get(shaperId);
        if (s == null) {
            ReAuthCore.LOGGER.warn("Shaper {} not registered: this dimension stays empty", shaperId);
            // Putting NOTHING under the missing id means the next lookup finds it, so the warning
            // is logged once per id; a later register with that id overwrites it.
            SHAPERS.put(shaperId, NOTHING); // кричим раз, а не на каждом чанке
            return NOTHING;
        }
        return s;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /* ------------------------------------------------------------------ */
    /*  Форма                                                              */
    /* ------------------------------------------------------------------ */

    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
        // The shaper gets the chunk, its build height bounds and the world seed, so the same seed
        // gives the same shape.
        shaper().shape(chunk, chunk.getMinBuildHeight(), chunk.getMaxBuildHeight(), region.getSeed());
        // карты высот считаем по поставленным блокам
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.MOTION_BLOCKING,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE));
    }

    /* ------------------------------------------------------------------ */
    /*  Ничего лишнего                                                     */
    /* ------------------------------------------------------------------ */

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        // шума нет: форма кладётся в buildSurface
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * No carvers run, so no caves are cut into the shaped blocks.
     */
    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
                             StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    /**
     * Left empty, so chunk generation never spawns mobs.
     */
    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
    }

    @Override
    public int getGenDepth() {
        // With a minimum Y of -64, a depth of 384 makes the generated span end at 320.
        return 384;
    }

    @Override
    public int getSeaLevel() {
        // Equal to the minimum Y, so the sea level sits at the very bottom of the world.
        return -64;
    }

    @Override
    public int getMinY() {
        return -64;
    }

    /* ------------------------------------------------------------------ */
    /*  Высота                                                             */
    /* ------------------------------------------------------------------ */

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Height queries made before a chunk is built come from the shaper's own height function,
        // so they match the placed blocks only if that function agrees with shape.
        return shaper().height(x, z, level.getMinBuildHeight(), level.getMaxBuildHeight());
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        // колонка — сплошной воздух
        BlockState[] air = new BlockState[level.getHeight()];
        // Every entry is air, so a column probe sees no solid block whatever the shaper would
        // place.
        java.util.Arrays.fill(air, Blocks.AIR.defaultBlockState());
        return new NoiseColumn(level.getMinBuildHeight(), air);
    }

    @Override
    public void addDebugScreenInfo(List<String> lines, RandomState random, BlockPos pos) {
        // The debug screen names the shaper id in use for this dimension.
        lines.add("Shaper: " + shaperId);
    }
}
