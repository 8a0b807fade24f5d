package com.alvevo.authcore.voxel.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alvevo.authcore.voxel.common.entity.DetachedBodyPartEntity;

import java.util.UUID;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a severed part through VoxelPlayerRenderer.renderDetachedBodyPart, with the skin and arm
 * width of the player it came from.
 */
public class VoxelDetachedLimbRenderer extends EntityRenderer<DetachedBodyPartEntity> {
    public VoxelDetachedLimbRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(DetachedBodyPartEntity bodyPart, float yaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        UUID playerId = bodyPart.playerId();
        VoxelPlayerRenderer.renderDetachedBodyPart(bodyPart, partialTick,
                VoxelRagdollRenderer.skinOf(playerId), VoxelRagdollRenderer.slimOf(playerId),
                bodyPart.modelPartsMask(), poseStack, bufferSource, packedLight);
        super.m_7392_(bodyPart, yaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(DetachedBodyPartEntity bodyPart) {
        return VoxelRagdollRenderer.skinOf(bodyPart.playerId());
    }
}
