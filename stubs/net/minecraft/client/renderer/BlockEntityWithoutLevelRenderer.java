// Stand-in for Minecraft's BlockEntityWithoutLevelRenderer (net.minecraft.client.renderer): item renderer hook; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BlockEntityWithoutLevelRenderer {
  public BlockEntityWithoutLevelRenderer(BlockEntityRenderDispatcher d, EntityModelSet models) {}

  /**
   * Draws nothing in this stub; the game's version renders block-entity items such as chests,
   * shields and banners.
   */
  public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {}

  public void m_108829_(ItemStack stack, ItemDisplayContext ctx, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    renderByItem(stack, ctx, pose, buffers, light, overlay);
  }
}
