package com.alvevo.authcore.client.fx;

import com.alvevo.authcore.toolkit.ParticleCollider;
import com.alvevo.authcore.toolkit.VoxelSection;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Cached collision voxels of the client level for the particle collider. Sections are built
 *  only from chunks that are already loaded ({@code getChunkNow}), at most {@code MAX_BUILDS}
 *  per game tick, and rebuilt once stale. */
public final class ClientVoxels implements ParticleCollider.World {

    /** Unused sections are dropped after this many game ticks. */
    private static final int IDLE = 200;
    /** Sections older than this rebuild on next access, so block changes eventually show. */
    private static final int STALE = 40;
    /** Max new sections built per game tick. Cached hits ignore this and are served freely. */
    private static final int MAX_BUILDS = 6;

    private static final ClientVoxels INSTANCE = new ClientVoxels();

    public static ParticleCollider.World world() { return INSTANCE; }

    private static final class Entry {
        final VoxelSection section;
        final long built;
        long used;
        Entry(VoxelSection section, long tick) { this.section = section; this.built = tick; this.used = tick; }
    }

    private final Long2ObjectOpenHashMap<Entry> sections = new Long2ObjectOpenHashMap<>();
    /** Flattened collision shapes shared per block state. */
    private final Map<BlockState, double[]> shapes = new HashMap<>();
    private ClientLevel level;
    private long swept;
    private long budgetTick = Long.MIN_VALUE;
    private int built;

    private ClientVoxels() {}

    @Override
    public VoxelSection section(int sx, int sy, int sz) {
        ClientLevel now = Minecraft.getInstance().level;
        if (now == null) return VoxelSection.EMPTY;
        long tick = now.getGameTime();
        // Both caches belong to one level and are emptied when the level changes.
        if (now != this.level) { this.level = now; this.sections.clear(); this.shapes.clear(); this.swept = tick; }

        // Sweeps at most every 100 ticks. An entry unused for more than IDLE ticks is dropped even
        // if it is still fresh.
        if (tick - this.swept >= 100) {
            this.swept = tick;
            this.sections.values().removeIf(e -> tick - e.used > IDLE);
        }

        // Section coordinates are packed with the block-position encoding as a map key.
        long key = BlockPos.asLong(sx, sy, sz);
        Entry entry = this.sections.get(key);
        if (entry != null && tick - entry.built < STALE) { entry.used = tick; return entry.section; }

        // First build (or a stale refresh): honor the per-tick budget so a burst spreads out.
        if (tick != this.budgetTick) { this.budgetTick = tick; this.built = 0; }
        // Over budget, a stale section is still served rather than nothing. A section never built
        // comes back empty and is not cached, so it is tried again later.
        if (this.built >= MAX_BUILDS) return entry != null ? entry.section : VoxelSection.EMPTY;

        // Only already loaded chunks are read; a missing chunk yields an empty section.
        LevelChunk chunk = now.getChunkSource().getChunkNow(sx, sz);
        // A missing chunk does not use budget and is not cached, so it is retried on the next
        // call.
        if (chunk == null) return VoxelSection.EMPTY;
        this.built++;
        VoxelSection fresh = build(now, chunk, sx, sy, sz);
        this.sections.put(key, new Entry(fresh, tick));
        return fresh;
    }

    private VoxelSection build(ClientLevel world, LevelChunk chunk, int sx, int sy, int sz) {
        // sy counts sections from the world bottom; the chunk array starts at getMinSection.
        int index = sy - world.getMinSection();
        if (index < 0 || index >= chunk.getSections().length) return VoxelSection.EMPTY;
        LevelChunkSection section = chunk.getSection(index);
        if (section.hasOnlyAir()) return VoxelSection.EMPTY;

        VoxelSection.Builder builder = VoxelSection.builder();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            BlockState state = section.getBlockState(x, y, z);
            if (state.isAir()) continue;
            // World block position of the cell, e.g. section x 2, cell x 5 gives block x 37.
            pos.set(sx * 16 + x, sy * 16 + y, sz * 16 + z);
            double[] xyz = perCell(state, world, pos)
                ? flatten(state.getCollisionShape(world, pos))
                : this.shapes.computeIfAbsent(state, s -> flatten(s.getCollisionShape(world, pos)));
            builder.put(VoxelSection.cell(x, y, z), xyz);
        }
        return builder.build();
    }

    /** States with a block entity or a position offset get their shape per cell instead of
     *  the shared per-state cache. */
    private static boolean perCell(BlockState state, ClientLevel world, BlockPos pos) {
        return state.hasBlockEntity() || state.getOffset(world, pos) != Vec3.ZERO;
    }

    private static double[] flatten(VoxelShape shape) {
        // Six doubles per box in min-then-max order; a full cube gives [0,0,0,1,1,1]. An empty
        // shape gives an empty array.
        if (shape.isEmpty()) return new double[0];
        List<AABB> boxes = new ArrayList<>(shape.toAabbs());
        double[] flat = new double[boxes.size() * 6];
        for (int i = 0; i < boxes.size(); i++) {
            AABB b = boxes.get(i);
            flat[i * 6] = b.minX; flat[i * 6 + 1] = b.minY; flat[i * 6 + 2] = b.minZ;
            flat[i * 6 + 3] = b.maxX; flat[i * 6 + 4] = b.maxY; flat[i * 6 + 5] = b.maxZ;
        }
        return flat;
    }
}
