// Stand-in for Minecraft's ModelPart (net.minecraft.client.model.geom): pivot, rotation, scale, visibility, cubes and children; pose math
// is real, and render hands each cube face's four vertices (posed position, uv, normal) to the vertex consumer.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelPart {
  // SRG names: x, y, z, xRot, yRot, zRot, visible, skipDraw (A files); B files set `visible`, which nothing in the stand-in reads
  public float f_104200_, f_104201_, f_104202_;
  public float f_104203_, f_104204_, f_104205_;
  public float xScale = 1f, yScale = 1f, zScale = 1f;
  public boolean f_104207_ = true;
  public boolean visible = true;
  public boolean f_233556_;
  private final List<Cube> cubes;
  private final Map<String, ModelPart> children;
  private PartPose initialPose = PartPose.ZERO;

  public ModelPart(Map<String, ModelPart> children) { this(List.of(), children); }

  public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
    this.cubes = cubes;
    this.children = children;
  }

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

  public void render(PoseStack pose, VertexConsumer vc, int light, int overlay) { render(pose, vc, light, overlay, 1f, 1f, 1f, 1f); }

  /** Draws this part's cubes (unless skipDraw) and its children, posed; a hidden part draws nothing. */
  public void render(PoseStack pose, VertexConsumer vc, int light, int overlay, float r, float g, float b, float a) {
    if (!f_104207_ || (cubes.isEmpty() && children.isEmpty())) return;
    pose.pushPose();
    translateAndRotate(pose);
    if (!f_233556_) for (Cube c : cubes) c.draw(pose.last(), vc, light, overlay, r, g, b, a);
    for (ModelPart child : children.values()) child.render(pose, vc, light, overlay, r, g, b, a);
    pose.popPose();
  }

  // SRG names (1.20.1)
  public void m_104315_(ModelPart o) { copyFrom(o); }
  public void m_171327_(float x, float y, float z) { setRotation(x, y, z); }
  public void m_104299_(PoseStack pose) { translateAndRotate(pose); }
  public void m_104306_(PoseStack pose, VertexConsumer vc, int light, int overlay, float r, float g, float b, float a) {
    render(pose, vc, light, overlay, r, g, b, a);
  }

  /** A box in pixels (1/16 block, y down) with its place on a texture laid out as a skin box: top and bottom above,
   *  then the right side, front, left side and back in a row. */
  public static final class Cube {
    // per face: four corners of x, y, z, u, v (in turn around the face), then the outward normal
    private final float[][] faces = new float[6][];

    public Cube(int texU, int texV, float x, float y, float z, float w, float h, float d, float texW, float texH) {
      float x1 = x + w, y1 = y + h, z1 = z + d;
      float u0 = texU, u1 = texU + d, u2 = u1 + w, u3 = u2 + d, u4 = u3 + w, v0 = texV, v1 = texV + d, v2 = v1 + h;
      faces[0] = face(texW, texH, u1, v1, u2, v2, 0, 0, -1, x, y, z, x1, y, z, x1, y1, z, x, y1, z);       // front
      faces[1] = face(texW, texH, u0, v1, u1, v2, -1, 0, 0, x, y, z1, x, y, z, x, y1, z, x, y1, z1);      // right side
      faces[2] = face(texW, texH, u2, v1, u3, v2, 1, 0, 0, x1, y, z, x1, y, z1, x1, y1, z1, x1, y1, z);   // left side
      faces[3] = face(texW, texH, u3, v1, u4, v2, 0, 0, 1, x1, y, z1, x, y, z1, x, y1, z1, x1, y1, z1);  // back
      faces[4] = face(texW, texH, u1, v0, u2, v1, 0, -1, 0, x, y, z1, x1, y, z1, x1, y, z, x, y, z);     // top
      faces[5] = face(texW, texH, u2, v0, u3, v1, 0, 1, 0, x, y1, z, x1, y1, z, x1, y1, z1, x, y1, z1);  // bottom
    }

    private static float[] face(float texW, float texH, float ua, float va, float ub, float vb, float nx, float ny, float nz,
                                float... corners) {
      float[] uv = {ua, va, ub, va, ub, vb, ua, vb};
      float[] f = new float[23];
      for (int i = 0; i < 4; i++) {
        f[i * 5] = corners[i * 3] / 16f; f[i * 5 + 1] = corners[i * 3 + 1] / 16f; f[i * 5 + 2] = corners[i * 3 + 2] / 16f;
        f[i * 5 + 3] = uv[i * 2] / texW; f[i * 5 + 4] = uv[i * 2 + 1] / texH;
      }
      f[20] = nx; f[21] = ny; f[22] = nz;
      return f;
    }

    void draw(PoseStack.Pose at, VertexConsumer vc, int light, int overlay, float r, float g, float b, float a) {
      for (float[] f : faces) {
        Vector3f n = at.normal().transform(new Vector3f(f[20], f[21], f[22]));
        for (int i = 0; i < 4; i++) {
          Vector4f p = at.pose().transform(new Vector4f(f[i * 5], f[i * 5 + 1], f[i * 5 + 2], 1f));
          vc.vertex(p.x, p.y, p.z, r, g, b, a, f[i * 5 + 3], f[i * 5 + 4], overlay, light, n.x, n.y, n.z);
        }
      }
    }
  }
}
