package com.alvevo.authcore.voxel.common;

import com.alvevo.authcore.voxel.common.entity.DetachedBodyPartEntity;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;
import com.alvevo.authcore.voxel.common.physics.PlayerRagdollRig;
import com.alvevo.authcore.voxel.common.physics.RagdollPhysicsWorld;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Simulates player ragdolls, one physics world per level, keyed by the level's ResourceKey. Each
 * ragdoll gets a rig on its first track; every tick the rigs are stepped and each ragdoll takes
 * its rig's pose and position and sends it to the players tracking it. The sibling of
 * ServerDetachedPartManager, which does the same for severed parts.
 */
public final class ServerRagdollManager {
    private static final Map<ResourceKey<Level>, LevelState> LEVEL_STATES = new HashMap<>();

    private ServerRagdollManager() {
    }

    private static LevelState stateFor(ServerLevel serverLevel) {
        return LEVEL_STATES.computeIfAbsent(serverLevel.m_46472_(), ignored -> new LevelState(serverLevel));
    }

    /**
     * Called by the ragdoll every server tick. The rig is built on the first call, from the pose
     * the player died in: its position, body yaw, crouch and velocity.
     */
    public static void track(PlayerRagdollEntity ragdoll) {
        rigFor(ragdoll);
    }

    public static void untrack(PlayerRagdollEntity ragdoll) {
        if (!(ragdoll.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        LevelState state = LEVEL_STATES.get(serverLevel.m_46472_());
        if (state == null) {
            return;
        }
        state.remove(ragdoll.m_20148_());
        if (state.isEmpty()) {
            state.destroy();
            LEVEL_STATES.remove(serverLevel.m_46472_());
        }
    }

    /**
     * Tracks the ragdoll and gives it its rig's pose at once, so a ragdoll spawned this tick
     * already carries a pose in its spawn data instead of waiting for the next tick.
     */
    public static void syncNow(PlayerRagdollEntity ragdoll) {
        PlayerRagdollRig rig = rigFor(ragdoll);
        if (rig != null) {
            applyRigPose(ragdoll, rig);
        }
    }

    /** Runs at the end of each server level tick. */
    public static void tick(ServerLevel serverLevel) {
        LevelState state = LEVEL_STATES.get(serverLevel.m_46472_());
        if (state == null) {
            return;
        }
        state.tick();
        if (state.isEmpty()) {
            state.destroy();
            LEVEL_STATES.remove(serverLevel.m_46472_());
        }
    }

    /** Pushes one ragdoll away from origin; the ragdoll is tracked first if it is not yet. */
    public static void applyExplosionImpulse(PlayerRagdollEntity ragdoll, Vec3 origin, float force) {
        PlayerRagdollRig rig = rigFor(ragdoll);
        if (rig != null) {
            rig.applyExplosionImpulse(origin, force);
        }
    }

    /** Pushes every tracked ragdoll of the level within radius of center (the edge included). */
    public static void applyExplosionImpulse(ServerLevel level, Vec3 center, float strength, double radius) {
        LevelState state = LEVEL_STATES.get(level.m_46472_());
        if (state == null) {
            return;
        }
        for (Map.Entry<UUID, PlayerRagdollRig> entry : state.rigs.entrySet()) {
            PlayerRagdollEntity ragdoll = state.entities.get(entry.getKey());
            if (ragdoll == null || ragdoll.m_213877_()) {
                continue;
            }
            if (!(ragdoll.m_20182_().m_82557_(center) > radius * radius)) {
                entry.getValue().applyExplosionImpulse(center, strength);
            }
        }
    }

    /** An untracked ragdoll takes no impulse. melee hits use the rig's capped direct-hit push. */
    public static void applyImpactImpulse(PlayerRagdollEntity ragdoll, Vec3 hitPos, Vec3 velocity, float amount, boolean melee) {
        if (!(ragdoll.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        LevelState state = LEVEL_STATES.get(serverLevel.m_46472_());
        PlayerRagdollRig rig = state != null ? state.rigs.get(ragdoll.m_20148_()) : null;
        if (rig != null) {
            rig.applyImpactImpulse(hitPos, velocity, amount, melee);
        }
    }

    /**
     * Tears off every visible part whose bit (1 << ordinal) is set in partMask. Each becomes a
     * DetachedBodyPartEntity flying straight away from origin at speed, leaving a ground blood
     * trail for groundBloodTrailTicks; the ragdoll hides it. BODY stays: the rig never detaches
     * the torso.
     */
    public static void detachNow(PlayerRagdollEntity ragdoll, int partMask, Vec3 origin, double speed, int groundBloodTrailTicks) {
        if (!(ragdoll.m_9236_() instanceof ServerLevel level) || ragdoll.m_213877_()) {
            return;
        }
        PlayerRagdollRig rig = rigFor(ragdoll);
        if (rig == null) {
            return;
        }
        // The severed part takes its matrix from the ragdoll's pose, so the ragdoll needs one.
        if (ragdoll.poseSnapshot() == null) {
            applyRigPose(ragdoll, rig);
        }
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            if ((partMask & (1 << part.ordinal())) == 0 || !ragdoll.isPartVisible(part)) {
                continue;
            }
            DetachedBodyPartEntity piece = VoxelEntities.DETACHED_BODY_PART.get().m_20615_(level);
            // Measured before the detach, while the pose still holds the part.
            Vec3 away = RagdollHitResolver.worldBounds(ragdoll, part).m_82399_().m_82546_(origin);
            if (piece == null || !rig.detach(part)) {
                continue;
            }
            if (away.m_82556_() < 1.0E-6D) {
                away = new Vec3(0.0D, 1.0D, 0.0D);
            }
            piece.bindFrom(ragdoll, part, away.m_82541_().m_82490_(speed), groundBloodTrailTicks);
            level.m_7967_(piece);
            ServerDetachedPartManager.track(piece);
            ragdoll.hidePart(part);
        }
    }

    /**
     * detachNow on a later tick, with no ground blood trail: the parts go at the end of the next
     * level tick.
     */
    public static void scheduleDetach(PlayerRagdollEntity ragdoll, int partMask, Vec3 origin, double speed) {
        if (!(ragdoll.m_9236_() instanceof ServerLevel serverLevel) || ragdoll.m_213877_()) {
            return;
        }
        rigFor(ragdoll);
        stateFor(serverLevel).pendingDetaches.add(new PendingDetach(
                ragdoll.m_20148_(), partMask, origin, speed, serverLevel.m_46467_() + 1L));
    }

    /** Tracks the ragdoll if needed and returns its rig; null off the server or once removed. */
    private static PlayerRagdollRig rigFor(PlayerRagdollEntity ragdoll) {
        if (!(ragdoll.m_9236_() instanceof ServerLevel serverLevel) || ragdoll.m_213877_()) {
            return null;
        }
        return stateFor(serverLevel).track(ragdoll);
    }

    private static void applyRigPose(PlayerRagdollEntity ragdoll, PlayerRagdollRig rig) {
        Vec3 syncPosition = rig.entitySyncPosition();
        ragdoll.applyServerPose(rig.captureSnapshot(syncPosition), syncPosition, rig.entitySyncVelocity());
        ragdoll.syncPoseToTracking();
    }

    private record PendingDetach(UUID ragdollId, int partMask, Vec3 origin, double speed, long dueTick) {
    }

    private static final class LevelState {
        private final ServerLevel level;
        private final RagdollPhysicsWorld physicsWorld;
        private final Map<UUID, PlayerRagdollEntity> entities = new HashMap<>();
        private final Map<UUID, PlayerRagdollRig> rigs = new HashMap<>();
        private final List<PendingDetach> pendingDetaches = new ArrayList<>();

        private LevelState(ServerLevel level) {
            this.level = level;
            this.physicsWorld = new RagdollPhysicsWorld(level);
        }

        private PlayerRagdollRig track(PlayerRagdollEntity ragdoll) {
            entities.put(ragdoll.m_20148_(), ragdoll);
            // The server does not know the skin, so the rig always uses wide arms.
            return rigs.computeIfAbsent(ragdoll.m_20148_(), ignored -> new PlayerRagdollRig(
                    physicsWorld,
                    false,
                    ragdoll.m_20182_(),
                    ragdoll.initialBodyYawDegrees(),
                    ragdoll.initialCrouching(),
                    ragdoll.initialVelocity()));
        }

        private void remove(UUID id) {
            entities.remove(id);
            pendingDetaches.removeIf(pending -> pending.ragdollId().equals(id));
            PlayerRagdollRig rig = rigs.remove(id);
            if (rig != null) {
                rig.destroy();
            }
        }

        private void tick() {
            // Ragdolls that are gone or have left this level are dropped with their rigs.
            for (PlayerRagdollEntity ragdoll : new ArrayList<>(entities.values())) {
                if (ragdoll.m_213877_() || ragdoll.m_9236_() != level) {
                    remove(ragdoll.m_20148_());
                }
            }

            long gameTime = level.m_46467_();
            Iterator<PendingDetach> pending = pendingDetaches.iterator();
            List<PendingDetach> due = new ArrayList<>();
            while (pending.hasNext()) {
                PendingDetach detach = pending.next();
                if (detach.dueTick() <= gameTime) {
                    due.add(detach);
                    pending.remove();
                }
            }
            for (PendingDetach detach : due) {
                PlayerRagdollEntity ragdoll = entities.get(detach.ragdollId());
                if (ragdoll != null) {
                    detachNow(ragdoll, detach.partMask(), detach.origin(), detach.speed(), 0);
                }
            }

            if (entities.isEmpty()) {
                return;
            }
            // Copied, so a ragdoll untracked while poses are applied cannot change the loop.
            List<Map.Entry<UUID, PlayerRagdollRig>> live = new ArrayList<>(rigs.entrySet());
            List<PlayerRagdollRig> liveRigs = new ArrayList<>(rigs.values());
            for (PlayerRagdollRig rig : liveRigs) {
                rig.beginTick();
            }
            physicsWorld.simulate(liveRigs);
            for (Map.Entry<UUID, PlayerRagdollRig> entry : live) {
                PlayerRagdollEntity ragdoll = entities.get(entry.getKey());
                if (ragdoll == null || ragdoll.m_213877_()) {
                    continue;
                }
                entry.getValue().captureCurrentState();
                applyRigPose(ragdoll, entry.getValue());
            }
        }

        private boolean isEmpty() {
            return entities.isEmpty();
        }

        private void destroy() {
            for (PlayerRagdollRig rig : rigs.values()) {
                rig.destroy();
            }
            rigs.clear();
            entities.clear();
            pendingDetaches.clear();
            physicsWorld.destroy();
        }
    }
}
