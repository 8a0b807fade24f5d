// Stand-in for Minecraft's Material (net.minecraft.client.resources.model): an atlas plus a texture id.
package net.minecraft.client.resources.model;

import java.util.Objects;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class Material {
  private final ResourceLocation atlasLocation, texture;

  public Material(ResourceLocation atlas, ResourceLocation texture) {
    this.atlasLocation = atlas;
    this.texture = texture;
  }

  public ResourceLocation atlasLocation() { return atlasLocation; }
  public ResourceLocation texture() { return texture; }
  /**
   * This builds a new sprite on each call from the texture id and ignores the atlas, whereas the
   * game fetches the sprite from the named atlas.
   */
  public TextureAtlasSprite sprite() { return new TextureAtlasSprite(texture); }

  public boolean equals(Object o) {
    return o instanceof Material m && m.atlasLocation.equals(atlasLocation) && m.texture.equals(texture);
  }
  public int hashCode() { return Objects.hash(atlasLocation, texture); }

}
