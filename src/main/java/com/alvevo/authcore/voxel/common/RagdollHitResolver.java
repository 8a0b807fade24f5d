package com.alvevo.authcore.voxel.common;

import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;
import com.alvevo.authcore.voxel.common.entity.PoseDamageTargetEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * VoxelHitResolver for entities that carry their own pose snapshot (ragdolls and severed parts):
 * hits land on the snapshot's visible parts, relative to modelBasePosition, and read the material
 * from the damage state kept under damageStateId.
 */
public final class RagdollHitResolver {
    private RagdollHitResolver() {
    }

    /**
     * The visible part the segment enters first, or null when it misses them all or there is no
     * pose. The context entity is not read.
     */
    public static <T extends Entity & PoseDamageTargetEntity> VoxelHitResolver.ResolvedHit resolve(
            T target, Entity context, Vec3 start, Vec3 end) {
        VoxelPoseSnapshot pose = target.poseSnapshot();
        if (pose == null) {
            return null;
        }
        Vec3 base = target.modelBasePosition();
        VoxelBodyPart bestPart = null;
        VoxelPoseHelper.PartTransform bestTransform = null;
        VoxelPoseHelper.HitboxTraceResult best = null;
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            VoxelPoseHelper.PartTransform transform = transform(target, pose, part);
            if (transform == null) {
                continue;
            }
            VoxelPoseHelper.HitboxTraceResult trace = transform.traceHitbox(part, start, end, base, pose.bodyYawDegrees());
            // Nearest entry wins; on a tie the earlier part is kept.
            if (trace != null && (best == null || trace.distanceToStart() < best.distanceToStart())) {
                bestPart = part;
                bestTransform = transform;
                best = trace;
            }
        }
        if (best == null) {
            return null;
        }
        Vec3 voxel = bestTransform.resolveHit(bestPart, best.worldHitPos(), base, pose.bodyYawDegrees());
        return new VoxelHitResolver.ResolvedHit(bestPart, voxel.f_82479_, voxel.f_82480_, voxel.f_82481_,
                best.worldHitPos(), best.stepX(), best.stepY(), best.stepZ(), material(target, bestPart, voxel));
    }

    /**
     * The visible part whose grid holds the point (first in part order), else the one nearest
     * it. Null when there is no pose or no visible part.
     */
    public static <T extends Entity & PoseDamageTargetEntity> VoxelHitResolver.ResolvedHit resolve(T target, Vec3 point) {
        VoxelPoseSnapshot pose = target.poseSnapshot();
        if (pose == null) {
            return null;
        }
        Vec3 base = target.modelBasePosition();
        VoxelBodyPart bestPart = null;
        VoxelPoseHelper.PartTransform bestTransform = null;
        double bestDistance = Double.MAX_VALUE;
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            VoxelPoseHelper.PartTransform transform = transform(target, pose, part);
            if (transform == null) {
                continue;
            }
            VoxelPoseHelper.HitboxPointMetrics metrics = transform.hitboxMetrics(part, point, base, pose.bodyYawDegrees());
            if (metrics.inside() || metrics.distanceToBoundsSqr() < bestDistance) {
                bestPart = part;
                bestTransform = transform;
                bestDistance = metrics.distanceToBoundsSqr();
                if (metrics.inside()) {
                    break;
                }
            }
        }
        if (bestPart == null) {
            return null;
        }
        Vec3 voxel = bestTransform.resolveHit(bestPart, point, base, pose.bodyYawDegrees());
        // A point hit has no direction, so its step components are zero.
        return new VoxelHitResolver.ResolvedHit(bestPart, voxel.f_82479_, voxel.f_82480_, voxel.f_82481_,
                point, 0.0D, 0.0D, 0.0D, material(target, bestPart, voxel));
    }

    /** The union of the visible parts' world boxes, or fallbackBounds() when none is posed. */
    public static <T extends Entity & PoseDamageTargetEntity> AABB worldBounds(T target) {
        VoxelPoseSnapshot pose = target.poseSnapshot();
        if (pose == null) {
            return target.fallbackBounds();
        }
        AABB bounds = null;
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            VoxelPoseHelper.PartTransform transform = transform(target, pose, part);
            if (transform == null) {
                continue;
            }
            AABB partBounds = transform.worldBounds(target.modelBasePosition(), pose.bodyYawDegrees());
            bounds = bounds == null ? partBounds : bounds.m_82367_(partBounds);
        }
        return bounds != null ? bounds : target.fallbackBounds();
    }

    /** One part's world box, whether or not it is visible; fallbackBounds() without its pose. */
    public static AABB worldBounds(PlayerRagdollEntity ragdoll, VoxelBodyPart part) {
        VoxelPoseSnapshot pose = ragdoll.poseSnapshot();
        VoxelPoseSnapshot.PartData data = pose != null ? pose.part(part) : null;
        if (data == null) {
            return ragdoll.fallbackBounds();
        }
        return VoxelPoseHelper.PartTransform.posed(part, data.matrixCopy())
                .worldBounds(ragdoll.modelBasePosition(), pose.bodyYawDegrees());
    }

    /** Null for a hidden part or one the snapshot has no matrix for. */
    private static VoxelPoseHelper.PartTransform transform(PoseDamageTargetEntity target, VoxelPoseSnapshot pose, VoxelBodyPart part) {
        VoxelPoseSnapshot.PartData data = pose.part(part);
        if (data == null || !target.isPartVisible(part)) {
            return null;
        }
        return VoxelPoseHelper.PartTransform.posed(part, data.matrixCopy());
    }

    /** Read from the damage state of the level's side, as VoxelBodies.stateOf does. */
    private static <T extends Entity & PoseDamageTargetEntity> VoxelHitResolver.HitMaterial material(
            T target, VoxelBodyPart part, Vec3 voxel) {
        VoxelDamageState state = target.m_9236_().m_5776_()
                ? VoxelDamageManager.clientState(target.damageStateId())
                : VoxelDamageManager.serverState(target.damageStateId());
        // The int casts truncate toward zero, as in VoxelHitResolver.
        return state.materialAt(part, part.index((int) voxel.f_82479_, (int) voxel.f_82480_, (int) voxel.f_82481_));
    }
}
