// Stand-in for Minecraft's ItemInHandRenderer (net.minecraft.client.renderer): the first-person hands, each offered to Forge's
// RenderHandEvent; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;

public class ItemInHandRenderer {
  /**
   * Empty body, unlike Minecraft, which draws the stack through its item renderer; nothing is
   * rendered.
   */
  public void renderItem(LivingEntity e, ItemStack stack, ItemDisplayContext ctx, boolean left, PoseStack pose,
                         MultiBufferSource buffers, int light) {}

  /** The main hand always (an empty one shows the arm), the off hand when it holds something. */
  public void renderHandsWithItems(float partial, PoseStack pose, MultiBufferSource.BufferSource buffers, LocalPlayer player,
                                   int light) {
    float pitch = player.getViewXRot(partial);
    for (InteractionHand hand : InteractionHand.values()) {
      ItemStack stack = player.getItemInHand(hand);
      if (hand == InteractionHand.OFF_HAND && stack.isEmpty()) continue;
      float swing = player.swingingArm == hand ? player.getAttackAnim(partial) : 0f;
      // Equip progress is fixed at 0f here, unlike Minecraft, which passes each hand's
      // interpolated equip progress.
      MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, buffers, light, partial, pitch, swing, 0f, stack));
    }
    buffers.endBatch();
  }

  public void m_269530_(LivingEntity e, ItemStack stack, ItemDisplayContext ctx, boolean left, PoseStack pose,
                        MultiBufferSource buffers, int light) {
    renderItem(e, stack, ctx, left, pose, buffers, light);
  }
}
