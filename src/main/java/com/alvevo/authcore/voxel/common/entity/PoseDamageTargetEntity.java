/*
 * Contract for entities hit against a posed voxel model: the damage-state key, current pose, base
 * position, part visibility, fallback bounds, and a client pose setter.
 */
package com.alvevo.authcore.voxel.common.entity;

import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelPoseSnapshot;

import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface PoseDamageTargetEntity {
    UUID damageStateId();

    VoxelPoseSnapshot poseSnapshot();

    Vec3 modelBasePosition();

    boolean isPartVisible(VoxelBodyPart part);

    AABB fallbackBounds();

    void applyClientPose(VoxelPoseSnapshot pose);
}
