/*
 * Applies a pose snapshot received for an entity id to that entity on the client, and ignores it
 * when f_91073_ is null or the entity is not a PoseDamageTargetEntity.
 */
package com.alvevo.authcore.voxel.client;

import com.alvevo.authcore.voxel.common.VoxelPoseSnapshot;
import com.alvevo.authcore.voxel.common.entity.PoseDamageTargetEntity;

import net.minecraft.client.Minecraft;

/**
 * Applica lato client una posa ricevuta all'entita' {@link PoseDamageTargetEntity} con l'id dato.
 */
public final class ClientRagdollPoses {
    private ClientRagdollPoses() {}

    public static void apply(int entityId, VoxelPoseSnapshot pose) {
        // f_91073_ is checked first because the id lookup goes through it.
        if (Minecraft.m_91087_().f_91073_ != null
                && Minecraft.m_91087_().f_91073_.m_6815_(entityId) instanceof PoseDamageTargetEntity poseEntity) {
            poseEntity.applyClientPose(pose);
        }
    }
}
