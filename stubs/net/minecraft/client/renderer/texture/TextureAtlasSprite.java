// Stand-in for Minecraft's TextureAtlasSprite (net.minecraft.client.renderer.texture): a named sprite covering the whole (blank) atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
  private final ResourceLocation name;

  public TextureAtlasSprite(ResourceLocation name) { this.name = name; }

  public ResourceLocation getName() { return name; }
  /**
   * Claims the block atlas and spans 0 to 1; Minecraft's covers its own region.
   */
  public ResourceLocation atlasLocation() { return TextureAtlas.LOCATION_BLOCKS; }
  public float getU0() { return 0f; }
  public float getU1() { return 1f; }
  public float getV0() { return 0f; }
  public float getV1() { return 1f; }
  public float getU(double u) { return (float) (u / 16.0); }
  public float getV(double v) { return (float) (v / 16.0); }

  // SRG names (1.20.1)
  public float m_118367_(double u) { return getU(u); }
  public float m_118393_(double v) { return getV(v); }
}
