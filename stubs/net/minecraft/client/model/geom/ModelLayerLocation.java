// Stand-in for Minecraft's ModelLayerLocation (net.minecraft.client.model.geom): a model id plus layer name.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayerLocation {
  private final ResourceLocation model;
  private final String layer;

  public ModelLayerLocation(ResourceLocation model, String layer) {
    this.model = model;
    this.layer = layer;
  }

  public ResourceLocation getModel() { return model; }
  public String getLayer() { return layer; }
  public boolean equals(Object o) {
    return o instanceof ModelLayerLocation l && l.model.equals(model) && l.layer.equals(layer);
  }
  public int hashCode() { return 31 * model.hashCode() + layer.hashCode(); }
  public String toString() { return model + "#" + layer; }
}
