// Stand-in for Minecraft's SimpleTexture (net.minecraft.client.renderer.texture): a texture known by its location; nothing is loaded.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SimpleTexture extends AbstractTexture {
  protected final ResourceLocation location;

  public SimpleTexture(ResourceLocation location) { this.location = location; }
}
