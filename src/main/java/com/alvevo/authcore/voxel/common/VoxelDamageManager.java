/*
 * Keeps per-player voxel damage states in separate server and client maps, plus short-lived hit
 * records keyed by the source/player pair. Hit handling stores a resolved hit as pending, and
 * later code takes it back either by source or as the player's latest hit, while
 * markImpactProcessed filters out repeats of the same source hitting the same player in one tick.
 * Store, mark and latest-hit calls first prune records more than two ticks older than the game
 * time passed in, so callers should always pass the current game time. The sync methods send the
 * server state's saved form in a SyncPlayerDamagePacket to the chosen recipients.
 */
package com.alvevo.authcore.voxel.common;

import com.alvevo.authcore.voxel.network.SyncPlayerDamagePacket;
import com.alvevo.authcore.voxel.network.VoxelNetwork;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

public final class VoxelDamageManager {
    /**
     * Both state maps are concurrent and are read and written only through the static methods
     * below.
     */
    private static final Map<UUID, VoxelDamageState> SERVER_STATES = new ConcurrentHashMap<>();
    private static final Map<UUID, VoxelDamageState> CLIENT_STATES = new ConcurrentHashMap<>();
    /**
     * Holds the last game tick at which each source/player pair was marked as processed.
     */
    private static final Map<ImpactKey, Long> RECENT_IMPACTS = new ConcurrentHashMap<>();
    private static final Map<ImpactKey, StoredHit> PENDING_HITS = new ConcurrentHashMap<>();
    /**
     * Holds each player's most recent stored hit from any source; consuming a hit by source does
     * not remove it from here.
     */
    private static final Map<UUID, StoredHit> LATEST_PENDING_HITS = new ConcurrentHashMap<>();

    private VoxelDamageManager() {
    }

    /**
     * Creates and stores an empty state on first lookup, so the result is never null.
     */
    public static VoxelDamageState serverState(UUID playerId) {
        return SERVER_STATES.computeIfAbsent(playerId, ignored -> new VoxelDamageState());
    }

    public static VoxelDamageState clientState(UUID playerId) {
        return CLIENT_STATES.computeIfAbsent(playerId, ignored -> new VoxelDamageState());
    }

    public static void setClientState(UUID playerId, VoxelDamageState state) {
        CLIENT_STATES.put(playerId, state);
    }

    public static void removeClientState(UUID playerId) {
        CLIENT_STATES.remove(playerId);
    }

    public static void clearClientStates() {
        CLIENT_STATES.clear();
    }

    public static VoxelDamageState stateFor(Player player) {
        // Uses the client map when the player's level returns true from m_5776_, otherwise the
        // server map.
        return player.m_9236_().m_5776_() ? clientState(player.m_20148_()) : serverState(player.m_20148_());
    }

    public static void resetServerState(UUID playerId) {
        SERVER_STATES.put(playerId, new VoxelDamageState());
    }

    public static void setServerState(UUID playerId, VoxelDamageState state) {
        SERVER_STATES.put(playerId, state);
    }

    public static void copyServerState(UUID sourceId, UUID targetId) {
        // Gives the target a state loaded from the source's saved form; a source with no state
        // gets an empty one created first.
        SERVER_STATES.put(targetId, VoxelDamageState.load(serverState(sourceId).save()));
    }

    /**
     * Also drops this player's impact marks and pending hits, but leaves any client-side state in
     * place.
     */
    public static void removeServerState(UUID playerId) {
        SERVER_STATES.remove(playerId);
        RECENT_IMPACTS.keySet().removeIf(key -> key.playerId().equals(playerId));
        PENDING_HITS.keySet().removeIf(key -> key.playerId().equals(playerId));
        LATEST_PENDING_HITS.remove(playerId);
    }

    /**
     * Returns false only when this exact source/player pair was already marked in the same tick.
     * For example, marks at tick 100, then 100 again, then 101 return true, false, true. Each call
     * overwrites the stored tick.
     */
    public static boolean markImpactProcessed(UUID playerId, UUID sourceId, long gameTime) {
        pruneOldImpacts(gameTime);
        ImpactKey key = new ImpactKey(sourceId, playerId);
        Long previous = RECENT_IMPACTS.put(key, gameTime);
        return previous == null || previous != gameTime;
    }

    public static void storePendingHit(UUID playerId, UUID sourceId, VoxelHitResolver.ResolvedHit hit, long gameTime) {
        storePendingHit(playerId, sourceId, hit, gameTime, false);
    }

    /**
     * Overwrites any earlier pending hit from the same source and the player's latest hit, so only
     * the newest survives.
     */
    public static void storePendingHit(UUID playerId, UUID sourceId, VoxelHitResolver.ResolvedHit hit, long gameTime, boolean explosiveProjectile) {
        pruneOldImpacts(gameTime);
        StoredHit storedHit = new StoredHit(hit, gameTime, explosiveProjectile);
        PENDING_HITS.put(new ImpactKey(sourceId, playerId), storedHit);
        LATEST_PENDING_HITS.put(playerId, storedHit);
    }

    /**
     * Does not prune first, so it returns whatever is still stored, and the same hit stays in the
     * latest-hit map.
     */
    public static VoxelHitResolver.ResolvedHit consumePendingHit(UUID playerId, UUID sourceId) {
        StoredHit storedHit = PENDING_HITS.remove(new ImpactKey(sourceId, playerId));
        return storedHit != null ? storedHit.hit() : null;
    }

    public static VoxelHitResolver.ResolvedHit consumeLatestPendingHit(UUID playerId, long gameTime) {
        pruneOldImpacts(gameTime);
        StoredHit storedHit = LATEST_PENDING_HITS.remove(playerId);
        return storedHit != null ? storedHit.hit() : null;
    }

    /**
     * Reads without removing, so a later consumeLatestPendingHit still gets the same hit.
     */
    public static boolean latestPendingHitWasExplosiveProjectile(UUID playerId, long gameTime) {
        pruneOldImpacts(gameTime);
        StoredHit storedHit = LATEST_PENDING_HITS.get(playerId);
        return storedHit != null && storedHit.explosiveProjectile();
    }

    public static void sync(ServerPlayer player) {
        syncTrackingAndSelf(player, player.m_20148_());
    }

    /**
     * Sends the state for playerId to one receiver only; playerId does not have to be the
     * receiver's own id.
     */
    public static void syncTo(ServerPlayer receiver, UUID playerId) {
        VoxelNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> receiver), new SyncPlayerDamagePacket(playerId, serverState(playerId).save()));
    }

    public static void syncTracking(Entity trackedEntity, UUID stateId) {
        VoxelNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> trackedEntity), new SyncPlayerDamagePacket(stateId, serverState(stateId).save()));
    }

    public static void syncTrackingAndSelf(ServerPlayer trackedEntity, UUID stateId) {
        VoxelNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> trackedEntity), new SyncPlayerDamagePacket(stateId, serverState(stateId).save()));
    }

    /**
     * Tries an online player first, sending to that player and everyone tracking them. Otherwise
     * it searches each level for an entity with that id and sends only to its trackers. If nothing
     * matches, nothing is sent.
     */
    public static void syncByAnyId(MinecraftServer server, UUID id) {
        ServerPlayer player = server.m_6846_().m_11259_(id);
        if (player != null) {
            syncTrackingAndSelf(player, id);
            return;
        }

        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity != null) {
                syncTracking(entity, id);
                return;
            }
        }
    }

    /**
     * Uses the same lookup order as syncByAnyId but only reports whether a match exists.
     */
    public static boolean existsAsAnyId(MinecraftServer server, UUID id) {
        if (server.m_6846_().m_11259_(id) != null) {
            return true;
        }

        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(id) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes entries whose stored tick is more than 2 behind currentTick. At tick 103 an entry
     * from tick 100 (gap 3) is removed and one from tick 101 (gap 2) stays. Entries with a later
     * tick than currentTick give a negative gap and are kept.
     */
    private static void pruneOldImpacts(long currentTick) {
        Iterator<Map.Entry<ImpactKey, Long>> iterator = RECENT_IMPACTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ImpactKey, Long> entry = iterator.next();
            if (currentTick - entry.getValue() > 2L) {
                iterator.remove();
            }
        }
        Iterator<Map.Entry<ImpactKey, StoredHit>> pendingIterator = PENDING_HITS.entrySet().iterator();
        while (pendingIterator.hasNext()) {
            Map.Entry<ImpactKey, StoredHit> entry = pendingIterator.next();
            if (currentTick - entry.getValue().gameTime() > 2L) {
                pendingIterator.remove();
            }
        }
        Iterator<Map.Entry<UUID, StoredHit>> latestIterator = LATEST_PENDING_HITS.entrySet().iterator();
        while (latestIterator.hasNext()) {
            Map.Entry<UUID, StoredHit> entry = latestIterator.next();
            if (currentTick - entry.getValue().gameTime() > 2L) {
                latestIterator.remove();
            }
        }
    }

    /**
     * The field order is source first, then player, and every constructor call above passes
     * (sourceId, playerId) in that order.
     */
    private record ImpactKey(UUID sourceId, UUID playerId) {
    }

    private record StoredHit(VoxelHitResolver.ResolvedHit hit, long gameTime, boolean explosiveProjectile) {
    }
}
