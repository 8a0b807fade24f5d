package com.alvevo.authcore.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.event.TickEvent;

/**
 * Temporarily removed blocks, stored per section. The old contents of a
 * section are kept as a palette plus a packed list of cells, and are put back
 * once the section's time runs out.
 * <ul>
 *   <li>Breaking happens at once.</li>
 *   <li>Carving relights each chunk once, not per block.</li>
 *   <li>Restoring is time-budgeted per tick and waits while a living entity
 *       stands in the cell.</li>
 *   <li>Tracked sections are capped; past the cap new breaks are permanent.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "reauthcore")
public final class TempSections {

    /** Hard ceiling on sections held for one level. */
    public static final int MAX_SECTIONS_PER_LEVEL = 40_000;

    /** Spend at most this long per tick settling sections back. */
    private static final long BACK_BUDGET_NS = 3_000_000; // 3ms

    /** One stored section: a palette plus which cells it holds. */
    static final class Scar {
        // Palette is kept as a plain list but lookup uses a side map so building
        // it does not go quadratic on long-lived scars.
        final List<BlockState> palette = new ArrayList<>();
        /**
         * Kept in step with palette: index.get(s) is the position of s in palette. It is rebuilt
         * by load and never saved.
         */
        final transient Map<BlockState, Integer> index = new HashMap<>();


        /** Cell index (y:4 z:4 x:4) in the high 16 bits and palette index in
         *  the low 16 bits, packed into one int so the broken list is a single
         *  flat array. */
        int[] broken = new int[64];
        /**
         * Used length of broken; entries past n are spare capacity.
         */
        int n;
        /**
         * Game time the scar is due. Every new break in the section pushes it out again.
         */
        long until;
        long order; // creation order — the most recent scar comes back first.


        void add(int at, BlockState was) {
            Integer p = this.index.get(was);
            if (p == null) {
                p = this.palette.size();
                this.palette.add(was);
                this.index.put(was, p);
            }
            // Capacity doubles. A loaded scar has broken.length == n, but load keeps only scars
            // with n > 0, so n * 2 always grows the array.
            if (this.n == this.broken.length) this.broken = Arrays.copyOf(this.broken, this.n * 2);
            // Cell 0x123 with palette entry 5 packs to 0x01230005. The palette index must stay
            // below 65536 to fit the low half.
            this.broken[this.n++] = (at << 16) | p;
        }
    }


    /** All the scars of one level. */
    public static final class Data extends SavedData {

        final Map<Long, Scar> scars = new HashMap<>();


        /**
         * Next creation number for a scar. It is saved so that scars made after a reload still
         * sort as newer.
         */
        long order;
        /** Earliest time any scar can be due — lets a tick that has nothing to do
         *  return after a single comparison. */
        long nextDue;

        static Data load(ServerLevel level, CompoundTag tag) {
            // nextDue is not saved and starts at 0, so the first tick after loading scans every
            // scar and sets it afresh.
            Data d = new Data();
            HolderLookup<Block> blocks = level.holderLookup(Registries.BLOCK);
            d.order = tag.getLong("Order");
            for (Tag e : tag.getList("Scars", Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) e;
                Scar s = new Scar();
                for (Tag p : t.getList("Palette", Tag.TAG_COMPOUND)) {
                    BlockState st = NbtUtils.readBlockState(blocks, (CompoundTag) p);
                    // The index is set before the add so that it matches the list position.
                    s.index.put(st, s.palette.size());
                    s.palette.add(st);
                }
                // The saved array is already trimmed to n, so its length is the count.
                s.broken = t.getIntArray("Broken");
                s.n = s.broken.length;
                s.until = t.getLong("Until");
                s.order = t.getLong("Order");
                // Empty scars are dropped, so a loaded scar never has an empty broken array.
                if (s.n > 0) d.scars.put(t.getLong("Pos"), s);
            }
            return d;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            this.scars.forEach((pos, s) -> {
                // Fully restored scars are not written.
                if (s.n == 0) return;
                CompoundTag t = new CompoundTag();
                t.putLong("Pos", pos);
                ListTag pal = new ListTag();
                for (BlockState st : s.palette) pal.add(NbtUtils.writeBlockState(st));
                t.put("Palette", pal);
                // Trim the spare capacity past n.
                t.put("Broken", new IntArrayTag(Arrays.copyOf(s.broken, s.n)));
                t.putLong("Until", s.until);
                t.putLong("Order", s.order);
                list.add(t);
            });
            tag.put("Scars", list);
            tag.putLong("Order", this.order);
            return tag;
        }
    }

    private TempSections() { }

    static Data data(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, (tag, registries) -> Data.load(level, tag), null),
                "reauthcore_temp_sections");
    }

    /**
     * Cell index within the section: y in bits 8-11, z in bits 4-7, x in bits 0-3. Masking with 15
     * also holds for negative coordinates, e.g. y -1 gives 15.
     */
    private static int at(BlockPos pos) {
        return ((pos.getY() & 15) << 8) | ((pos.getZ() & 15) << 4) | (pos.getX() & 15);
    }


    /**
     * Hide one block until it comes back. {@code false} means nothing was
     * removed (air, unbreakable, fluid).
     */
    public static boolean breakBlock(ServerLevel level, BlockPos pos) {
        return breakBlock(level, pos, false);
    }

    /**
     * Hide one block. Fluids are left alone unless {@code fluids}.
     */
    public static boolean breakBlock(ServerLevel level, BlockPos pos, boolean fluids) {
        BlockState was = level.getBlockState(pos);
        // A negative destroy speed marks an unbreakable block.
        if (was.isAir() || was.getDestroySpeed(level, pos) < 0.0f) return false;


        boolean liquid = !was.getFluidState().isEmpty();
        if (liquid && !fluids) return false;
        if (liquid && was.getBlock() instanceof LiquidBlock
                && !was.getFluidState().isSource()) {
            // Flowing fluid is removed without being stored.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
            return true;
        }

        // When nothing comes back, the block is destroyed for good, without drops.
        if (!TempBlocks.comeBack()) return level.destroyBlock(pos, false);


        // Block entities and cells TempBlocks already holds go through the
        // block layer instead of the palette.
        if (!liquid && (was.hasBlockEntity() || TempBlocks.data(level).places.containsKey(pos)))
            return TempBlocks.breakBlock(level, pos, false);



        Data d = data(level);
        long key = SectionPos.asLong(pos);
        Scar s = d.scars.get(key);
        if (s == null) {
            // Past the cap the block is destroyed for good instead of stored.
            if (d.scars.size() >= MAX_SECTIONS_PER_LEVEL) return level.destroyBlock(pos, false);
            s = new Scar();
            s.order = d.order++;
            d.scars.put(key, s);
        }
        // The whole section waits for its latest break, because each break restarts the timer.
        s.until = level.getGameTime() + TempBlocks.backTicks();
        d.nextDue = Math.min(d.nextDue, s.until);
        // The state is stored before the cell is cleared. This stored state is what settle puts
        // back.
        s.add(at(pos), was);

        // Flags 2|16|32: clients are told, neighbours get no shape update and nothing drops.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
        d.setDirty();
        return true;
    }


    /**
     * Clears columns of one loaded chunk from hi down to lo, both inclusive, and returns the cells
     * cleared. lo and hi are indexed by x + 16 * z and need at least 256 entries. A column with lo
     * > hi is skipped. Returns 0 when the chunk is not loaded. Cells handed to TempBlocks are not
     * counted.
     */
    public static int carveColumns(ServerLevel level, int cx, int cz, int[] lo, int[] hi, boolean fluids) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
        if (chunk == null) return 0;

        boolean keep = TempBlocks.comeBack();

        Data d = data(level);
        Map<BlockPos, List<TempBlocks.Layer>> held = TempBlocks.data(level).places;

        // Block entities and cells TempBlocks already holds cannot go through
        // the palette scar; they are collected and handed to TempBlocks after
        // the carve.
        List<BlockPos> slow = new ArrayList<>();

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // maxY is inclusive, and the column bounds are clamped to the build range.
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight() - 1;
        int n = 0;
        long now = level.getGameTime();

        for (int i = 0; i < 256; i++) {
            if (lo[i] > hi[i]) continue;

            // i = x + 16 * z, e.g. i 37 is x 5, z 2.
            int lx = i & 15, lz = i >> 4;
            for (int y = Math.min(maxY, hi[i]); y >= Math.max(minY, lo[i]); y--) {
                // An empty section sets y to its lowest cell, so the loop's y-- lands in the
                // section below: y 37 becomes 32, then 31.
                LevelChunkSection sec =
                        chunk.getSection(chunk.getSectionIndex(y));
                // Skip the rest of an empty section.
                if (sec.hasOnlyAir()) { y = (y >> 4) << 4; continue; }
                BlockState was = sec.getBlockState(lx, y & 15, lz);
                if (was.isAir()) continue;

                // pos is a mutable cursor set here and read by the checks below.
                if (was.getDestroySpeed(level, pos.set((cx << 4) + lx, y, (cz << 4) + lz)) < 0.0f) continue;
                boolean liquid = !was.getFluidState().isEmpty();
                if (liquid && !fluids) continue;
                boolean flowing = liquid && was.getBlock() instanceof LiquidBlock
                        && !was.getFluidState().isSource();

                // pos is reused, so an immutable copy is queued.
                if (!liquid && (was.hasBlockEntity() || held.containsKey(pos))) { slow.add(pos.immutable()); continue; }

                // Flowing fluid, cells past the cap, and every cell when nothing comes back are
                // cleared without being stored.
                if (keep && !flowing) {
                    long key = SectionPos.asLong(pos);
                    Scar s = d.scars.get(key);
                    if (s == null && d.scars.size() < MAX_SECTIONS_PER_LEVEL) {
                        s = new Scar();
                        s.order = d.order++;
                        d.scars.put(key, s);
                    }
                    if (s != null) {
                        s.until = now + TempBlocks.backTicks();
                        d.nextDue = Math.min(d.nextDue, s.until);
                        s.add(at(pos), was);
                    }
                }
                // Straight into the section — no per-block block entity, no
                // neighbour updates.
                sec.setBlockState(lx, y & 15, lz, Blocks.AIR.defaultBlockState(), false);
                n++;
            }
        }

        // Heightmaps, light and the client copy are refreshed once per chunk, and only if a cell
        // changed.
        if (n > 0) {
            d.setDirty();
            relight(level, chunk);
        }

        // Cells that need the block layer are broken through TempBlocks one by one.
        for (BlockPos b : slow) TempBlocks.breakBlock(level, b, false);

        return n;
    }

    /**
     * Re-light a carved chunk. A block written straight into a section skips
     * the bookkeeping {@link LevelChunk#setBlockState} does — no height map, no
     * light source — so that is redone here.
     * <p>
     * Heightmaps are rebuilt synchronously. Lighting is queued on the light
     * engine; the whole chunk is re-sent to its watchers once it is done.
     */
    private static void relight(ServerLevel level, LevelChunk chunk) {
        ThreadedLevelLightEngine light =
                level.getChunkSource().getLightEngine();

        // Rebuild every heightmap and the chunk's light sources.
        Heightmap.primeHeightmaps(
                chunk, EnumSet.allOf(Heightmap.Types.class));
        chunk.initializeLightSources();

        LevelChunkSection[] sections = chunk.getSections();
        // Tell the light engine which sections are now empty.
        for (int i = 0; i < sections.length; i++)
            light.updateSectionStatus(
                    SectionPos.of(chunk.getPos(), level.getSectionYFromSectionIndex(i)),
                    sections[i].hasOnlyAir());

        // The writes went straight into sections, so the chunk has to be
        // flagged for saving by hand.
        chunk.setUnsaved(true);

        ChunkPos at = chunk.getPos();
        // The callback runs on the server thread, with the server as executor.
        light.lightChunk(chunk, false).thenRunAsync(() -> {
            // Skip if the chunk was unloaded or replaced while lighting ran.
            if (level.getChunkSource().getChunkNow(at.x, at.z) != chunk) return;
            ClientboundLevelChunkWithLightPacket packet =
                    new ClientboundLevelChunkWithLightPacket(
                            chunk, level.getChunkSource().getLightEngine(), null, null);
            for (ServerPlayer p
                    : level.getChunkSource().chunkMap.getPlayers(at, false))
                p.connection.send(packet);
        }, level.getServer());
    }


    /**
     * Make every scar within {@code radius} of {@code at} that was made in the
     * last {@code ticks} ticks due now. Returns the number of sections marked.
     */
    public static int bringBack(ServerLevel level, Vec3 at, double radius, long ticks) {
        Data d = data(level);
        long now = level.getGameTime();
        long from = now - ticks;
        // Widen by 14, just over the 13.86 from a section's centre to its corner, so any section
        // reaching within radius is caught.
        double r = radius + 14.0;
        int n = 0;
        for (Map.Entry<Long, Scar> e : d.scars.entrySet()) {
            Scar s = e.getValue();
            // until minus backTicks() is the time of the scar's latest break, as long as
            // backTicks() still returns what it did then.
            if (s.until - TempBlocks.backTicks() < from) continue;
            if (SectionPos.of(e.getKey()).center().getCenter().distanceToSqr(at) > r * r) continue;
            s.until = now;
            // Due now, so the next tick will not skip settling.
            d.nextDue = now;
            n++;
        }
        return n;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel level : event.getServer().getAllLevels()) settle(level, false);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        lowerAll(event.getServer());
    }

    /** Put everything back now. Called on shutdown. */
    public static void lowerAll(MinecraftServer server) {
        // all ignores due times and standing entities, but scars in unloaded chunks still wait and
        // are saved.
        for (ServerLevel level : server.getAllLevels()) settle(level, true);
    }

    /**
     * Put back every due scar in a loaded chunk, newest first. Unless
     * {@code all}, work stops after {@link #BACK_BUDGET_NS} per tick and cells
     * a living entity stands in wait for a later tick.
     */
    private static void settle(ServerLevel level, boolean all) {
        Data d = data(level);
        if (d.scars.isEmpty()) return;
        long now = level.getGameTime();
        // A tick with nothing due returns here.
        if (!all && now < d.nextDue) return;

        // Newest first, so the most recent cast comes back before the older one
        // it replaced.
        List<Map.Entry<Long, Scar>> due = new ArrayList<>();
        long next = Long.MAX_VALUE;
        for (Map.Entry<Long, Scar> e : d.scars.entrySet()) {
            long k = e.getKey();
            // With all, every scar is due regardless of until.
            if (!all && now < e.getValue().until) {
                next = Math.min(next, e.getValue().until);
                continue;
            }
            // The chunk has to be loaded or the blocks go nowhere.
            if (!level.hasChunk(SectionPos.x(k), SectionPos.z(k))) { next = Math.min(next, now + 20); continue; }
            due.add(e);
        }
        // This is the earliest pending until, or now + 20 when a scar waits on an unloaded chunk.
        // It is Long.MAX_VALUE when nothing is pending, until a new break lowers it.
        d.nextDue = next;
        if (due.isEmpty()) return;
        // Descending order, so the scar made last is settled first.
        due.sort((a, b) -> Long.compare(b.getValue().order, a.getValue().order));

        long t0 = System.nanoTime();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int done = 0;
        for (Map.Entry<Long, Scar> e : due) {
            Scar s = e.getValue();
            BlockPos origin = SectionPos.of(e.getKey()).origin();

            // Boxes of living entities near the section; their cells are not filled.
            List<AABB> standing = new ArrayList<>();
            // With all there is no entity check, so every cell is filled even under a player.
            if (!all) {
                for (LivingEntity l : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(origin).expandTowards(16, 16, 16),
                        LivingEntity::isAlive))
                    standing.add(l.getBoundingBox());
            }

            // Cells come back from the end of broken, so the latest break in a section is undone
            // first. n drops only after a cell is handled, so a blocked cell is retried.
            while (s.n > 0) {
                int v = s.broken[s.n - 1];
                int idx = v >>> 16;
                // Unpacks the cell index the way at() packs it.
                pos.set(origin.getX() + (idx & 15), origin.getY() + ((idx >> 8) & 15), origin.getZ() + ((idx >> 4) & 15));
                BlockState was = s.palette.get(v & 0xFFFF);

                // Only cells that are still air or liquid are filled.
                BlockState here = level.getBlockState(pos);
                // A cell taken by any other block keeps that block, and the stored state is
                // dropped.
                if (here.isAir() || here.getBlock() instanceof LiquidBlock) {
                    AABB cell = new AABB(pos);
                    // A blocked cell stops only this scar; later scars in the list still settle.
                    boolean blocked = false;
                    for (AABB b : standing) if (b.intersects(cell)) { blocked = true; }
                    // Someone stands in the cell: try again next tick.
                    if (blocked) { d.nextDue = Math.min(d.nextDue, now + 1); break; }
                    // No shape updates, so a torch or flower restored before
                    // its support stays in place.
                    level.setBlock(pos, was, Block.UPDATE_CLIENTS
                            | Block.UPDATE_KNOWN_SHAPE);
                }
                s.n--;
                done++;
                // The clock is read only every 64 cells.
                if ((done & 63) == 0 && !all && System.nanoTime() - t0 > BACK_BUDGET_NS) {
                    d.nextDue = now + 1;
                    d.setDirty();
                    // Empty scars are dropped before the early return too.
                    d.scars.values().removeIf(x -> x.n == 0);
                    return;
                }
            }
        }
        d.scars.values().removeIf(x -> x.n == 0);
        d.setDirty();
    }
}
