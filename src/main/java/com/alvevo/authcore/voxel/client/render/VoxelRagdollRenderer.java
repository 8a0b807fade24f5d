package com.alvevo.authcore.voxel.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Draws a player corpse through VoxelPlayerRenderer.renderRagdoll, with the skin and arm width of
 * the player it belongs to.
 */
public class VoxelRagdollRenderer extends EntityRenderer<PlayerRagdollEntity> {
    public VoxelRagdollRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(PlayerRagdollEntity ragdoll, float yaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        UUID playerId = ragdoll.playerId();
        VoxelPlayerRenderer.renderRagdoll(ragdoll, partialTick, skinOf(playerId), slimOf(playerId),
                ragdoll.modelPartsMask(), poseStack, bufferSource, packedLight);
        // The base renderer adds the name tag, e.g. a dummy's custom name.
        super.m_7392_(ragdoll, yaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(PlayerRagdollEntity ragdoll) {
        return skinOf(ragdoll.playerId());
    }

    /**
     * The owner's skin while the owner is in the client level; otherwise the default skin for
     * the id.
     */
    static ResourceLocation skinOf(UUID playerId) {
        AbstractClientPlayer player = owner(playerId);
        return player != null ? player.m_108560_() : DefaultPlayerSkin.m_118627_(playerId);
    }

    /** Slim arms when the owner's model, or else the default model for the id, is "slim". */
    static boolean slimOf(UUID playerId) {
        AbstractClientPlayer player = owner(playerId);
        return "slim".equals(player != null ? player.m_108564_() : DefaultPlayerSkin.m_118629_(playerId));
    }

    private static AbstractClientPlayer owner(UUID playerId) {
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91073_ != null ? minecraft.f_91073_.m_46003_(playerId) : null;
        return player instanceof AbstractClientPlayer clientPlayer ? clientPlayer : null;
    }
}
