package com.alvevo.authcore.api;

import com.alvevo.authcore.AuthNetwork;
import com.alvevo.authcore.world.TempBlocks;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.event.TickEvent;

/**
 * Lets an entity pass through and break blocks up to a given hardness while it moves.
 */
@EventBusSubscriber(modid = "reauthcore")
public final class Plough {
    private Plough() {}

    public static final boolean KEEP_FLOOR = true;
    /** Height above the feet below which a block counts as floor. */
    private static final double FLOOR = 0.35;

    /** How many ticks of motion ahead are cleared. */
    public static final int LOOK_AHEAD = 4;

    /** Active states on the server, by entity. */
    private static final Map<UUID, State> SERVER = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> SENT = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> LAST = new ConcurrentHashMap<>();

    /** The local player's state, as last sent by the server. */
    private static volatile State client;

    /** Extra checks that keep a block from being broken through. */
    public static final List<BiPredicate<BlockGetter, BlockPos>> SOLID = new CopyOnWriteArrayList<>();
    private static final Map<String, Predicate<Entity>> GATES_SERVER = new ConcurrentHashMap<>();
    private static final Map<String, Predicate<Entity>> GATES_CLIENT = new ConcurrentHashMap<>();

    public record State(double hardness, boolean keepFloor, String gate, long until) {}

    /** Registers a named condition that must hold for the plough to act, on the client or server side. */
    public static void gate(String name, boolean client, Predicate<Entity> open) {
        (client ? GATES_CLIENT : GATES_SERVER).put(name, open);
    }

    /**
     * Keeps the plough on for a few more ticks; the player's client is told again when the state changes
     * or every ten ticks.
     */
    public static void on(Entity e, double hardness, boolean keepFloor, String gate) {
        if (e.level().isClientSide) return;
        long now = e.level().getGameTime();
        var old = SERVER.get(e.getUUID());
        // The state lasts three ticks past the latest call, so callers must keep calling while the
        // plough should stay on.
        SERVER.put(e.getUUID(), new State(hardness, keepFloor, gate, now + 3));
        boolean same = old != null && old.hardness == hardness && old.keepFloor == keepFloor && old.gate.equals(gate);
        // With an unchanged state, a message sent at tick 100 is repeated at 110. The client is
        // given 15 ticks, so the state does not lapse between messages.
        if (!same || SENT.getOrDefault(e.getUUID(), 0L) + 10L <= now) {
            SENT.put(e.getUUID(), now);
            if (e instanceof ServerPlayer p)
                AuthNetwork.plough(p, hardness, keepFloor, gate, 15);
        }
    }

    public static void off(Entity e) {
        if (SERVER.remove(e.getUUID()) != null && e instanceof ServerPlayer p) {
            SENT.remove(e.getUUID());
            AuthNetwork.plough(p, 0, false, "", 0);
        }
    }

    public static void heard(double hardness, boolean keepFloor, String gate, int ticks, long now) {
        // A count of zero or less clears the state; the end is measured on the client's own clock.
        client = ticks <= 0 ? null : new State(hardness, keepFloor, gate, now + ticks);
    }

    /** The entity's state if it has not expired; on the client only for the local player. */
    private static State of(Entity e) {
        if (e.level().isClientSide) {
            var s = client;
            long now = e.level().getGameTime();
            // A state ending more than 20 ticks ahead of the client's clock is ignored, e.g. at
            // tick 100 an end of 115 counts and 125 does not.
            return s != null && s.until >= now && s.until - now <= 20 && e == localPlayer() ? s : null;
        }
        var s = SERVER.get(e.getUUID());
        return s != null && s.until >= e.level().getGameTime() ? s : null;
    }

    /** Dist-gated so client classes are never loaded on a dedicated server. */
    private static Entity localPlayer() {
        return FMLEnvironment.dist.isClient() ? ClientSide.player() : null;
    }

    private static final class ClientSide {
        static Entity player() { return Minecraft.getInstance().player; }
    }

    public static boolean active(Entity e) {
        // With no state anywhere, skip the lookup.
        if (SERVER.isEmpty() && client == null) return false;
        var s = of(e);
        return s != null && open(e, s);
    }

    private static boolean open(Entity e, State s) {
        if (s.gate.isEmpty()) return true;
        // "sprint" is built in, and a gate registered under that name is never consulted. A name
        // with no registered gate keeps the plough off.
        if (s.gate.equals("sprint")) return e.isSprinting();
        var g = (e.level().isClientSide ? GATES_CLIENT : GATES_SERVER).get(s.gate);
        return g != null && g.test(e);
    }

    /** Whether the entity passes through this block. */
    public static boolean through(Entity e, BlockGetter level, BlockPos pos, BlockState state) {
        if (SERVER.isEmpty() && client == null) return false;
        var s = of(e);
        if (s == null || state.isAir() || !open(e, s)) return false;
        // Keeping the floor: blocks at or below the feet stay solid.
        if (s.keepFloor && pos.getY() + 1 <= e.getY() + FLOOR) return false;
        return breakable(level, pos, state, s.hardness);
    }

    /** Not unbreakable, no harder than allowed, and not held solid by any registered check. */
    private static boolean breakable(BlockGetter level, BlockPos pos, BlockState state, double hardness) {
        // A negative destroy speed marks an unbreakable block.
        float h = state.getDestroySpeed(level, pos);
        if (h < 0 || h > hardness) return false;
        for (var check : SOLID) if (check.test(level, pos)) return false;
        return true;
    }

    // ---------------- motion ----------------

    /** Movement over the last tick for tracked players, otherwise the entity's velocity. */
    public static Vec3 motion(Entity e) {
        var last = LAST.get(e.getUUID());
        // Only ploughing players have a last position; every other entity uses its velocity.
        return last == null ? e.getDeltaMovement() : e.position().subtract(last);
    }

    public static AABB ahead(Entity e) {
        AABB box = e.getBoundingBox();
        // Motion of 0.5 along x stretches the box 2 blocks along x before the 0.1 margin.
        return box.expandTowards(motion(e).scale(LOOK_AHEAD)).inflate(0.1);
    }

    // ---------------- breaking ----------------

    /**
     * Breaks breakable blocks along the entity's path ahead, up to {@code max}.
     *
     * @return how many blocks were broken
     */
    public static int carve(Entity e, double hardness, int max, boolean keepFloor) {
        if (!(e.level() instanceof ServerLevel level)) return 0;
        AABB body = e.getBoundingBox().inflate(0.1);
        Vec3 path = motion(e).scale(LOOK_AHEAD);
        // Sweep the body along the path in half-block steps.
        int steps = Math.max(1, Mth.ceil(path.length() / 0.5));
        Set<Long> seen = new HashSet<>();
        var pos = new BlockPos.MutableBlockPos();
        int broken = 0;
        for (int i = 0; i <= steps; i++) {
            AABB box = body.move(path.scale(i / (double) steps));
            for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++)
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
                if (keepFloor && y + 1 <= e.getY() + FLOOR) continue;
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    // The swept boxes overlap, so each position is tested once.
                    if (!seen.add(BlockPos.asLong(x, y, z))) continue;
                    pos.set(x, y, z);
                    var state = level.getBlockState(pos);
                    if (state.isAir() || !state.getFluidState().isEmpty()) continue;   // fluids are left alone
                    if (!breakable(level, pos, state, hardness)) continue;
                    // The effect flag is read before the count rises, so effects play on the 1st,
                    // 5th, 9th break and so on. Only successful breaks count, and a max of zero or
                    // less still lets one block break.
                    if (TempBlocks.breakBlock(level, pos.immutable(), broken % 4 == 0)   // effects on every fourth block only
                        && ++broken >= max) return broken;
                }
            }
        }
        return broken;
    }

    // ---------------- server tick: last positions and expiry ----------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // position of every ploughing player at the end of this tick, for the next tick's motion
        LAST.clear();
        for (var level : event.getServer().getAllLevels())
            for (var p : level.players())
                if (SERVER.containsKey(p.getUUID())) LAST.put(p.getUUID(), p.position());

        // drop expired states and those of entities that are not online players
        SERVER.entrySet().removeIf(en -> {
            var p = event.getServer().getPlayerList().getPlayer(en.getKey());
            // A state is still valid on its own end tick.
            if (p != null && en.getValue().until >= p.level().getGameTime()) return false;
            SENT.remove(en.getKey());
            // The player's client is told to clear its state.
            if (p != null) AuthNetwork.plough(p, 0, false, "", 0);
            return true;
        });
    }

}
