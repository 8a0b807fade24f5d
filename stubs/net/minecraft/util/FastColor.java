// Stand-in for Minecraft's FastColor (net.minecraft.util): packed ARGB colour helpers (colorFromFloat is the 1.21 form the B files call).
package net.minecraft.util;

public final class FastColor {
  private FastColor() {}

  public static final class ARGB32 {
    private ARGB32() {}
    public static int alpha(int c) { return c >>> 24; }
    public static int red(int c) { return c >> 16 & 255; }
    public static int green(int c) { return c >> 8 & 255; }
    public static int blue(int c) { return c & 255; }
    public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }
    public static int colorFromFloat(float a, float r, float g, float b) {
      return color(Math.round(a * 255F), Math.round(r * 255F), Math.round(g * 255F), Math.round(b * 255F));
    }
  }
}
