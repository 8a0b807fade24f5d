// Stand-in for Mojang's GlStateManager (com.mojang.blaze3d.platform): no GL is called; ids are 0.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;

public class GlStateManager {
  public static int _getTexLevelParameter(int target, int level, int pname) { return 0; }
  public static void _glBindBuffer(int target, int id) {}
  public static void _glBindFramebuffer(int target, int id) {}
  public static void _glBindVertexArray(int id) {}
  public static void _glBlitFrameBuffer(int a, int b, int c, int d, int e, int f, int g, int h, int mask, int filter) {}
  public static void _glBufferData(int target, ByteBuffer data, int usage) {}
  public static void _glBufferData(int target, long size, int usage) {}
  public static void _glDeleteBuffers(int id) {}
  public static void _glDeleteVertexArrays(int id) {}
  /**
   * Always 0 here, while the real call returns a fresh name from OpenGL; 0 is the name GL keeps
   * for no buffer at all.
   */
  public static int _glGenBuffers() { return 0; }
  public static int _glGenVertexArrays() { return 0; }
  public static void _drawElements(int mode, int count, int type, long indices) {}

  public enum SourceFactor { CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA,
    ONE_MINUS_CONSTANT_COLOR, ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR,
    SRC_ALPHA, SRC_ALPHA_SATURATE, SRC_COLOR, ZERO }

  public enum DestFactor { CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA,
    ONE_MINUS_CONSTANT_COLOR, ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR,
    SRC_ALPHA, SRC_COLOR, ZERO }
}
