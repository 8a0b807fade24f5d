// Stand-in for Minecraft's EntityRenderer (net.minecraft.client.renderer.entity): shadow settings and texture lookup; render offers
// the name tag to Forge's RenderNameTagEvent and draws the tag's text (nothing is rasterised).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityRenderer<T extends Entity> {
  private static final ResourceLocation MISSING = new ResourceLocation("minecraft", "missingno");
  protected final EntityRenderDispatcher entityRenderDispatcher;
  private final Font font;
  protected float shadowRadius, f_114477_;
  protected float shadowStrength = 1.0F, f_114478_ = 1.0F;

  protected EntityRenderer(EntityRendererProvider.Context ctx) {
    this.entityRenderDispatcher = ctx.getEntityRenderDispatcher();
    this.font = ctx.getFont();
  }

  public void render(T entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
    RenderNameTagEvent event = new RenderNameTagEvent(entity, entity.getDisplayName(), this, pose, buffers, light, partial);
    MinecraftForge.EVENT_BUS.post(event);
    if (event.getResult() != Event.Result.DENY && (event.getResult() == Event.Result.ALLOW || shouldShowName(entity))) {
      renderNameTag(entity, event.getContent(), pose, buffers, light);
    }
  }

  protected boolean shouldShowName(T entity) {
    return entity.hasCustomName() && entity == Minecraft.getInstance().crosshairPickEntity;
  }

  protected void renderNameTag(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light) {
    pose.pushPose();
    pose.translate(0.0F, entity.getBbHeight() + 0.5F, 0.0F);
    pose.scale(-0.025F, -0.025F, 0.025F);
    font.drawInBatch(name.getString(), -font.width(name) / 2f, 0f, 0x20FFFFFF, false, pose.last().pose(), buffers,
        Font.DisplayMode.SEE_THROUGH, 0, light);
    pose.popPose();
  }

  /**
   * Gives missingno for every entity; in Minecraft this method is abstract and each renderer
   * supplies its own texture.
   */
  public ResourceLocation getTextureLocation(T entity) { return MISSING; }

  public Vec3 getRenderOffset(T entity, float partial) { return Vec3.ZERO; }

  public boolean shouldRender(T entity, net.minecraft.client.renderer.culling.Frustum frustum, double x, double y, double z) {
    // Only the frustum test on the box grown by 0.5; Minecraft also checks the entity's render
    // distance and skips culling for noCulling entities.
    return frustum.isVisible(entity.getBoundingBox().inflate(0.5));
  }

  public Font getFont() { return font; }

  public EntityRenderDispatcher getDispatcher() { return entityRenderDispatcher; }

  // SRG names (1.20.1): the host calls these; they reach the Mojang-named ones unless overridden
  public void m_7392_(T entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
    render(entity, yaw, partial, pose, buffers, light);
  }
  public ResourceLocation m_5478_(T entity) { return getTextureLocation(entity); }
}
