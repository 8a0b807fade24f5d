// Stand-in for Minecraft's EntityRenderer (net.minecraft.client.renderer.entity): shadow settings and texture lookup; render draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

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

  public void render(T entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {}

  public ResourceLocation getTextureLocation(T entity) { return MISSING; }

  public Vec3 getRenderOffset(T entity, float partial) { return Vec3.ZERO; }

  public boolean shouldRender(T entity, net.minecraft.client.renderer.culling.Frustum frustum, double x, double y, double z) { return true; }

  public Font getFont() { return font; }

  public EntityRenderDispatcher getDispatcher() { return entityRenderDispatcher; }

  // SRG names (1.20.1): the host calls these; they reach the Mojang-named ones unless overridden
  public void m_7392_(T entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
    render(entity, yaw, partial, pose, buffers, light);
  }
  public ResourceLocation m_5478_(T entity) { return getTextureLocation(entity); }
}
