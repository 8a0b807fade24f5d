// Stand-in for Mojang's PoseStack (com.mojang.blaze3d.vertex): a real stack of pose and normal matrices (JOML).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
  private final Deque<Pose> poseStack = new ArrayDeque<>();

  public PoseStack() {
    poseStack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
  }

  public void pushPose() {
    Pose p = poseStack.getLast();
    poseStack.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
  }

  public void popPose() { poseStack.removeLast(); }

  public Pose last() { return poseStack.getLast(); }

  public boolean clear() { return poseStack.size() == 1; }

  public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

  public void translate(float x, float y, float z) { poseStack.getLast().pose.translate(x, y, z); }

  public void scale(float x, float y, float z) {
    Pose p = poseStack.getLast();
    p.pose.scale(x, y, z);
    if (x == y && y == z) {
      if (x < 0) p.normal.scale(-1f);
    } else {
      float ix = 1f / x, iy = 1f / y, iz = 1f / z;
      float k = (float) Math.cbrt(ix * iy * iz);
      p.normal.scale(k * ix, k * iy, k * iz);
    }
  }

  public void mulPose(Quaternionf q) {
    Pose p = poseStack.getLast();
    p.pose.rotate(q);
    p.normal.rotate(q);
  }

  public void rotateAround(Quaternionf q, float x, float y, float z) {
    Pose p = poseStack.getLast();
    p.pose.rotateAround(q, x, y, z);
    p.normal.rotate(q);
  }

  public void setIdentity() {
    Pose p = poseStack.getLast();
    p.pose.identity();
    p.normal.identity();
  }

  public void mulPoseMatrix(Matrix4f m) { poseStack.getLast().pose.mul(m); }

  // 1.21 form, for the version-B files
  public void mulPose(Matrix4f m) { mulPoseMatrix(m); }

  // SRG names (1.20.1)
  public void m_85836_() { pushPose(); }
  public void m_85849_() { popPose(); }
  public Pose m_85850_() { return last(); }
  public void m_85837_(double x, double y, double z) { translate(x, y, z); }
  public void m_252880_(float x, float y, float z) { translate(x, y, z); }
  public void m_85841_(float x, float y, float z) { scale(x, y, z); }
  public void m_252781_(Quaternionf q) { mulPose(q); }
  public void m_252931_(Matrix4f m) { mulPoseMatrix(m); }

  public static final class Pose {
    final Matrix4f pose;
    final Matrix3f normal;

    Pose(Matrix4f pose, Matrix3f normal) {
      this.pose = pose;
      this.normal = normal;
    }

    public Matrix4f pose() { return pose; }
    public Matrix3f normal() { return normal; }
    public Matrix4f m_252922_() { return pose; }
    public Matrix3f m_252943_() { return normal; }
  }
}
