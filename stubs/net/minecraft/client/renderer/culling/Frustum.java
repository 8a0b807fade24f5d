// Stand-in for Minecraft's Frustum (net.minecraft.client.renderer.culling): what the camera's view and projection take in,
// tested box by box (a plain JOML frustum test, relative to the camera position).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
  private final FrustumIntersection planes;
  private double camX, camY, camZ;

  public Frustum(Matrix4f pose, Matrix4f projection) {
    this.planes = new FrustumIntersection(new Matrix4f(projection).mul(pose));
  }

  public void prepare(double x, double y, double z) {
    camX = x;
    camY = y;
    camZ = z;
  }

  public boolean isVisible(AABB box) {
    return planes.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
        (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
  }
}
