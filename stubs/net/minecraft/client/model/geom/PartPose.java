// Stand-in for Minecraft's PartPose (net.minecraft.client.model.geom): a pivot and rotation.
package net.minecraft.client.model.geom;

public final class PartPose {
  public static final PartPose ZERO = new PartPose(0, 0, 0, 0, 0, 0);
  public final float x, y, z, xRot, yRot, zRot;

  private PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
    this.x = x; this.y = y; this.z = z;
    this.xRot = xRot; this.yRot = yRot; this.zRot = zRot;
  }

  public static PartPose offset(float x, float y, float z) { return new PartPose(x, y, z, 0, 0, 0); }
  public static PartPose offsetAndRotation(float x, float y, float z, float xr, float yr, float zr) {
    return new PartPose(x, y, z, xr, yr, zr);
  }
}
