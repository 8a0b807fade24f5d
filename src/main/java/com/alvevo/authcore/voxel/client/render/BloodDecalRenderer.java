package com.alvevo.authcore.voxel.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alvevo.authcore.voxel.common.entity.BloodDecalEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * A blood decal: one flat quad lying on the decal's face, sizeX by sizeZ, turned by its rotation,
 * coloured by its tint times its shade, at its alpha.
 */
public class BloodDecalRenderer extends EntityRenderer<BloodDecalEntity> {
    /** White, so the quad takes its colour from the vertices, as the voxel renderer's blood does. */
    private static final ResourceLocation TEXTURE = new ResourceLocation("reauthcore:textures/misc/voxel_white.png");
    /** Lifts the quad off the surface so it does not flicker against it. */
    private static final float LIFT = 0.002F;

    public BloodDecalRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(BloodDecalEntity decal, float yaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // The live paths hand every decal tint 0 (untinted), which means the default blood colour.
        int tint = decal.tint() != 0 ? decal.tint() : BloodDecalEntity.DEFAULT_TINT;
        float r = ((tint >> 16) & 0xFF) / 255.0F * decal.shade();
        float g = ((tint >> 8) & 0xFF) / 255.0F * decal.shade();
        float b = (tint & 0xFF) / 255.0F * decal.shade();
        float a = decal.alpha();
        float hx = decal.sizeX() * 0.5F;
        float hz = decal.sizeZ() * 0.5F;

        poseStack.m_85836_();
        // Local +Y becomes the face's outward normal, then the quad turns about it.
        poseStack.m_252781_(decal.face().m_253075_());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(decal.rotationDegrees()));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110473_(TEXTURE));
        vertex(consumer, pose, normal, -hx, -hz, 0.0F, 0.0F, r, g, b, a, packedLight);
        vertex(consumer, pose, normal, -hx, hz, 0.0F, 1.0F, r, g, b, a, packedLight);
        vertex(consumer, pose, normal, hx, hz, 1.0F, 1.0F, r, g, b, a, packedLight);
        vertex(consumer, pose, normal, hx, -hz, 1.0F, 0.0F, r, g, b, a, packedLight);
        poseStack.m_85849_();
        super.m_7392_(decal, yaw, partialTick, poseStack, bufferSource, packedLight);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, float x, float z,
                               float u, float v, float r, float g, float b, float a, int light) {
        consumer.m_252986_(pose, x, LIFT, z)
                .m_85950_(r, g, b, a)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(BloodDecalEntity decal) {
        return TEXTURE;
    }
}
