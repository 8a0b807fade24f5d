// Stand-in for Minecraft's ModelResourceLocation (net.minecraft.client.resources.model): a model id plus variant.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelResourceLocation extends ResourceLocation {
  private final String variant;

  /**
   * Both constructors keep the variant as given, where the game lowercases it.
   */
  public ModelResourceLocation(ResourceLocation id, String variant) {
    super(id.getNamespace(), id.getPath());
    this.variant = variant;
  }

  public ModelResourceLocation(String ns, String path, String variant) {
    super(ns, path);
    this.variant = variant;
  }

  // 1.21 form
  public static ModelResourceLocation standalone(ResourceLocation id) { return new ModelResourceLocation(id, "standalone"); }

  public String getVariant() { return variant; }
  public String toString() { return super.toString() + "#" + variant; }
}
