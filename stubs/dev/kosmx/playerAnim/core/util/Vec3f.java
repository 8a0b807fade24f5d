// Stand-in for playerAnimator's Vec3f (dev.kosmx.playerAnim.core.util).
package dev.kosmx.playerAnim.core.util;

public class Vec3f {
  public static final Vec3f ZERO = new Vec3f(0f, 0f, 0f);
  private final float x, y, z;

  public Vec3f(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

  public float getX() { return x; }
  public float getY() { return y; }
  public float getZ() { return z; }
  public Vec3f add(Vec3f o) { return new Vec3f(x + o.x, y + o.y, z + o.z); }
  public Vec3f scale(float s) { return new Vec3f(x * s, y * s, z * s); }
}
