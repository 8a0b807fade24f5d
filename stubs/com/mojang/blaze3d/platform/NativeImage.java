// Stand-in for Mojang's NativeImage (com.mojang.blaze3d.platform): pixels in a Java array (ABGR like the real one); PNGs read via ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
  private final int width, height;
  private final int[] pixels;

  public NativeImage(int width, int height, boolean clear) {
    this.width = width;
    this.height = height;
    this.pixels = new int[Math.max(0, width * height)];
  }

  public static NativeImage read(InputStream in) throws IOException {
    BufferedImage b = ImageIO.read(in);
    if (b == null) throw new IOException("not an image");
    NativeImage img = new NativeImage(b.getWidth(), b.getHeight(), false);
    for (int y = 0; y < img.height; y++) {
      for (int x = 0; x < img.width; x++) {
        int argb = b.getRGB(x, y);
        // ARGB -> ABGR
        img.pixels[y * img.width + x] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
      }
    }
    return img;
  }

  public int getWidth() { return width; }
  public int getHeight() { return height; }

  public int getPixelRGBA(int x, int y) {
    if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("out of bounds");
    return pixels[y * width + x];
  }

  public void setPixelRGBA(int x, int y, int abgr) {
    if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("out of bounds");
    pixels[y * width + x] = abgr;
  }

  public void downloadTexture(int level, boolean opaque) {}
  public void upload(int level, int x, int y, boolean mipmap) {}
  /**
   * Frees nothing and leaves the pixels readable, while the game's close frees the native memory,
   * after which reading a pixel throws.
   */
  public void close() {}

  // SRG names (1.20.1)
  public int m_84985_(int x, int y) { return getPixelRGBA(x, y); }
  public void m_85045_(int level, boolean opaque) { downloadTexture(level, opaque); }
}
