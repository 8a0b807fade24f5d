package com.alvevo.authcore.world;

import com.alvevo.authcore.ReAuthCore;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.LongToDoubleFunction;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.TickEvent;

/**
 * A <strong>frame-budgeted</strong> block removal.
 *
 * <p>A plan is an ordered list of positions, optionally each with a tick
 * <em>gate</em> (the age in ticks after which it may be removed). Once started,
 * the carve removes blocks each server tick in plan order, stopping at the
 * per-tick time budget and block cap, so large removals are spread over
 * several ticks.</p>
 *
 * <p>Positions in unloaded chunks are parked and retried once their chunk is
 * loaded.</p>
 */
@EventBusSubscriber(modid = "reauthcore")
public final class PlannedCarve {

    /** Soft per-tick budget for block removal, ms. */
    public static double budgetMs = 4.0;
    /** Hard cap on blocks removed per tick (independent of time). */
    public static int maxPerTick = 6000;

    /**
     * Every access to this list but the unlocked isEmpty() fast path in onServerTick takes its lock. The tick handler works on a snapshot, so carves
     * can cancel themselves while being serviced.
     */
    private static final List<PlannedCarve> RUNNING = new ArrayList<>();

    private final ServerLevel level;
    private long[] pos;          // removal order
    private int[] gate;          // tick gate per entry (null for an ordered plan)
    private int cursor;

    /** Positions whose chunk wasn't loaded when reached get parked here, not dropped. */
    private final LongArrayList waiting = new LongArrayList();
    private int removed;
    /**
     * Stays -1 until start(). run only sees started carves, so age is always measured from a real
     * tick.
     */
    private long startTick = -1;
    private int giveUpAfter = 6000;
    private Predicate<BlockPos> allowed = p -> true;
    private BiConsumer<List<BlockPos>, List<BlockState>> onRemoved;
    private boolean unbreakable;

    private PlannedCarve(ServerLevel level, long[] pos, int[] gate) {
        this.level = level;
        this.pos = pos;
        this.gate = gate;
    }

    /**
     * Build a gated carve: each position gets a tick gate from {@code gateOf},
     * and the positions are sorted by gate so each becomes removable once the
     * carve is that many ticks old.
     */
    public static PlannedCarve gated(ServerLevel level, Collection<BlockPos> blocks, ToIntFunction<BlockPos> gateOf) {
        int n = blocks.size();
        long[] a = new long[n];
        int[] g = new int[n];
        // Indices are boxed so Arrays.sort uses its stable object sort, and equal gates keep the
        // collection's iteration order.
        Integer[] idx = new Integer[n];
        long[] raw = new long[n];
        int[] graw = new int[n];
        int i = 0;
        // gateOf is evaluated once per block, not per comparison.
        for (BlockPos p : blocks) { raw[i] = p.asLong(); graw[i] = gateOf.applyAsInt(p); idx[i] = i; i++; }
        Arrays.sort(idx, (x, y) -> Integer.compare(graw[x], graw[y]));
        for (int k = 0; k < n; k++) { a[k] = raw[idx[k]]; g[k] = graw[idx[k]]; }
        return new PlannedCarve(level, a, g);
    }

    /**
     * Build a carve with no per-block gate, removing positions in ascending
     * order of {@code order}.
     */
    public static PlannedCarve ordered(ServerLevel level, Collection<BlockPos> blocks, LongToDoubleFunction order) {
        long[] a = new long[blocks.size()];
        int i = 0;
        for (BlockPos p : blocks) a[i++] = p.asLong();
        // stable sort by the order value
        Long[] boxed = new Long[a.length];
        for (int k = 0; k < a.length; k++) boxed[k] = a[k];
        // order runs on every comparison, so for fromCentre the distance is recomputed O(n log n)
        // times.
        Arrays.sort(boxed, (x, y) -> Double.compare(order.applyAsDouble(x), order.applyAsDouble(y)));
        for (int k = 0; k < a.length; k++) a[k] = boxed[k];
        return new PlannedCarve(level, a, null);
    }

    /** Remove outward from a centre point, nearest blocks first. */
    public static PlannedCarve fromCentre(ServerLevel level, Collection<BlockPos> blocks, Vec3 centre) {
        // Squared distance sorts the same as distance and needs no square root.
        return ordered(level, blocks, l -> BlockPos.of(l).getCenter().distanceToSqr(centre));
    }

    /** Restrict which blocks are actually cleared. */
    public PlannedCarve allow(Predicate<BlockPos> allowed) { this.allowed = allowed; return this; }

    /**
     * When set, blocks with a negative destroy speed (unbreakable blocks other
     * than bedrock) are removed too; otherwise they are skipped.
     */
    public PlannedCarve unbreakable(boolean unbreakable) { this.unbreakable = unbreakable; return this; }

    /** Receives each tick's removed positions and their former states. */
    public PlannedCarve onRemoved(BiConsumer<List<BlockPos>, List<BlockState>> cb) { this.onRemoved = cb; return this; }

    /** Stop after this many ticks even if unfinished (safety). */
    public PlannedCarve giveUpAfterTicks(int ticks) { this.giveUpAfter = ticks; return this; }

    /** Hand it to the shared per-tick pacer and let it run. Call once. */
    public PlannedCarve start() {
        // Gates and the give-up limit are both measured in game ticks from here.
        this.startTick = level.getGameTime();
        synchronized (RUNNING) { RUNNING.add(this); }
        return this;
    }

    public void cancel() {
        synchronized (RUNNING) { RUNNING.remove(this); }
    }

    public int removed() { return removed; }
    /**
     * Parked positions count as remaining until they are actually retried.
     */
    public int remaining() { return pos.length - cursor + waiting.size(); }
    public boolean done() { return cursor >= pos.length && waiting.isEmpty(); }

    /**
     * Shared pacer for all running carves. Services them in turn within one
     * bounded per-tick budget, dropping each once it is done or has run too long.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Unlocked fast path; a carve added this tick is simply picked up on the next one.
        if (event.phase != TickEvent.Phase.END || RUNNING.isEmpty()) return;
        long start = System.nanoTime();
        // For example, 4.0 ms gives a 4,000,000 ns deadline.
        long deadline = start + (long) (budgetMs * 1_000_000.0);
        List<PlannedCarve> now;
        synchronized (RUNNING) { now = new ArrayList<>(RUNNING); }
        for (Iterator<PlannedCarve> it = now.iterator(); it.hasNext();) {
            PlannedCarve c = it.next();
            try {
                long left = deadline - System.nanoTime();
                // A 0.1 ms floor means later carves still make some progress after earlier ones
                // used up the budget.
                if (left < 100_000L) left = 100_000L;
                // The time left is split by the snapshot size. With 4 ms left and two carves, the
                // first carve gets 2 ms.
                c.run(System.nanoTime() + left / Math.max(1, now.size()));
                // A carve is dropped once it is finished or older than giveUpAfter ticks,
                // whichever comes first.
                boolean late = c.level.getGameTime() - c.startTick > c.giveUpAfter;
                if (c.done() || late) c.cancel();
            } catch (RuntimeException ex) {
                // Only the failing carve is dropped; the others are still serviced this tick.
                ReAuthCore.LOGGER.error("PlannedCarve failed and was dropped", ex);
                c.cancel();
            }
        }
    }

    /**
     * Scratch lists shared by all carves are cleared at the start of each run. Callbacks therefore
     * receive copies.
     */
    private static final List<BlockPos> REMOVED_POS = new ArrayList<>();
    private static final List<BlockState> REMOVED_STATES = new ArrayList<>();

    private int run(long deadline) {
        long now = level.getGameTime();
        int age = (int) (now - startTick);
        REMOVED_POS.clear(); REMOVED_STATES.clear();
        int took = 0;
        int steps = 0;
        // First retry parked positions whose chunk has since been loaded.
        for (int i = waiting.size() - 1; i >= 0 && took < maxPerTick; i--) {
            long l = waiting.getLong(i); BlockPos p = BlockPos.of(l);
            if (level.hasChunkAt(p)) { waiting.removeLong(i); took += take(p); }
        }
        while (cursor < pos.length && took < maxPerTick) {
            // Entries are sorted by gate, so the first closed gate also holds back every later
            // entry.
            if (gate != null && gate[cursor] > age) break;
            BlockPos p = BlockPos.of(pos[cursor]);
            // The cursor still advances; a parked position is retried only on a later tick, once
            // its chunk is loaded.
            if (!level.hasChunkAt(p)) waiting.add(pos[cursor]); else took += take(p);
            cursor++;
            // The clock is checked every 64 positions stepped over, whether they were removed,
            // skipped or parked.
            if ((++steps & 63) == 0 && System.nanoTime() > deadline) break;
        }
        // Ticks that removed nothing don't fire the callback.
        if (onRemoved != null && !REMOVED_POS.isEmpty())
            onRemoved.accept(new ArrayList<>(REMOVED_POS), new ArrayList<>(REMOVED_STATES));
        return took;
    }
    private int take(BlockPos p) {
        BlockState s = level.getBlockState(p);
        // Skipped positions return 0 and don't count against maxPerTick.
        if (s.isAir() || !allowed.test(p)) return 0;
        // Bedrock and lifted blocks are left alone.
        if (s.is(Blocks.BEDROCK) || ReversibleBlocks.isLifted(level, p)) return 0;
        if (!unbreakable && s.getDestroySpeed(level, p) < 0) return 0;  // unbreakable block, not allowed → skip
        BlockEntity be = level.getBlockEntity(p);
        // The contents are cleared and the block entity is removed before setBlock, so the
        // container's items aren't spilled. Clearing errors are ignored, and the entity is removed
        // regardless.
        if (be != null) { try { Clearable.tryClear(be); } catch (RuntimeException ignored) {} level.removeBlockEntity(p); }
        // Without the neighbour-update flag, a removal doesn't trigger reactions in adjacent
        // blocks.
        level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
        REMOVED_POS.add(p); REMOVED_STATES.add(s); removed++;
        return 1;
    }
}
