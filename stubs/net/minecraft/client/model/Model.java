// Stand-in for Minecraft's Model (net.minecraft.client.model): a model with a render type factory; draws nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public abstract class Model {
  protected final Function<ResourceLocation, RenderType> renderType;

  public Model(Function<ResourceLocation, RenderType> renderType) { this.renderType = renderType; }

  public final RenderType renderType(ResourceLocation tex) { return renderType.apply(tex); }

  /**
   * Empty here, where vanilla declares this method abstract for each model to draw itself.
   */
  public void renderToBuffer(PoseStack pose, VertexConsumer vc, int light, int overlay, float r, float g, float b, float a) {}

  // 1.21 form (packed ARGB colour), for the version-B files
  public void renderToBuffer(PoseStack pose, VertexConsumer vc, int light, int overlay, int color) {
    renderToBuffer(pose, vc, light, overlay, (color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f, (color >>> 24) / 255f);
  }

  public void m_7695_(PoseStack pose, VertexConsumer vc, int light, int overlay, float r, float g, float b, float a) {
    renderToBuffer(pose, vc, light, overlay, r, g, b, a);
  }
}
