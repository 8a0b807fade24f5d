package com.alvevo.authcore.world;

import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.ReAuthCore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.event.TickEvent;

/**
 * Temporary block changes. Every write here goes through {@link #raise},
 * {@link #turn} or {@link #breakBlock}, keeps a stack of what was underneath,
 * and is put back on its own once its time runs out.
 */
@EventBusSubscriber(modid = "reauthcore")
public final class TempBlocks {
    private TempBlocks() {}

    /** Most places tracked per level before broken blocks are destroyed for good. */
    public static final int MAX_PER_LEVEL = 200000;
    /** Places put back per tick per level. */
    private static final int BACK_PER_TICK = 256;

    /** States that still count as ours when they differ from the recorded layer. */
    public static final List<Predicate<BlockState>> TEMPORARY = new CopyOnWriteArrayList<>();

    /** One layer of a place: the block set, what was under it, and the tick it goes away. */
    static final class Layer {
        final BlockState state;
        BlockState under;
        CompoundTag underBe;
        final long until;
        final long order;

        Layer(BlockState state, BlockState under, CompoundTag underBe, long until, long order) {
            this.state = state;
            this.under = under;
            this.underBe = underBe;
            this.until = until;
            this.order = order;
        }
    }

    public static final class Data extends SavedData {
        final Map<BlockPos, List<Layer>> places = new HashMap<>();
        long order;
        /**
         * Not saved: after loading it is 0, which forces a full scan that recomputes it.
         */
        long nextDue;

        static Data load(ServerLevel level, CompoundTag tag) {
            Data d = new Data();
            HolderLookup<Block> blocks = level.holderLookup(Registries.BLOCK);
            d.order = tag.getLong("Order");
            for (Tag e : tag.getList("Places", Tag.TAG_COMPOUND)) {
                CompoundTag p = (CompoundTag) e;
                List<Layer> layers = new ArrayList<>();
                for (Tag l : p.getList("Layers", Tag.TAG_COMPOUND)) {
                    CompoundTag t = (CompoundTag) l;
                    layers.add(new Layer(
                            NbtUtils.readBlockState(blocks, t.getCompound("State")),
                            NbtUtils.readBlockState(blocks, t.getCompound("Under")),
                            t.contains("UnderBe") ? t.getCompound("UnderBe") : null,
                            t.getLong("Until"),
                            t.getLong("Order")));
                }
                // Places without layers are not kept.
                if (!layers.isEmpty()) d.places.put(BlockPos.of(p.getLong("Pos")), layers);
            }
            return d;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            places.forEach((pos, layers) -> {
                CompoundTag p = new CompoundTag();
                p.putLong("Pos", pos.asLong());
                ListTag ls = new ListTag();
                for (Layer l : layers) {
                    CompoundTag t = new CompoundTag();
                    t.put("State", NbtUtils.writeBlockState(l.state));
                    t.put("Under", NbtUtils.writeBlockState(l.under));
                    // Absent on load means no block entity, which reads back as null.
                    if (l.underBe != null) t.put("UnderBe", l.underBe);
                    t.putLong("Until", l.until);
                    t.putLong("Order", l.order);
                    ls.add(t);
                }
                p.put("Layers", ls);
                list.add(p);
            });
            tag.put("Places", list);
            tag.putLong("Order", order);
            return tag;
        }
    }

    static Data data(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, (t, r) -> Data.load(level, t), null),
                "reauthcore_temp_blocks");
    }

    public static boolean comeBack() {
        return CoreConfig.BLOCKS_COME_BACK.get();
    }

    public static int backTicks() {
        // Seconds to ticks at 20 ticks a second, e.g. 30 s is 600 ticks.
        return CoreConfig.BLOCKS_COME_BACK_SECONDS.get() * 20;
    }

    /**
     * Breaks a block so that it comes back after the configured delay, block
     * entity included. Air, unbreakable blocks and blocks holding fluid are left
     * alone; without coming back, or when the level is full, the block is
     * destroyed without drops.
     */
    public static boolean breakBlock(ServerLevel level, BlockPos pos, boolean effects) {
        BlockState was = level.getBlockState(pos);
        // A negative destroy speed marks an unbreakable block; a non-empty fluid state covers
        // waterlogged blocks.
        if (was.isAir() || was.getDestroySpeed(level, pos) < 0 || !was.getFluidState().isEmpty()) return false;
        Data d = data(level);
        // The limit counts places, not layers, and is checked only here. Past it, the block is
        // destroyed without drops and is not tracked.
        if (!comeBack() || d.places.size() >= MAX_PER_LEVEL) return level.destroyBlock(pos, false);

        BlockPos p = pos.immutable();
        CompoundTag be = null;
        BlockEntity entity = level.getBlockEntity(p);
        if (entity != null) {
            try {
                be = entity.saveWithFullMetadata(level.registryAccess());
            } catch (RuntimeException e) {
                ReAuthCore.LOGGER.warn("TempBlocks: block entity at {} not saved: {}", p, e.getMessage());
            }
            // The inventory is cleared and the block entity removed before the block turns to air,
            // so its contents are not dropped; they live on in be.
            try { Clearable.tryClear(entity); level.removeBlockEntity(p); } catch (RuntimeException ignored) {}
            // With its block entity gone, the menu's stillValid check fails.
            for (ServerPlayer sp : level.players()) // close menus that belonged to the removed block entity
                if (sp.containerMenu != null && !sp.containerMenu.stillValid(sp)) sp.closeContainer();
        }
        layer(level, d, p, Blocks.AIR.defaultBlockState(), was, be, backTicks());
        // Level event 2001 plays the break particles and sound for the given state id.
        if (effects) level.levelEvent(2001, p, Block.getId(was));
        // Flag 1 is left out, so neighbours are not notified; 16 skips shape updates and 32
        // suppresses drops.
        level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS); // no drops; the layer keeps the block
        return true;
    }

    /** Places a block in air for a while, then removes it again. */
    public static boolean raise(ServerLevel level, BlockPos pos, BlockState state, int ticks) {
        if (!level.getBlockState(pos).isAir()) return false;
        // A non-positive duration places the block for good and does not track it.
        if (ticks <= 0) {
            level.setBlockAndUpdate(pos, state);
            return true;
        }
        push(level, pos, state, Blocks.AIR.defaultBlockState(), ticks);
        return true;
    }

    /**
     * Turns a place into another block for a while, then back to what was there,
     * or, with {@code shatter}, to air. Places with block entities are refused;
     * {@link #breakBlock} handles those.
     */
    public static boolean turn(ServerLevel level, BlockPos pos, BlockState state, int ticks, boolean shatter) {
        BlockState was = level.getBlockState(pos);
        // Turning air into air has nothing to record.
        if (was.isAir() && state.isAir() || was.hasBlockEntity()) return false;
        // Turning to air without shatter acts like a break: it comes back after the configured
        // delay, not the given ticks.
        if (state.isAir() && !shatter) {
            if (!comeBack()) { // blocks do not come back: remove for good
                level.setBlockAndUpdate(pos, state);
                return true;
            }
            ticks = backTicks();
        }
        // With shatter, air is recorded as what lies under, so expiry leaves air. At least one
        // tick keeps the layer from being due immediately.
        push(level, pos, state, shatter ? Blocks.AIR.defaultBlockState() : was, Math.max(1, ticks));
        return true;
    }

    private static void push(ServerLevel level, BlockPos pos, BlockState state, BlockState under, int ticks) {
        Data d = data(level);
        layer(level, d, pos.immutable(), state, under, null, ticks);
        level.setBlockAndUpdate(pos, state);
    }

    private static void layer(ServerLevel level, Data d, BlockPos pos, BlockState state,
                              BlockState under, CompoundTag underBe, int ticks) {
        List<Layer> layers = d.places.computeIfAbsent(pos, p -> new ArrayList<>());
        // This compares the world before the new block is set, so callers must record the layer
        // before changing the block.
        if (!layers.isEmpty() && !ours(level.getBlockState(pos), layers.get(layers.size() - 1)))
            layers.clear(); // the world moved on; whatever it was is not ours to return
        layers.add(new Layer(state, under, underBe, level.getGameTime() + ticks, d.order++));
        // nextDue is lowered so settle does not skip until a later due tick. It starts at 0 on a
        // fresh or loaded Data, so the first tick always scans.
        d.nextDue = Math.min(d.nextDue, level.getGameTime() + ticks);
        d.setDirty();
    }

    /** Drops the top layer of a place, keeping what was under it to come back. */
    public static void forget(ServerLevel level, BlockPos pos) {
        Data d = data(level);
        List<Layer> layers = d.places.get(pos);
        if (layers == null) return;
        Layer top = layers.remove(layers.size() - 1);
        // An air top over air with nothing below leaves nothing to return, so the place is
        // dropped. Otherwise an air layer keeps the same until and order, so the block under it
        // comes back on the original schedule.
        if (!top.under.isAir() || !layers.isEmpty())
            layers.add(new Layer(Blocks.AIR.defaultBlockState(), top.under, top.underBe,
                    top.until, top.order)); // the underlying block still comes back
        if (layers.isEmpty()) d.places.remove(pos);
        d.setDirty();
    }

    /**
     * Puts back, right now, the loaded holes within the radius that were made in
     * the last {@code ticks} ticks, plus those of {@link TempSections}. Returns
     * how many were put back.
     */
    public static int bringBack(ServerLevel level, Vec3 at, double radius, long ticks) {
        Data d = data(level);
        long now = level.getGameTime();
        long from = now - ticks;
        double r2 = radius * radius;
        List<BlockPos> holes = new ArrayList<>();
        d.places.forEach((pos, layers) -> {
            Layer l = top(layers);
            // l.until - backTicks() is the tick the hole was made, which holds for layers given
            // backTicks(). With 600 back ticks, a hole made at 1000 has until 1600; at now 1100
            // with ticks 200, from is 900 and 1000 >= 900 includes it.
            if (!l.state.isAir() || l.until - backTicks() < from || !level.isLoaded(pos)) return;
            if (pos.getCenter().distanceToSqr(at) <= r2) holes.add(pos);
        });
        holes.sort(Comparator.comparingInt(Vec3i::getY)); // upward: nothing left hanging
        for (BlockPos pos : holes) {
            List<Layer> layers = d.places.get(pos);
            unwind(level, pos, layers, now, true);
            if (layers.isEmpty()) d.places.remove(pos);
        }
        if (!holes.isEmpty()) d.setDirty();
        return holes.size() + TempSections.bringBack(level, at, radius, ticks);
    }

    /** The places whose top layer and current block are exactly this state. */
    public static List<BlockPos> holding(ServerLevel level, BlockState state) {
        List<BlockPos> out = new ArrayList<>();
        data(level).places.forEach((pos, layers) -> {
            // == is an exact state match, since BlockStates are shared instances.
            if (layers.get(layers.size() - 1).state == state && level.getBlockState(pos) == state)
                out.add(pos);
        });
        return out;
    }

    // ====================================================================
    // Putting things back
    // ====================================================================

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel level : event.getServer().getAllLevels()) settle(level, false);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Everything is put back before saving, so temporary blocks do not stay in the stored
        // world.
        lowerAll(event.getServer());
    }

    /** Puts everything back now in every level, whether due or not. */
    public static void lowerAll(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) settle(level, true);
    }

    /**
     * A temporary block with a loot table that still matches the top layer of
     * its place. Such blocks are removed quietly instead of being broken, so
     * they cannot be farmed for drops.
     */
    private static boolean farmable(ServerLevel level, BlockPos pos, BlockState here) {
        // Blocks with an empty loot table drop nothing, so a normal break is left alone.
        if (here.isAir() || here.getBlock().getLootTable().equals(BuiltInLootTables.EMPTY)) return false;
        List<Layer> layers = data(level).places.get(pos);
        // This compares the block, not the state, so a changed state of the same block still
        // counts.
        return layers != null && here.is(top(layers).state.getBlock());
    }

    private static void breakClean(ServerLevel level, BlockPos pos, BlockState here) {
        forget(level, pos); // drop the temporary layer, keep what comes back under it
        level.levelEvent(2001, pos, Block.getId(here));
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Lowest priority runs this last. By default it receives only events that earlier handlers
        // did not cancel.
        if (event.getLevel() instanceof ServerLevel level
                && farmable(level, event.getPos(), event.getState())) {
            event.setCanceled(true);
            breakClean(level, event.getPos(), event.getState());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level && event.getExplosion().interactsWithBlocks())
            event.getAffectedBlocks().removeIf(pos -> {
                BlockState here = level.getBlockState(pos);
                if (!farmable(level, pos, here)) return false;
                breakClean(level, pos, here);
                return true;
            });
    }

    @SubscribeEvent
    public static void onPiston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || data(level).places.isEmpty()) return;
        PistonStructureResolver moved = event.getStructureHelper();
        // resolve() fills the push and destroy lists; false means the piston does not move
        // anything.
        if (moved == null || !moved.resolve()) return;
        Predicate<BlockPos> ours = pos -> farmable(level, pos, level.getBlockState(pos));
        if (moved.getToPush().stream().anyMatch(ours) || moved.getToDestroy().stream().anyMatch(ours))
            event.setCanceled(true); // temporary blocks are not moved or destroyed by pistons
    }

    private static void settle(ServerLevel level, boolean all) {
        Data d = data(level);
        if (d.places.isEmpty()) return;
        long now = level.getGameTime();
        // Between due ticks, a normal tick costs one comparison.
        if (!all && now < d.nextDue) return;

        List<Map.Entry<BlockPos, List<Layer>>> due = new ArrayList<>();
        long next = Long.MAX_VALUE;
        for (Map.Entry<BlockPos, List<Layer>> e : d.places.entrySet()) {
            List<Layer> layers = e.getValue();
            boolean any = false;
            for (Layer l : layers) {
                // A place is due if any of its layers is due, not only the top one.
                if (all || now >= l.until) { any = true; }
                else next = Math.min(next, l.until);
            }
            if (!any) continue;
            if (level.isLoaded(e.getKey())) due.add(e);
            else next = Math.min(next, now + 20); // not loaded: try again in a second
        }
        // This is the earliest until still pending, or Long.MAX_VALUE if none is pending.
        d.nextDue = next;
        if (due.isEmpty()) return;

        // With the per-tick budget, the most recently made places are put back first and older
        // ones may wait further ticks.
        due.sort((a, b) -> Long.compare(top(b.getValue()).order, top(a.getValue()).order)); // newest first
        int putBack = 0; // places put back this tick
        for (Map.Entry<BlockPos, List<Layer>> e : due) {
            // Once 256 places are put back in a tick, the rest wait for the next tick; nextDue =
            // now + 1 makes sure that tick does not skip.
            if (!all && putBack >= BACK_PER_TICK) { d.nextDue = now + 1; break; }
            BlockPos pos = e.getKey();
            // Only a place that would come back solid waits for living entities to leave it, so no
            // one is sealed inside a restored block. When putting everything back, it does not
            // wait.
            if (!all && !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos), LivingEntity::isAlive).isEmpty()
                    && !top(e.getValue()).under.isAir()) {
                d.nextDue = Math.min(d.nextDue, now + 1); // wait until nothing alive stands in the place
                continue;
            }
            unwind(level, pos, e.getValue(), now, all);
            putBack++;
            if (e.getValue().isEmpty()) d.places.remove(pos);
        }
        d.setDirty();
    }

    private static Layer top(List<Layer> layers) {
        return layers.get(layers.size() - 1);
    }

    /** Removes the due layers from the top down, putting back what lay under the topmost one. */
    private static void unwind(ServerLevel level, BlockPos pos, List<Layer> layers, long now, boolean all) {
        // Layers are walked from the top down, and layers that are not yet due are skipped. A due
        // lower layer under a later top hands its "under" up, so the original block still returns
        // when the top expires.
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer l = layers.get(i);
            if (!all && now < l.until) continue;
            // Only the top layer touches the world. Once it is removed, the next due layer becomes
            // the top and is checked against the block just put back.
            if (i == layers.size() - 1) {
                BlockState here = level.getBlockState(pos);
                // The remaining layers are discarded too, and the caller removes the emptied
                // place.
                if (!ours(here, l)) { layers.clear(); return; } // the world moved on; whatever it was is not ours to return
                if (l.under.isAir() && !l.state.isAir() && !here.isAir())
                    level.levelEvent(2001, pos, Block.getId(l.state)); // break effect for a block going away
                put(level, pos, l.under, l.underBe);
            } else {
                layers.get(i + 1).under = l.under; // the layer above now covers what this one covered
                layers.get(i + 1).underBe = l.underBe;
            }
            layers.remove(i);
        }
    }

    private static void put(ServerLevel level, BlockPos pos, BlockState state, CompoundTag be) {
        if (be == null) {
            level.setBlockAndUpdate(pos, state);
            return;
        }
        // Neighbour updates are held back until the block entity is loaded. If the new state has
        // no block entity, the saved tag is not used.
        level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE); // no neighbour updates before the block entity is restored
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity != null) try {
            entity.loadWithComponents(be, level.registryAccess());
            entity.setChanged();
        } catch (RuntimeException x) {
            ReAuthCore.LOGGER.warn("TempBlocks: block entity at {} not restored: {}", pos, x.getMessage());
        }
        level.blockUpdated(pos, state.getBlock());
        state.updateNeighbourShapes(level, pos, Block.UPDATE_ALL);
    }

    /** Whether the block in the world is still the one this layer set, or may stand in for it. */
    private static boolean ours(BlockState here, Layer top) {
        // BlockStates are shared instances, so == is an exact state match. Air always counts, so a
        // hole that was filled by air still comes back. An air layer also accepts replaceable
        // blocks such as plants grown into the hole.
        if (here == top.state || here.isAir() || top.state.isAir() && here.canBeReplaced()) return true;
        for (Predicate<BlockState> t : TEMPORARY) if (t.test(here)) return true;
        return false;
    }
}
