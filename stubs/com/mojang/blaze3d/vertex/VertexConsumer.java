// Stand-in for Mojang's VertexConsumer (com.mojang.blaze3d.vertex): accepts vertices (1.20.1 and 1.21 styles) and drops them.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Unlike Minecraft's interface, where the base methods of both styles are abstract, each has a
 * body here: the 1.21 setters return this and store nothing, the 1.20.1 ones forward to them, and
 * endVertex, defaultColor and unsetDefaultColor are empty. So an implementation that overrides
 * none of them drops every vertex it is given.
 */
public interface VertexConsumer {
  // 1.21 style: the base every default ends in (does nothing)
  default VertexConsumer addVertex(float x, float y, float z) { return this; }
  default VertexConsumer setColor(int r, int g, int b, int a) { return this; }
  default VertexConsumer setUv(float u, float v) { return this; }
  default VertexConsumer setUv1(int u, int v) { return this; }
  default VertexConsumer setUv2(int u, int v) { return this; }
  default VertexConsumer setNormal(float x, float y, float z) { return this; }
  default VertexConsumer setColor(int argb) {
    return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
  }
  default VertexConsumer setColor(float r, float g, float b, float a) {
    return setColor((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255));
  }
  default VertexConsumer setOverlay(int packed) { return setUv1(packed & 0xFFFF, packed >> 16 & 0xFFFF); }
  default VertexConsumer setLight(int packed) { return setUv2(packed & 0xFFFF, packed >> 16 & 0xFFFF); }
  default VertexConsumer addVertex(Matrix4f m, float x, float y, float z) {
    Vector4f v = m.transform(new Vector4f(x, y, z, 1f));
    return addVertex(v.x, v.y, v.z);
  }
  default VertexConsumer addVertex(PoseStack.Pose p, float x, float y, float z) { return addVertex(p.pose(), x, y, z); }
  default VertexConsumer setNormal(PoseStack.Pose p, float x, float y, float z) {
    Vector3f n = p.normal().transform(new Vector3f(x, y, z));
    return setNormal(n.x, n.y, n.z);
  }
  default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                         float nx, float ny, float nz) {
    addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
  }

  // 1.20.1 style
  default VertexConsumer vertex(double x, double y, double z) { return addVertex((float) x, (float) y, (float) z); }
  default VertexConsumer color(int r, int g, int b, int a) { return setColor(r, g, b, a); }
  default VertexConsumer uv(float u, float v) { return setUv(u, v); }
  default VertexConsumer overlayCoords(int u, int v) { return setUv1(u, v); }
  default VertexConsumer uv2(int u, int v) { return setUv2(u, v); }
  default VertexConsumer normal(float x, float y, float z) { return setNormal(x, y, z); }
  default void endVertex() {}
  default void defaultColor(int r, int g, int b, int a) {}
  default void unsetDefaultColor() {}
  default VertexConsumer color(float r, float g, float b, float a) {
    return color((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255));
  }
  default VertexConsumer color(int argb) { return color(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24); }
  default VertexConsumer overlayCoords(int packed) { return overlayCoords(packed & 0xFFFF, packed >> 16 & 0xFFFF); }
  default VertexConsumer uv2(int packed) { return uv2(packed & 0xFFFF, packed >> 16 & 0xFFFF); }
  default VertexConsumer vertex(Matrix4f m, float x, float y, float z) {
    Vector4f v = m.transform(new Vector4f(x, y, z, 1f));
    return vertex(v.x, v.y, v.z);
  }
  default VertexConsumer normal(Matrix3f m, float x, float y, float z) {
    Vector3f n = m.transform(new Vector3f(x, y, z));
    return normal(n.x, n.y, n.z);
  }
  default void vertex(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                      int overlay, int light, float nx, float ny, float nz) {
    vertex(x, y, z);
    color(r, g, b, a);
    uv(u, v);
    overlayCoords(overlay);
    uv2(light);
    normal(nx, ny, nz);
    endVertex();
  }

  // SRG names (1.20.1)
  default VertexConsumer m_5483_(double x, double y, double z) { return vertex(x, y, z); }
  default VertexConsumer m_252986_(Matrix4f m, float x, float y, float z) { return vertex(m, x, y, z); }
  default VertexConsumer m_6122_(int r, int g, int b, int a) { return color(r, g, b, a); }
  default VertexConsumer m_85950_(float r, float g, float b, float a) { return color(r, g, b, a); }
  default VertexConsumer m_193479_(int argb) { return color(argb); }
  default VertexConsumer m_7421_(float u, float v) { return uv(u, v); }
  default VertexConsumer m_86008_(int packed) { return overlayCoords(packed); }
  default VertexConsumer m_85969_(int packed) { return uv2(packed); }
  default VertexConsumer m_5601_(float x, float y, float z) { return normal(x, y, z); }
  default VertexConsumer m_252939_(Matrix3f m, float x, float y, float z) { return normal(m, x, y, z); }
  default void m_5752_() { endVertex(); }
  default void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                       int overlay, int light, float nx, float ny, float nz) {
    vertex(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);
  }
}
