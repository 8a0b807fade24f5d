/*
 * Keeps one physics world per server level for detached body-part entities and steps it once per
 * level tick. Entities are registered with track, which creates that level's state and a rig for
 * the entity on first use. Each tick, LevelState prunes removed entities, runs the simulation over
 * every rig, copies each rig's pose and velocity back to its entity, and spawns blood effects.
 * Removals requested while a tick is running are queued and applied when the tick ends. A level's
 * state, with its physics world, is destroyed as soon as it tracks no entities.
 */
package com.alvevo.authcore.voxel.common;

import com.alvevo.authcore.voxel.common.entity.DetachedBodyPartEntity;
import com.alvevo.authcore.voxel.common.physics.DetachedBodyPartRig;
import com.alvevo.authcore.voxel.common.physics.RagdollPhysicsWorld;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ServerDetachedPartManager {
    /**
     * One entry per level that has tracked at least one entity; the entry is removed, and its
     * physics world destroyed, as soon as the state becomes empty in untrack or tick.
     */
    private static final Map<ResourceKey<Level>, LevelState> LEVEL_STATES = new HashMap<>();

    private ServerDetachedPartManager() {
    }

    /**
     * Lazily creates the level's state on first use, which also builds a new physics world for
     * that level.
     */
    private static LevelState stateFor(ServerLevel serverLevel) {
        LevelState state = LEVEL_STATES.get(serverLevel.m_46472_());
        if (state == null) {
            state = new LevelState(serverLevel);
            LEVEL_STATES.put(serverLevel.m_46472_(), state);
        }
        return state;
    }

    public static void track(DetachedBodyPartEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel) || entity.m_213877_()) {
            return;
        }
        LevelState state = stateFor(serverLevel);
        if (state == null) return;
        state.track(entity);
    }

    /**
     * 给该玩家腾位置：按存活时间从旧到新 discard 其名下的肢体，只保留最新的 max - 1 个。
     */
    public static void makeRoomFor(ServerLevel level, UUID playerId, int max) {
        LevelState state = LEVEL_STATES.get(level.m_46472_());
        if (state == null) return;
        // Candidates are copied into a separate list first, so the discard loop below does not
        // iterate state.entities directly.
        ArrayList<DetachedBodyPartEntity> ownedParts = new ArrayList<>();
        for (DetachedBodyPartEntity e : state.entities.values()) {
            if (!e.m_213877_() && playerId.equals(e.playerId())) {
                ownedParts.add(e);
            }
        }
        // Sorted by f_19797_ in descending order, then the first size - (max - 1) entries are
        // discarded with m_146870_. Example: 5 owned parts and max 3 gives 5 - 2 = 3 discarded,
        // leaving the 2 with the lowest f_19797_.
        ownedParts.sort((a, b) -> Integer.compare(b.f_19797_, a.f_19797_));
        for (int i = 0; i < ownedParts.size() - (max - 1); i++) {
            ownedParts.get(i).m_146870_();
        }
    }

    public static void untrack(DetachedBodyPartEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        LevelState state = LEVEL_STATES.get(serverLevel.m_46472_());
        if (state == null) return;
        state.untrack(entity);
        // Releases the level's physics world as soon as no entity is left. When untrack runs
        // during a tick it is only queued, so the state is not empty yet, and tick performs this
        // cleanup instead.
        if (state.isEmpty()) {
            state.destroy();
            LEVEL_STATES.remove(serverLevel.m_46472_());
        }
    }

    public static void applyImpactImpulse(DetachedBodyPartEntity entity, Vec3 hitPos, Vec3 velocity, float amount) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        LevelState state = LEVEL_STATES.get(serverLevel.m_46472_());
        if (state == null) return;
        // An entity with no rig (not tracked, or already removed) gets no impulse.
        DetachedBodyPartRig rig = state.rigs.get(entity.m_20148_());
        if (rig != null) {
            rig.applyImpactImpulse(hitPos, velocity, amount);
        }
    }

    public static void applyExplosionImpulse(ServerLevel level, Vec3 center, float strength, double radius) {
        LevelState state = LEVEL_STATES.get(level.m_46472_());
        if (state == null) return;
        for (Map.Entry<UUID, DetachedBodyPartRig> entry : state.rigs.entrySet()) {
            DetachedBodyPartEntity entity = state.entities.get(entry.getKey());
            if (entity == null || entity.m_213877_()) {
                continue;
            }
            // Squared distances are compared, so no square root is needed. Example: radius 4 gives
            // 16, so a part at distance 3 (9) is pushed. The negated form also includes parts
            // exactly on the radius.
            if (!(entity.m_20182_().m_82557_(center) > radius * radius)) {
                entry.getValue().applyExplosionImpulse(center, strength);
            }
        }
    }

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

    /**
     * Per-level bookkeeping. entities and rigs share UUID keys, and a rig lives exactly as long as
     * its entity's entry. The two blood maps store the game time of the last effect for cooldowns.
     */
    private static final class LevelState {
        private final ServerLevel level;
        private final RagdollPhysicsWorld physicsWorld;
        private final Map<UUID, DetachedBodyPartEntity> entities = new HashMap<>();
        private final Map<UUID, DetachedBodyPartRig> rigs = new HashMap<>();
        private final Map<UUID, Long> lastLandingBloodTick = new HashMap<>();
        private final Map<UUID, Long> lastTrailBloodTick = new HashMap<>();
        // 延迟移除：tick() 执行期间触发的 untrack 不直接修改 rigs/entities，先记下来，tick() 结束后统一 flush。
        private final Set<UUID> deferredUntracks = new HashSet<>();
        /**
         * True only inside the simulation and sync phase of tick(). While it is set, untrack
         * queues removals instead of changing the maps being iterated.
         */
        private boolean ticking;

        private LevelState(ServerLevel level) {
            this.level = level;
            this.physicsWorld = new RagdollPhysicsWorld(level);
        }

        private void track(DetachedBodyPartEntity entity) {
            // Re-tracking cancels a removal that is still queued, so the entity is not dropped at
            // the next flush. computeIfAbsent keeps an existing rig rather than rebuilding it.
            deferredUntracks.remove(entity.m_20148_());
            entities.put(entity.m_20148_(), entity);
            rigs.computeIfAbsent(entity.m_20148_(), ignored -> new DetachedBodyPartRig(
                physicsWorld,
                entity.bodyPart(),
                partData(entity),
                entity.m_20182_(),
                entity.initialVelocity()
            ));
        }

        /**
         * 取实体记录的 pose 中该部位的数据；没有 pose 或没有该部位时用 identity。
         */
        private static VoxelPoseSnapshot.PartData partData(DetachedBodyPartEntity entity) {
            VoxelPoseSnapshot pose = entity.poseSnapshot();
            VoxelPoseSnapshot.PartData data = pose != null ? pose.part(entity.bodyPart()) : null;
            return data != null ? data : VoxelPoseSnapshot.PartData.identity();
        }

        private void untrack(DetachedBodyPartEntity entity) {
            if (ticking) {
                // tick() 执行期间：延迟到 tick 结束后再统一 flush。
                deferredUntracks.add(entity.m_20148_());
                return;
            }
            removeTracked(entity.m_20148_());
        }

        private void removeTracked(UUID entityId) {
            deferredUntracks.remove(entityId);
            entities.remove(entityId);
            lastLandingBloodTick.remove(entityId);
            lastTrailBloodTick.remove(entityId);
            DetachedBodyPartRig rig = rigs.remove(entityId);
            if (rig != null) {
                rig.destroy();
            }
        }

        private void tick() {
            // 开始新 tick 前，flush 之前延迟的 untrack。
            flushDeferredUntracks();

            Iterator<Map.Entry<UUID, DetachedBodyPartEntity>> iterator = entities.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, DetachedBodyPartEntity> entry = iterator.next();
                DetachedBodyPartEntity entity = entry.getValue();
                // Entities that were removed, or that are now in a different level, lose their rig
                // here before any simulation runs.
                if (entity == null || entity.m_213877_() || entity.m_9236_() != level) {
                    DetachedBodyPartRig rig = rigs.remove(entry.getKey());
                    if (rig != null) {
                        rig.destroy();
                    }
                    iterator.remove();
                }
            }

            // Returning before ticking is set leaves nothing to flush; the outer tick then sees
            // the state empty and destroys it.
            if (entities.isEmpty()) {
                return;
            }

            ticking = true;
            try {
                // The rigs are snapshotted so that beginTick and simulate work on a fixed set,
                // even if a callback later adds a rig through track.
                ArrayList<DetachedBodyPartRig> liveRigs = new ArrayList<>(rigs.values());
                for (DetachedBodyPartRig rig : liveRigs) {
                    rig.beginTick();
                }
                physicsWorld.simulate(liveRigs);
                // Iterates a copy of the entries, so a track call made by the effect or sync steps
                // cannot change the map under the loop.
                for (Map.Entry<UUID, DetachedBodyPartRig> entry : new ArrayList<>(rigs.entrySet())) {
                    if (deferredUntracks.contains(entry.getKey())) {
                        // 本 tick 已标记延迟移除，此 rig 的结果不再使用，直接跳过。
                        continue;
                    }
                    DetachedBodyPartEntity entity = entities.get(entry.getKey());
                    DetachedBodyPartRig rig = entry.getValue();
                    if (entity == null || rig == null || entity.m_213877_()) {
                        continue;
                    }
                    // Order matters: the rig state is captured first, and its sync position then
                    // drives both the pose snapshot and the entity position sent by
                    // applyServerPose.
                    rig.captureCurrentState();
                    Vec3 syncPosition = rig.entitySyncPosition();
                    entity.applyServerPose(rig.captureSnapshot(syncPosition), syncPosition, rig.entitySyncVelocity());
                    softenEntityCollision(rig);
                    maybeSpawnHitBleeding(entity, rig);
                    maybeSpawnTrailBlood(entity, rig);
                    maybeSpawnLandingBlood(entity, rig);
                    // 上面的步骤可能已让实体被移除或被标记延迟移除，此时不再同步姿态。
                    if (!entity.m_213877_() && !deferredUntracks.contains(entry.getKey())) {
                        entity.syncPoseToTracking();
                    }
                }
            } finally {
                // The finally block clears the flag and applies queued removals even if simulation
                // or an effect throws, so later untracks do not stay deferred.
                ticking = false;
                flushDeferredUntracks();
            }
        }

        private void softenEntityCollision(DetachedBodyPartRig rig) {
            AABB partBounds = rig.physicsBounds();
            // The scan box is slightly larger than the part, so living entities just touching it
            // are found; the expanded other box at 243 repeats that tolerance for the actual test.
            AABB scanBounds = partBounds.m_82377_(0.05D, 0.03D, 0.05D);
            List<LivingEntity> living = level.m_6443_(
                LivingEntity.class,
                scanBounds,
                other -> other.m_6084_() && !other.m_5833_()
            );
            for (LivingEntity other : living) {
                AABB otherBounds = other.m_20191_();
                AABB expandedOther = otherBounds.m_82377_(0.02D, 0.01D, 0.02D);
                if (!expandedOther.m_82381_(partBounds)) {
                    continue;
                }
                // The usual interval-overlap formula per horizontal axis: the smaller of the two
                // upper edges minus the larger of the two lower edges. A zero or negative result
                // means the boxes only meet vertically or at an edge, so no push is applied.
                double overlapX = Math.min(partBounds.f_82291_, otherBounds.f_82291_) - Math.max(partBounds.f_82288_, otherBounds.f_82288_);
                double overlapZ = Math.min(partBounds.f_82293_, otherBounds.f_82293_) - Math.max(partBounds.f_82290_, otherBounds.f_82290_);
                if (overlapX <= 0.0D || overlapZ <= 0.0D) {
                    continue;
                }
                Vec3 horizontalVelocity = new Vec3(other.m_20184_().f_82479_, 0.0D, other.m_20184_().f_82481_);
                // Counts as top contact when the other box's f_82289_ lies within the part's
                // f_82289_..f_82292_ span, widened by 0.04 on both ends.
                boolean topContact = otherBounds.f_82289_ >= partBounds.f_82289_ - 0.04D && otherBounds.f_82289_ <= partBounds.f_82292_ + 0.04D;
                // The push follows the other entity's horizontal motion. Its strength is a base of
                // 0.016 on top contact (0.01 otherwise) plus min(0.012, speed * 0.04). Example:
                // speed 0.2 with top contact gives 0.016 + 0.008 = 0.024.
                Vec3 push = horizontalVelocity.m_82556_() > 1.0E-6D
                    ? horizontalVelocity.m_82541_().m_82490_((topContact ? 0.016D : 0.01D) + Math.min(0.012D, horizontalVelocity.m_82553_() * 0.04D))
                    : new Vec3(0.0D, 0.0D, 0.0D);
                if (topContact) {
                    push = push.m_82520_(0.0D, 0.01D, 0.0D);
                }
                // A stationary entity that is not standing on the part yields a zero push and is
                // skipped.
                if (!(push.m_82556_() > 1.0E-6D)) {
                    continue;
                }
                rig.applyImpactImpulse(otherBounds.m_82399_(), push, 0.9F);
            }
        }

        private void maybeSpawnLandingBlood(DetachedBodyPartEntity entity, DetachedBodyPartRig rig) {
            // Only downward speed counts; upward motion clamps to 0 and never triggers.
            double fallSpeed = Math.max(0.0D, -rig.entitySyncVelocity().f_82480_);
            if (fallSpeed < 0.18D) {
                return;
            }
            long gameTime = level.m_46467_();
            // Long.MIN_VALUE marks "never spawned" and is tested before subtracting, because
            // gameTime - Long.MIN_VALUE would overflow. The cooldown allows at most one landing
            // splash per 8 ticks per part.
            long lastTick = lastLandingBloodTick.getOrDefault(entity.m_20148_(), Long.MIN_VALUE);
            if (lastTick != Long.MIN_VALUE && gameTime - lastTick < 8L) {
                return;
            }

            AABB bounds = rig.physicsBounds();
            // The ray starts 0.06 above the bottom of the rig bounds and reaches 0.3 down, so only
            // a part resting close to a block surface leaves a splash.
            Vec3 from = new Vec3(bounds.m_82399_().f_82479_, bounds.f_82289_ + 0.06D, bounds.m_82399_().f_82481_);
            Vec3 to = from.m_82520_(0.0D, -0.3D, 0.0D);
            BlockHitResult hit = level.m_45547_(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                entity
            ));
            if (hit.m_6662_() != HitResult.Type.BLOCK) {
                return;
            }

            // The intensity grows with fall speed; for example 0.25 gives 2.0.
            BloodEffects.spawnFallBlood(level, hit.m_82450_(), fallSpeed * 8.0D,
                VoxelDamageManager.serverState(entity.m_20148_()).bloodTint());
            lastLandingBloodTick.put(entity.m_20148_(), gameTime);
        }

        private void maybeSpawnTrailBlood(DetachedBodyPartEntity entity, DetachedBodyPartRig rig) {
            // Trail drops appear only while the entity reports trail ticks left. The 4-tick
            // cooldown below uses the same never-spawned sentinel as landing blood.
            if (entity.groundBloodTrailTicks() <= 0) {
                return;
            }
            long gameTime = level.m_46467_();
            long lastTick = lastTrailBloodTick.getOrDefault(entity.m_20148_(), Long.MIN_VALUE);
            if (lastTick != Long.MIN_VALUE && gameTime - lastTick < 4L) {
                return;
            }
            AABB bounds = rig.physicsBounds();
            Vec3 from = new Vec3(bounds.m_82399_().f_82479_, bounds.f_82289_ + 0.08D, bounds.m_82399_().f_82481_);
            Vec3 to = from.m_82520_(0.0D, -0.4D, 0.0D);
            BlockHitResult hit = level.m_45547_(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                entity
            ));
            if (hit.m_6662_() != HitResult.Type.BLOCK) {
                return;
            }
            // Scale ranges from 0.12 up to 0.22 depending on the random float. Duration is given
            // in ticks as 20 × (28 + m_188503_(30)).
            float scale = 0.12F + level.f_46441_.m_188501_() * 0.10F;
            int duration = 20 * (28 + level.f_46441_.m_188503_(30));
            BloodEffects.spawnGroundTrailBlood(level, hit, scale, duration,
                VoxelDamageManager.serverState(entity.m_20148_()).bloodTint());
            lastTrailBloodTick.put(entity.m_20148_(), gameTime);
        }

        /**
         * No cooldown map is needed here, because the cadence comes from hitBleedTicks itself.
         * Example: 12 gives a drip and a ground stain, 8 gives only a drip, and 9 gives nothing.
         */
        private void maybeSpawnHitBleeding(DetachedBodyPartEntity entity, DetachedBodyPartRig rig) {
            if (entity.hitBleedTicks() <= 0) {
                return;
            }
            AABB bounds = rig.physicsBounds();
            // The point sits at the box centre but at least 0.05 above its bottom, with small
            // random horizontal and upward jitter so that drips spread out.
            Vec3 center = new Vec3(
                bounds.m_82399_().f_82479_,
                Math.max(bounds.f_82289_ + 0.05D, bounds.m_82399_().f_82480_),
                bounds.m_82399_().f_82481_
            ).m_82520_(
                (level.f_46441_.m_188500_() - 0.5D) * 0.08D,
                level.f_46441_.m_188500_() * 0.05D,
                (level.f_46441_.m_188500_() - 0.5D) * 0.08D
            );

            if (entity.hitBleedTicks() % 2 == 0) {
                BloodEffects.spawnBleedingDrip(level, center, entity.hitBleedIntensity() * 1.35F,
                    VoxelDamageManager.serverState(entity.m_20148_()).bloodTint());
            }

            if (entity.hitBleedTicks() % 6 != 0) {
                return;
            }
            Vec3 from = center;
            Vec3 to = from.m_82520_(0.0D, -1.1D, 0.0D);
            BlockHitResult hit = level.m_45547_(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                entity
            ));
            if (hit.m_6662_() != HitResult.Type.BLOCK) {
                return;
            }
            // The intensity term stops growing at 0.10, reached at an intensity of 12.5.
            float scale = 0.12F + level.f_46441_.m_188501_() * 0.08F + Math.min(0.10F, entity.hitBleedIntensity() * 0.008F);
            int duration = 20 * (20 + level.f_46441_.m_188503_(26));
            BloodEffects.spawnGroundTrailBlood(level, hit, scale, duration,
                VoxelDamageManager.serverState(entity.m_20148_()).bloodTint());
        }

        private boolean isEmpty() {
            return entities.isEmpty();
        }

        private void flushDeferredUntracks() {
            if (deferredUntracks.isEmpty()) return;
            // Iterates a copy because removeTracked removes each id from deferredUntracks.
            for (UUID id : new ArrayList<>(deferredUntracks)) {
                removeTracked(id);
            }
            deferredUntracks.clear();
        }

        private void destroy() {
            // Every rig is destroyed before the physics world that owns them.
            for (DetachedBodyPartRig rig : rigs.values()) {
                rig.destroy();
            }
            rigs.clear();
            entities.clear();
            lastLandingBloodTick.clear();
            lastTrailBloodTick.clear();
            deferredUntracks.clear();
            physicsWorld.destroy();
        }
    }
}
