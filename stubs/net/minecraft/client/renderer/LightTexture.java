// Stand-in for Minecraft's LightTexture (net.minecraft.client.renderer): packed-light helpers (real arithmetic); no texture.
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
  public static final int FULL_BRIGHT = 15728880, FULL_SKY = 15728640, FULL_BLOCK = 240;
  public static final int f_173040_ = FULL_BRIGHT;

  public static int pack(int block, int sky) { return block << 4 | sky << 20; }
  public static int block(int packed) { return packed >> 4 & 0xFFFF; }
  public static int sky(int packed) { return packed >> 20 & 0xFFFF; }


  /**
   * Empty here; Minecraft's versions bind and unbind the lightmap texture.
   */
  public void turnOnLightLayer() {}
  public void turnOffLightLayer() {}
  public void close() {}
}
