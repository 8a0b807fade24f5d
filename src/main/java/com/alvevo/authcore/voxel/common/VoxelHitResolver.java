/*
 * Maps a world-space hit on a living entity to a body part, a voxel position and the material
 * stored at that voxel in the entity's damage state. The segment trace tests each posed part's
 * hitbox and keeps the crossing closest to the start of the segment. The point lookup takes the
 * first part whose hitbox contains the point, or otherwise the part with the nearest bounds. Body
 * state and pose are fetched from VoxelBodies on every call, and the bullet overload tries several
 * segments before falling back to a fixed point on the body.
 */
package com.alvevo.authcore.voxel.common;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VoxelHitResolver {
    private VoxelHitResolver() {
    }

    public static ResolvedHit resolve(LivingEntity player, Entity bullet) {
        Vec3 motion = bullet.m_20184_();
        Vec3 current = bullet.m_20182_();
        Vec3 previous = new Vec3(bullet.f_19790_, bullet.f_19791_, bullet.f_19792_);
        // Segment traces run only when the squared motion length exceeds 1.0E-6, because a
        // near-zero motion would give segments of almost no length.
        if (motion.m_82556_() > 1.0E-6) {
            // Try the step ahead, then the path from the last tick, then the step behind.
            ResolvedHit hit = trace(player, current, current.m_82549_(motion), Vec3.f_82478_);
            if (hit != null) {
                return hit;
            }

            hit = trace(player, previous, current, Vec3.f_82478_);
            if (hit != null) {
                return hit;
            }

            hit = trace(player, current.m_82546_(motion), current, Vec3.f_82478_);
            if (hit != null) {
                return hit;
            }
        }

        // Falls back to a point straight above the entity at 0.7 times its m_20206_ value; a value
        // of 1.8 puts the point 1.26 above its position.
        return resolvePoint(player, player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.7, 0.0), Vec3.f_82478_);
    }

    public static ResolvedHit resolve(LivingEntity player, Vec3 hitPos) {
        return resolvePoint(player, hitPos, Vec3.f_82478_);
    }

    public static ResolvedHit resolve(LivingEntity player, Entity traceContext, Vec3 worldStart, Vec3 worldEnd) {
        return trace(player, worldStart, worldEnd, Vec3.f_82478_);
    }

    /**
     * Resolves a hit for every part it visits, even parts that are not kept, then returns the best
     * candidate's hit, or null only if no part has a transform.
     */
    private static ResolvedHit resolvePoint(LivingEntity player, Vec3 hitPos, Vec3 hitboxOffset) {
        VoxelDamageState state = VoxelBodies.stateOf(player);
        Vec3 basePosition = player.m_20182_().m_82549_(hitboxOffset);
        PointCandidate best = null;
        VoxelPoseHelper.BodyPose pose = VoxelBodies.poseOf(player);
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            VoxelPoseHelper.PartTransform transform = pose.part(part);
            if (transform == null) {
                continue;
            }

            VoxelPoseHelper.HitboxPointMetrics metrics = transform.hitboxMetrics(part, hitPos, basePosition, pose.bodyYawDegrees());
            ResolvedHit resolved = resolve(player, state, pose, part, hitPos, hitboxOffset);
            // A containing part wins at once and ends the loop. Otherwise a part replaces the
            // current best only if it is strictly closer, so on equal distances the earlier part
            // in enum order is kept.
            if (best == null || metrics.inside() || metrics.distanceToBoundsSqr() < best.distanceToBoundsSqr()) {
                best = new PointCandidate(resolved, metrics.distanceToBoundsSqr());
                if (metrics.inside()) {
                    break;
                }
            }
        }

        return best != null ? best.hit() : null;
    }

    public static ResolvedHit resolve(LivingEntity player, Vec3 worldStart, Vec3 worldEnd) {
        return trace(player, worldStart, worldEnd, Vec3.f_82478_);
    }

    public static ResolvedHit resolve(LivingEntity player, VoxelBodyPart part, Vec3 hitPos) {
        return resolve(player, VoxelBodies.stateOf(player), VoxelBodies.poseOf(player), part, hitPos);
    }

    public static AABB worldBounds(LivingEntity player, VoxelBodyPart part) {
        VoxelPoseHelper.BodyPose pose = VoxelBodies.poseOf(player);
        return pose.part(part).worldBounds(player.m_20182_(), pose.bodyYawDegrees());
    }

    private static ResolvedHit resolve(LivingEntity player, VoxelDamageState state, VoxelPoseHelper.BodyPose pose, VoxelBodyPart part, Vec3 hitPos) {
        return resolve(player, state, pose, part, hitPos, Vec3.f_82478_);
    }

    private static ResolvedHit resolve(LivingEntity player, VoxelDamageState state, VoxelPoseHelper.BodyPose pose, VoxelBodyPart part, Vec3 hitPos, Vec3 hitboxOffset) {
        Vec3 basePosition = player.m_20182_().m_82549_(hitboxOffset);
        Vec3 voxelPos = pose.part(part).resolveHit(part, hitPos, basePosition, pose.bodyYawDegrees());
        // The int casts truncate toward zero, so a local position of 2.7 becomes voxel 2 and -0.3
        // becomes 0.
        int index = part.index((int) voxelPos.f_82479_, (int) voxelPos.f_82480_, (int) voxelPos.f_82481_);
        HitMaterial material = state.materialAt(part, index);
        // Point hits have no travel direction, so all three step components are zero.
        return new ResolvedHit(part, voxelPos.f_82479_, voxelPos.f_82480_, voxelPos.f_82481_, hitPos, 0.0, 0.0, 0.0, material);
    }

    private static ResolvedHit trace(LivingEntity player, Vec3 worldStart, Vec3 worldEnd, Vec3 hitboxOffset) {
        VoxelDamageState state = VoxelBodies.stateOf(player);
        VoxelPoseHelper.BodyPose pose = VoxelBodies.poseOf(player);
        Vec3 basePosition = player.m_20182_().m_82549_(hitboxOffset);
        PartHitboxTrace best = null;
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            VoxelPoseHelper.PartTransform transform = pose.part(part);
            if (transform == null) {
                continue;
            }

            VoxelPoseHelper.HitboxTraceResult hitboxTrace = transform.traceHitbox(part, worldStart, worldEnd, basePosition, pose.bodyYawDegrees());
            // A null trace means the segment missed that part. The strict less-than check keeps
            // the earlier part when two hitboxes are hit at the same distance.
            if (hitboxTrace != null && (best == null || hitboxTrace.distanceToStart() < best.distanceToStart())) {
                best = new PartHitboxTrace(part, hitboxTrace);
            }
        }

        // A null result means no part's hitbox crosses the segment, which lets resolve(player,
        // bullet) move on to its next attempt.
        if (best == null) {
            return null;
        }

        VoxelPoseHelper.PartTransform transform = pose.part(best.part());
        // The voxel position is worked out again from the winning world hit point, using the same
        // base position and yaw that were used for the trace.
        Vec3 voxelPos = transform.resolveHit(best.part(), best.trace().worldHitPos(), basePosition, pose.bodyYawDegrees());
        int index = best.part().index((int) voxelPos.f_82479_, (int) voxelPos.f_82480_, (int) voxelPos.f_82481_);
        HitMaterial material = state.materialAt(best.part(), index);
        return new ResolvedHit(
                best.part(),
                voxelPos.f_82479_,
                voxelPos.f_82480_,
                voxelPos.f_82481_,
                best.trace().worldHitPos(),
                best.trace().stepX(),
                best.trace().stepY(),
                best.trace().stepZ(),
                material);
    }

    private record PartHitboxTrace(VoxelBodyPart part, VoxelPoseHelper.HitboxTraceResult trace) {
        private double distanceToStart() {
            return trace.distanceToStart();
        }
    }

    private record PointCandidate(ResolvedHit hit, double distanceToBoundsSqr) {
    }

    /**
     * The voxel coordinates keep their fractional parts, while the material comes from the
     * truncated voxel index. The step components are zero for point lookups and come from the
     * hitbox trace otherwise.
     */
    public record ResolvedHit(VoxelBodyPart part, double voxelX, double voxelY, double voxelZ, Vec3 worldHitPos, double stepX, double stepY, double stepZ, HitMaterial material) {
    }

    public enum HitMaterial {
        EMPTY,
        SHELL,
        FLESH,
        SKELETON
    }
}
