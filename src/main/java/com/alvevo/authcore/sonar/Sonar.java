package com.alvevo.authcore.sonar;

import com.alvevo.authcore.AuthNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipBlockStateContext;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Sound, in the dark.
 *
 * Server side of sonar: when a game event is heard, every listener who hears it, through
 * their own ears or ears lent to them, is pinged with the room around the sound and the
 * body that made it.
 */
@EventBusSubscriber(modid = "reauthcore")
public final class Sonar {

    /** Past this, you simply don't hear anything. */
    private static final double EARSHOT = 32.0;
    public static final int MAPS = 5;
    /** Ticks between two pings about the same thing to the same listener. */
    private static final int APART = 6;

    /** Which creature is lending its ears, and until which tick. A grant has an expiry. */
    private record Ear(int entity, long until) {}

    /**
     * One grant per listener, keyed by UUID; lending again replaces the earlier grant.
     */
    private static final Map<UUID, Ear> EARS = new HashMap<>();

    /** When each listener was last pinged about each source — the throttle's memory. */
    private static final Map<String, Long> LAST = new HashMap<>();

    /** Who hears with their own ears. */
    private static final List<Predicate<ServerPlayer>> DEAF = new ArrayList<>();

    /**
     * Conditions are only ever added. If any one holds, the player hears with their own ears.
     */
    public static void deafWhen(Predicate<ServerPlayer> deaf) {
        DEAF.add(deaf);
    }

    /** Whose ears are these. Null is a listener who cannot hear. */
    private static Entity earsOf(ServerPlayer listener, ServerLevel level, long now) {
        Ear ear = EARS.get(listener.getUUID());
        if (ear != null) {
            // The expiry tick is inclusive: ears lent at tick 100 for 20 ticks still hear at tick
            // 120. A missing or dead lent entity keeps its grant but falls through to the player's
            // own ears.
            if (now <= ear.until()) {
                Entity lent = level.getEntity(ear.entity());
                if (lent != null && lent.isAlive()) return lent;
            } else EARS.remove(listener.getUUID());
        }
        // With no condition holding, the player hears nothing at all.
        for (Predicate<ServerPlayer> deaf : DEAF) if (deaf.test(listener)) return listener;
        return null;
    }

    private Sonar() {}

    /** Lets the listener hear through another entity for the given number of ticks. */
    public static void lend(ServerPlayer listener, Entity ears, int ticks) {
        // Only the entity id is stored, and it is looked up in whichever level the sound happens
        // in.
        EARS.put(listener.getUUID(), new Ear(ears.getId(), listener.level().getGameTime() + ticks));
    }

    /** Drops everything held about this player. */
    public static void forget(ServerPlayer player) {
        EARS.remove(player.getUUID());
        // Must match the key format built in ready(): the listener's UUID, a slash, then the
        // source.
        String mine = player.getUUID() + "/";
        LAST.keySet().removeIf(key -> key.startsWith(mine));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) forget(player);
    }

    /**
     * Somebody made a noise. Every listener in earshot whom it is not muffled from is pinged
     * with the room and with the body that made it.
     */
    public static void heard(ServerLevel level, GameEvent event, Vec3 where, Entity source) {
        // Nobody could hear anything, so skip the per-player work.
        if (EARS.isEmpty() && DEAF.isEmpty()) return;
        long now = level.getGameTime();
        for (ServerPlayer listener : level.players()) {
            Entity ears = earsOf(listener, level, now);
            // Squared distances avoid a square root: 32 blocks is compared as 1024.
            if (ears == null || ears.position().distanceToSqr(where) > EARSHOT * EARSHOT) continue;
            // Dampening blocks between the sound and the ears muffle it.
            if (muffled(level, where, ears.getEyePosition())) continue;

            // The room and the body of the noise are throttled separately.
            boolean room = ready(listener, now, -1);
            // -1 is the room's throttle key. ready() is only called, and so only stamps a time,
            // when there is a source that isn't the ears themselves. -1 in body means no body.
            int body = source != null && source != ears && ready(listener, now, source.getId())
                    ? source.getId() : -1;
            // Skipped only when both the room and the body are still throttled.
            if (!room && body < 0) continue;

            AuthNetwork.sonarPing(listener, where, room, body);
        }
    }

    private static boolean ready(ServerPlayer listener, long now, int source) {
        String key = listener.getUUID() + "/" + source;
        Long last = LAST.get(key);
        // A ping at tick 100 blocks the same key until tick 106.
        if (last != null && now - last < APART) return false;
        // Stale entries are swept only once the map has grown large.
        if (LAST.size() > 512) LAST.values().removeIf(then -> now - then >= APART);
        LAST.put(key, now);
        return true;
    }

    /** Blocks tagged to dampen vibrations muffle sound. */
    private static boolean muffled(ServerLevel level, Vec3 from, Vec3 to) {
        // The line runs from the sound to the ears' eyes; any vibration-dampening block on it
        // counts as a hit.
        var hit = level.isBlockInLine(new ClipBlockStateContext(from, to,
                state -> state.is(BlockTags.DAMPENS_VIBRATIONS)));
        return hit.getType() == HitResult.Type.BLOCK;
    }

    /** The solid faces of everything solid within a few blocks of a sound. */
    public static List<BlockPos> around(BlockGetter world, Vec3 heard) {
        List<BlockPos> found = new ArrayList<>();
        BlockPos middle = BlockPos.containing(heard);

        // Covers an 11-block cube, trimmed to a sphere of radius 5 by centre distance below. Each
        // position is copied with immutable() because betweenClosed hands back one reused mutable
        // position.
        for (BlockPos at : BlockPos.betweenClosed(middle.offset(-5, -5, -5), middle.offset(5, 5, 5))) {
            if (world.getBlockState(at).isAir()) continue;
            if (at.distToCenterSqr(heard) > 25.0) continue;
            // A block with air against it has a face that could have said something.
            for (Direction face : Direction.values()) {
                if (world.getBlockState(at.relative(face)).isAir()) {
                    found.add(at.immutable());
                    break;
                }
            }
        }
        return found;
    }
}
