// Stand-in for Minecraft's DynamicTexture (net.minecraft.client.renderer.texture): holds its NativeImage; upload does nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
  private NativeImage pixels;

  public DynamicTexture(NativeImage image) { this.pixels = image; }

  public DynamicTexture(int w, int h, boolean clear) { this.pixels = new NativeImage(w, h, clear); }

  public NativeImage getPixels() { return pixels; }
  public void setPixels(NativeImage image) { this.pixels = image; }
  /**
   * Nothing is sent to the GPU; Minecraft uploads the pixels.
   */
  public void upload() {}
  public void close() { if (pixels != null) pixels.close(); pixels = null; }

  // SRG names (1.20.1)
}
