// Stand-in for Minecraft's PlayerRenderer (net.minecraft.client.renderer.entity.player): the player model (wide or slim) and the skin
// location; render runs Forge's RenderPlayerEvent Pre and Post around the living render; hands draw nothing.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
  public PlayerRenderer(EntityRendererProvider.Context ctx, boolean slim) {
    // No layers are added here; Minecraft's constructor adds armour, held item, cape, elytra and
    // other player layers.
    super(ctx, new PlayerModel<>(ctx.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5F);
  }

  public ResourceLocation getTextureLocation(AbstractClientPlayer p) { return p.getSkinTextureLocation(); }

  @Override
  public void render(AbstractClientPlayer p, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
    if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(p, this, partial, pose, buffers, light))) return;
    super.render(p, yaw, partial, pose, buffers, light);
    MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(p, this, partial, pose, buffers, light));
  }

  /**
   * Both hands draw nothing here; Minecraft poses and draws the arm and sleeve.
   */
  public void renderRightHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer p) {}
  public void renderLeftHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer p) {}

  // SRG names (1.20.1)
  public void m_117770_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer p) { renderRightHand(pose, buffers, light, p); }
  public void m_117813_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer p) { renderLeftHand(pose, buffers, light, p); }
}
