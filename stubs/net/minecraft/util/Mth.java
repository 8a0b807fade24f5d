// Stand-in for Minecraft's Mth (net.minecraft.util): the math helpers (clamp, lerp, floor, wrapDegrees...).
package net.minecraft.util;

public final class Mth {
  private Mth() {}

  public static final float PI = (float) Math.PI;
  public static final float HALF_PI = (float) (Math.PI / 2);
  public static final float TWO_PI = (float) (Math.PI * 2);
  public static final float DEG_TO_RAD = (float) (Math.PI / 180);
  public static final float RAD_TO_DEG = (float) (180 / Math.PI);

  /**
   * Vanilla sin and cos read a 65536-entry lookup table and so are slightly coarse, while this
   * stub returns exact Math.sin and Math.cos values, which can differ in the last digits.
   */
  public static float sin(float a) { return (float) Math.sin(a); }
  public static float cos(float a) { return (float) Math.cos(a); }
  public static float sqrt(float a) { return (float) Math.sqrt(a); }
  public static int floor(float v) { int i = (int) v; return v < i ? i - 1 : i; }
  public static int floor(double v) { int i = (int) v; return v < i ? i - 1 : i; }
  public static int ceil(float v) { int i = (int) v; return v > i ? i + 1 : i; }
  public static int ceil(double v) { int i = (int) v; return v > i ? i + 1 : i; }
  public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
  public static long clamp(long v, long lo, long hi) { return Math.min(Math.max(v, lo), hi); }
  public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
  public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
  public static float lerp(float t, float a, float b) { return a + t * (b - a); }
  public static double lerp(double t, double a, double b) { return a + t * (b - a); }
  public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
  public static float wrapDegrees(float d) {
    float f = d % 360.0F;
    if (f >= 180.0F) f -= 360.0F;
    if (f < -180.0F) f += 360.0F;
    return f;
  }
  public static double wrapDegrees(double d) {
    double f = d % 360.0D;
    if (f >= 180.0D) f -= 360.0D;
    if (f < -180.0D) f += 360.0D;
    return f;
  }
  public static int wrapDegrees(int d) {
    int i = d % 360;
    if (i >= 180) i -= 360;
    if (i < -180) i += 360;
    return i;
  }

  // SRG names (1.20.1) used by the mod.
  public static float m_14031_(float a) { return sin(a); }
  public static float m_14089_(float a) { return cos(a); }
  public static float m_14116_(float a) { return sqrt(a); }
  public static int m_14143_(float v) { return floor(v); }
  public static int m_14107_(double v) { return floor(v); }
  public static int m_14167_(float v) { return ceil(v); }
  public static int m_14045_(int v, int lo, int hi) { return clamp(v, lo, hi); }
  public static float m_14036_(float v, float lo, float hi) { return clamp(v, lo, hi); }
  public static double m_14008_(double v, double lo, double hi) { return clamp(v, lo, hi); }
  public static float m_14179_(float t, float a, float b) { return lerp(t, a, b); }
  public static double m_14139_(double t, double a, double b) { return lerp(t, a, b); }
  public static float m_14189_(float t, float a, float b) { return rotLerp(t, a, b); }
  public static float m_14177_(float d) { return wrapDegrees(d); }
}
