// Stand-in for Minecraft's TextureAtlas (net.minecraft.client.renderer.texture): the atlas ids; sprites are placeholders.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
  public static final ResourceLocation LOCATION_BLOCKS = new ResourceLocation("textures/atlas/blocks.png");
  public static final ResourceLocation LOCATION_PARTICLES = new ResourceLocation("textures/atlas/particles.png");
  public static final ResourceLocation f_118259_ = LOCATION_BLOCKS;

  private final ResourceLocation location;

  public TextureAtlas(ResourceLocation location) { this.location = location; }

  public ResourceLocation location() { return location; }
  /**
   * Any id gets a new sprite; Minecraft returns the stitched one or missingno.
   */
  public TextureAtlasSprite getSprite(ResourceLocation id) { return new TextureAtlasSprite(id); }
}
