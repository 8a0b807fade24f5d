// Stand-in for Minecraft's ModelPart (net.minecraft.client.model.geom): pivot, rotation, scale, visibility and children; pose math is real, render draws nothing.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;

public final class ModelPart {
  // SRG names: x, y, z, xRot, yRot, zRot, visible, skipDraw (A files); B files set `visible`, which nothing in the stand-in reads
  public float f_104200_, f_104201_, f_104202_;
  public float f_104203_, f_104204_, f_104205_;
  public float xScale = 1f, yScale = 1f, zScale = 1f;
  public boolean f_104207_ = true;
  public boolean visible = true;
  public boolean f_233556_;
  private final Map<String, ModelPart> children;
  private PartPose initialPose = PartPose.ZERO;

  public ModelPart(Map<String, ModelPart> children) { this.children = children; }

  public PartPose storePose() { return PartPose.offsetAndRotation(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_); }
  public PartPose getInitialPose() { return initialPose; }
  public void setInitialPose(PartPose p) { initialPose = p; }
  public void resetPose() { loadPose(initialPose); }

  public void loadPose(PartPose p) {
    f_104200_ = p.x; f_104201_ = p.y; f_104202_ = p.z;
    f_104203_ = p.xRot; f_104204_ = p.yRot; f_104205_ = p.zRot;
    xScale = yScale = zScale = 1f;
  }

  public void copyFrom(ModelPart o) {
    xScale = o.xScale; yScale = o.yScale; zScale = o.zScale;
    f_104203_ = o.f_104203_; f_104204_ = o.f_104204_; f_104205_ = o.f_104205_;
    f_104200_ = o.f_104200_; f_104201_ = o.f_104201_; f_104202_ = o.f_104202_;
  }

  public boolean hasChild(String name) { return children.containsKey(name); }

  public ModelPart getChild(String name) {
    ModelPart p = children.get(name);
    if (p == null) throw new NoSuchElementException("Can't find part " + name);
    return p;
  }

  public void setPos(float x, float y, float z) { f_104200_ = x; f_104201_ = y; f_104202_ = z; }
  public void setRotation(float x, float y, float z) { f_104203_ = x; f_104204_ = y; f_104205_ = z; }

  public void translateAndRotate(PoseStack pose) {
    pose.translate(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
    if (f_104203_ != 0f || f_104204_ != 0f || f_104205_ != 0f) {
      pose.mulPose(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
    }
    if (xScale != 1f || yScale != 1f || zScale != 1f) pose.scale(xScale, yScale, zScale);
  }

  public void render(PoseStack pose, VertexConsumer vc, int light, int overlay) {}
  public void render(PoseStack pose, VertexConsumer vc, int light, int overlay, float r, float g, float b, float a) {}

  // SRG names (1.20.1)
  public void m_104315_(ModelPart o) { copyFrom(o); }
  public void m_171327_(float x, float y, float z) { setRotation(x, y, z); }
  public void m_104299_(PoseStack pose) { translateAndRotate(pose); }
  public void m_104306_(PoseStack pose, VertexConsumer vc, int light, int overlay, float r, float g, float b, float a) {
    render(pose, vc, light, overlay, r, g, b, a);
  }
}
