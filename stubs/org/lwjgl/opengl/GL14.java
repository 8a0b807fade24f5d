// Stand-in for LWJGL's GL14 (org.lwjgl.opengl): a context that answers as a working GPU (see GL11).
package org.lwjgl.opengl;

/**
 * glBlendFuncSeparate only records its four factors, where LWJGL calls into OpenGL.
 */
public class GL14 extends GL13 {
  public static final int GL_BLEND_DST_RGB = 0x80C8;
  public static final int GL_BLEND_SRC_RGB = 0x80C9;
  public static final int GL_BLEND_DST_ALPHA = 0x80CA;
  public static final int GL_BLEND_SRC_ALPHA = 0x80CB;
  public static final int GL_DEPTH_COMPONENT16 = 0x81A5;
  public static final int GL_DEPTH_COMPONENT24 = 0x81A6;
  public static final int GL_DEPTH_COMPONENT32 = 0x81A7;
  public static final int GL_TEXTURE_COMPARE_MODE = 0x884C;

  public static void glBlendFuncSeparate(int sfactorRGB, int dfactorRGB, int sfactorAlpha, int dfactorAlpha) {
    STATE.put(GL_BLEND_SRC_RGB, sfactorRGB);
    STATE.put(GL_BLEND_DST_RGB, dfactorRGB);
    STATE.put(GL_BLEND_SRC_ALPHA, sfactorAlpha);
    STATE.put(GL_BLEND_DST_ALPHA, dfactorAlpha);
  }
}
