// Stand-in for Minecraft's OverlayTexture (net.minecraft.client.renderer.texture): the packed overlay coordinates (real arithmetic).
package net.minecraft.client.renderer.texture;

public class OverlayTexture implements AutoCloseable {
  public static final int NO_WHITE_U = 0, RED_OVERLAY_V = 3, WHITE_OVERLAY_V = 10;
  public static final int NO_OVERLAY = pack(0, 10);
  public static final int f_118083_ = NO_OVERLAY;

  public static int u(float f) { return (int) (f * 15.0F); }
  public static int v(boolean hurt) { return hurt ? 3 : 10; }
  public static int pack(int u, int v) { return u | v << 16; }
  public static int pack(float u, boolean hurt) { return pack(u(u), v(hurt)); }


  /**
   * Holds no texture here; Minecraft's instance owns one to close.
   */
  public void close() {}
}
