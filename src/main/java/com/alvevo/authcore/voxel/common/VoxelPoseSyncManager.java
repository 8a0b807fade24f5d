package com.alvevo.authcore.voxel.common;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Latest pose per player, kept in separate server and client maps like VoxelDamageManager. The
 * server keeps the pose it captured at the end of each player tick; the client keeps the pose
 * the renderer last drew. Each entry remembers the game time it was taken at, and the getters
 * treat an entry older than MAX_AGE_TICKS as missing.
 */
public final class VoxelPoseSyncManager {
    /**
     * 20 ticks, one second. A player the client has stopped drawing keeps an entry that goes
     * stale after this long.
     */
    private static final long MAX_AGE_TICKS = 20L;

    private static final Map<UUID, Stored<VoxelPoseHelper.BodyPose>> SERVER_POSES = new ConcurrentHashMap<>();
    private static final Map<UUID, Stored<VoxelPoseSnapshot>> CLIENT_POSES = new ConcurrentHashMap<>();

    private VoxelPoseSyncManager() {
    }

    public static void setServerPose(UUID playerId, VoxelPoseHelper.BodyPose pose, long gameTime) {
        SERVER_POSES.put(playerId, new Stored<>(pose, gameTime));
    }

    public static void removeServerPose(UUID playerId) {
        SERVER_POSES.remove(playerId);
    }

    /** The stored server pose, or null when there is none or it is stale at gameTime. */
    public static VoxelPoseHelper.BodyPose serverPose(UUID playerId, long gameTime) {
        return fresh(SERVER_POSES.get(playerId), gameTime);
    }

    public static void setClientPose(UUID playerId, VoxelPoseSnapshot pose, long gameTime) {
        CLIENT_POSES.put(playerId, new Stored<>(pose, gameTime));
    }

    public static void removeClientPose(UUID playerId) {
        CLIENT_POSES.remove(playerId);
    }

    public static void clearClientPoses() {
        CLIENT_POSES.clear();
    }

    /** The stored client pose, or null when there is none or it is stale at gameTime. */
    public static VoxelPoseSnapshot clientPose(UUID playerId, long gameTime) {
        return fresh(CLIENT_POSES.get(playerId), gameTime);
    }

    private static <T> T fresh(Stored<T> stored, long gameTime) {
        // An entry stamped later than gameTime (another level's clock) still counts as fresh.
        return stored != null && gameTime - stored.gameTime() <= MAX_AGE_TICKS ? stored.pose() : null;
    }

    private record Stored<T>(T pose, long gameTime) {
    }
}
