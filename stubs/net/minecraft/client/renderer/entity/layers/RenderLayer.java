// Stand-in for Minecraft's RenderLayer (net.minecraft.client.renderer.entity.layers): a layer added to a living renderer; render draws nothing.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class RenderLayer<T extends Entity, M extends EntityModel<T>> {
  private final RenderLayerParent<T, M> renderer;

  public RenderLayer(RenderLayerParent<T, M> renderer) { this.renderer = renderer; }

  public M getParentModel() { return renderer.getModel(); }
  protected ResourceLocation getTextureLocation(T entity) { return renderer.getTextureLocation(entity); }

  /**
   * Empty here, so a layer that does not override it draws nothing; Minecraft declares it
   * abstract, so every layer implements it.
   */
  public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing, float limbSwingAmount,
                     float partial, float age, float netHeadYaw, float headPitch) {}

  // SRG names (1.20.1): the host calls these
  public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing, float limbSwingAmount,
                      float partial, float age, float netHeadYaw, float headPitch) {
    render(pose, buffers, light, entity, limbSwing, limbSwingAmount, partial, age, netHeadYaw, headPitch);
  }
}
