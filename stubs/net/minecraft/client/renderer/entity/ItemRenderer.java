// Stand-in for Minecraft's ItemRenderer (net.minecraft.client.renderer.entity): draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

public class ItemRenderer {
  /**
   * Writes nothing; Minecraft emits the model's quads.
   */
  public void renderModelLists(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose, VertexConsumer vc) {}
}
