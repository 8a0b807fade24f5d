// Stand-in for LWJGL's GL11 (org.lwjgl.opengl): the headless game has no GL context; calls do nothing and return neutral values.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class GL11 {
  public static final int GL_FALSE = 0;
  public static final int GL_NONE = 0;
  public static final int GL_NO_ERROR = 0;
  public static final int GL_ZERO = 0;
  public static final int GL_ONE = 1;
  public static final int GL_TRIANGLES = 4;
  public static final int GL_DEPTH_BUFFER_BIT = 0x100;
  public static final int GL_LEQUAL = 0x203;
  public static final int GL_ALWAYS = 0x207;
  public static final int GL_CULL_FACE = 0xB44;
  public static final int GL_DEPTH_TEST = 0xB71;
  public static final int GL_DEPTH_WRITEMASK = 0xB72;
  public static final int GL_DEPTH_FUNC = 0xB74;
  public static final int GL_VIEWPORT = 0xBA2;
  public static final int GL_BLEND = 0xBE2;
  public static final int GL_SCISSOR_TEST = 0xC11;
  public static final int GL_COLOR_WRITEMASK = 0xC23;
  public static final int GL_UNPACK_ROW_LENGTH = 0xCF2;
  public static final int GL_UNPACK_SKIP_ROWS = 0xCF3;
  public static final int GL_UNPACK_SKIP_PIXELS = 0xCF4;
  public static final int GL_UNPACK_ALIGNMENT = 0xCF5;
  public static final int GL_MAX_TEXTURE_SIZE = 0xD33;
  public static final int GL_TEXTURE_2D = 0xDE1;
  public static final int GL_TEXTURE_WIDTH = 0x1000;
  public static final int GL_TEXTURE_HEIGHT = 0x1001;
  public static final int GL_TEXTURE_INTERNAL_FORMAT = 0x1003;
  public static final int GL_UNSIGNED_BYTE = 0x1401;
  public static final int GL_UNSIGNED_INT = 0x1405;
  public static final int GL_FLOAT = 0x1406;
  public static final int GL_DEPTH_COMPONENT = 0x1902;
  public static final int GL_RED = 0x1903;
  public static final int GL_RGBA = 0x1908;
  public static final int GL_RENDERER = 0x1F01;
  public static final int GL_VERSION = 0x1F02;
  public static final int GL_NEAREST = 0x2600;
  public static final int GL_LINEAR = 0x2601;
  public static final int GL_TEXTURE_MAG_FILTER = 0x2800;
  public static final int GL_TEXTURE_MIN_FILTER = 0x2801;
  public static final int GL_TEXTURE_WRAP_S = 0x2802;
  public static final int GL_TEXTURE_WRAP_T = 0x2803;
  public static final int GL_COLOR_BUFFER_BIT = 0x4000;
  public static final int GL_RGBA8 = 0x8058;
  public static final int GL_TEXTURE_BINDING_2D = 0x8069;

  /** Object names handed out by the glGen and glCreate calls: a fresh positive int each time, so handles differ. */
  private static final AtomicInteger NAMES = new AtomicInteger();
  static int next() { return NAMES.incrementAndGet(); }

  public static void glBindTexture(int target, int texture) {}
  public static void glClear(int mask) {}
  public static void glClearColor(float red, float green, float blue, float alpha) {}
  public static void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {}
  public static void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) {}
  public static void glDeleteTextures(int texture) {}
  public static void glDepthFunc(int func) {}
  public static void glDepthMask(boolean flag) {}
  public static void glDisable(int target) {}
  public static void glDrawArrays(int mode, int first, int count) {}
  public static void glDrawBuffer(int buf) {}
  public static void glEnable(int target) {}
  public static void glFinish() {}
  public static int glGenTextures() { return next(); }
  public static boolean glGetBoolean(int pname) { return false; }
  public static void glGetBooleanv(int pname, ByteBuffer params) {}
  public static int glGetError() { return GL_NO_ERROR; }
  public static int glGetInteger(int pname) { return 0; }
  public static void glGetIntegerv(int pname, IntBuffer params) {}
  public static String glGetString(int name) { return null; }
  public static int glGetTexLevelParameteri(int target, int level, int pname) { return 0; }
  public static boolean glIsEnabled(int cap) { return false; }
  public static void glPixelStorei(int pname, int param) {}
  public static void glReadBuffer(int src) {}
  public static void glReadPixels(int x, int y, int width, int height, int format, int type, FloatBuffer pixels) {}
  public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, long pixels) {}
  public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, float[] pixels) {}
  public static void glTexParameteri(int target, int pname, int param) {}
  public static void glViewport(int x, int y, int w, int h) {}
}
