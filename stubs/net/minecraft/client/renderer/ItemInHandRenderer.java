// Stand-in for Minecraft's ItemInHandRenderer (net.minecraft.client.renderer): draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
  public void renderItem(LivingEntity e, ItemStack stack, ItemDisplayContext ctx, boolean left, PoseStack pose,
                         MultiBufferSource buffers, int light) {}

  public void m_269530_(LivingEntity e, ItemStack stack, ItemDisplayContext ctx, boolean left, PoseStack pose,
                        MultiBufferSource buffers, int light) {
    renderItem(e, stack, ctx, left, pose, buffers, light);
  }
}
