// Stand-in for Mojang's RenderSystem (com.mojang.blaze3d.systems): GL state calls do nothing; matrices, fog values and the clear colour are kept.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

public final class RenderSystem {
  private static Matrix4f projection = new Matrix4f();
  private static VertexSorting sorting = VertexSorting.DISTANCE_TO_ORIGIN;
  private static final Matrix4f MODEL_VIEW = new Matrix4f();
  private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};
  private static final float[] FOG_COLOR = {0f, 0f, 0f, 0f};

  private RenderSystem() {}

  /**
   * Never throws here; the game's check fails when it is called off the render thread.
   */
  public static void assertOnRenderThread() {}
  public static void enableBlend() {}
  public static void disableBlend() {}
  public static void defaultBlendFunc() {}
  public static void blendFunc(GlStateManager.SourceFactor s, GlStateManager.DestFactor d) {}
  public static void blendFunc(int s, int d) {}
  public static void blendFuncSeparate(GlStateManager.SourceFactor s, GlStateManager.DestFactor d,
                                       GlStateManager.SourceFactor sa, GlStateManager.DestFactor da) {}
  public static void enableDepthTest() {}
  public static void disableDepthTest() {}
  public static void depthFunc(int f) {}
  public static void depthMask(boolean m) {}
  public static void enableCull() {}
  public static void disableCull() {}
  private static final float[] CLEAR_COLOR = {0f, 0f, 0f, 0f};
  public static void clearColor(float r, float g, float b, float a) {
    CLEAR_COLOR[0] = r; CLEAR_COLOR[1] = g; CLEAR_COLOR[2] = b; CLEAR_COLOR[3] = a;
  }
  public static float[] getClearColor() { return CLEAR_COLOR; }
  public static void clear(int mask, boolean osx) {}
  public static void bindTexture(int id) {}
  public static void colorMask(boolean r, boolean g, boolean b, boolean a) {}
  public static void resetTextureMatrix() {}
  public static void setupShaderLights(ShaderInstance shader) {}
  /**
   * The supplier is never called, so getShader always gives null; in the game, setShader stores
   * the shader that getShader then returns.
   */
  public static void setShader(Supplier<ShaderInstance> shader) {}
  public static ShaderInstance getShader() { return null; }
  public static void setShaderTexture(int unit, ResourceLocation tex) {}
  public static void setShaderTexture(int unit, int id) {}
  /**
   * Always 0, whatever setShaderTexture was given; the game's RenderSystem returns the id last set
   * for that unit.
   */
  public static int getShaderTexture(int unit) { return 0; }

  public static void setShaderColor(float r, float g, float b, float a) {
    SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a;
  }

  public static float[] getShaderColor() { return SHADER_COLOR; }
  private static float fogStart, fogEnd;
  private static FogShape fogShape = FogShape.SPHERE;
  public static void setShaderFogStart(float d) { fogStart = d; }
  public static void setShaderFogEnd(float d) { fogEnd = d; }
  public static void setShaderFogShape(FogShape s) { fogShape = s; }
  public static void setShaderFogColor(float r, float g, float b) {
    FOG_COLOR[0] = r; FOG_COLOR[1] = g; FOG_COLOR[2] = b; FOG_COLOR[3] = 1f;
  }
  public static float getShaderFogStart() { return fogStart; }
  public static float getShaderFogEnd() { return fogEnd; }
  public static float[] getShaderFogColor() { return FOG_COLOR; }
  public static FogShape getShaderFogShape() { return fogShape; }
  public static Matrix4f getProjectionMatrix() { return projection; }
  public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
  public static VertexSorting getVertexSorting() { return sorting; }

  public static void setProjectionMatrix(Matrix4f m, VertexSorting s) {
    projection = new Matrix4f(m);
    sorting = s;
  }
}
