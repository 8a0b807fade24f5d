// Stand-in for LWJGL's GL30 (org.lwjgl.opengl): a context that answers as a working GPU (see GL11): every framebuffer is complete.
package org.lwjgl.opengl;

public class GL30 extends GL21 {
  public static final int GL_DEPTH_STENCIL_ATTACHMENT = 0x821A;
  public static final int GL_RG = 0x8227;
  public static final int GL_R32F = 0x822E;
  public static final int GL_RG32F = 0x8230;
  public static final int GL_DEPTH_STENCIL = 0x84F9;
  public static final int GL_UNSIGNED_INT_24_8 = 0x84FA;
  public static final int GL_VERTEX_ARRAY_BINDING = 0x85B5;
  public static final int GL_RGBA32F = 0x8814;
  public static final int GL_RGBA16F = 0x881A;
  public static final int GL_DEPTH24_STENCIL8 = 0x88F0;
  public static final int GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6;
  public static final int GL_READ_FRAMEBUFFER = 0x8CA8;
  public static final int GL_DRAW_FRAMEBUFFER = 0x8CA9;
  public static final int GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;
  public static final int GL_DEPTH_COMPONENT32F = 0x8CAC;
  public static final int GL_DEPTH32F_STENCIL8 = 0x8CAD;
  public static final int GL_FRAMEBUFFER_COMPLETE = 0x8CD5;
  public static final int GL_COLOR_ATTACHMENT0 = 0x8CE0;
  public static final int GL_DEPTH_ATTACHMENT = 0x8D00;
  public static final int GL_FRAMEBUFFER = 0x8D40;
  public static final int GL_FLOAT_32_UNSIGNED_INT_24_8_REV = 0x8DAD;

  public static void glBindFramebuffer(int target, int framebuffer) {
    if (target != GL_READ_FRAMEBUFFER) STATE.put(GL_DRAW_FRAMEBUFFER_BINDING, framebuffer);
    if (target != GL_DRAW_FRAMEBUFFER) STATE.put(GL_READ_FRAMEBUFFER_BINDING, framebuffer);
  }
  public static void glBindVertexArray(int array) { STATE.put(GL_VERTEX_ARRAY_BINDING, array); }
  /**
   * Copies nothing; GL would copy the pixels between the bound read and draw framebuffers.
   */
  public static void glBlitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {}
  /**
   * Always complete, whatever is attached; GL checks the attachments and reports why one is
   * incomplete.
   */
  public static int glCheckFramebufferStatus(int target) { return GL_FRAMEBUFFER_COMPLETE; }
  public static void glDeleteFramebuffers(int framebuffer) {}
  public static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {}
  public static int glGenFramebuffers() { return next(); }
  public static int glGenVertexArrays() { return next(); }
}
