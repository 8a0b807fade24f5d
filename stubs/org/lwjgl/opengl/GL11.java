// Stand-in for LWJGL's GL11 (org.lwjgl.opengl): a headless context that rasterises nothing but answers as a working GPU would:
// a desktop GPU's capabilities and renderer name, and the state it was given (bindings, enables, masks, viewport, texture formats)
// reads back. GL20 and GL30 likewise: shaders compile and link (no GLSL is checked), framebuffers are complete.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class GL11 {
  public static final int GL_FALSE = 0;
  public static final int GL_TRUE = 1;
  public static final int GL_VENDOR = 0x1F00;
  public static final int GL_LESS = 0x201;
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

  /** The context's integer state as set; unset names read their default (capabilities included). */
  static final Map<Integer, Integer> STATE = new HashMap<>(Map.of(GL_MAX_TEXTURE_SIZE, 16384, 0x8872, 32,
      GL13.GL_ACTIVE_TEXTURE, GL13.GL_TEXTURE0, GL_DEPTH_FUNC, GL_LESS, GL14.GL_BLEND_SRC_RGB, GL_ONE, GL14.GL_BLEND_SRC_ALPHA, GL_ONE));
  private static final Set<Integer> ENABLED = new HashSet<>();
  /** The 2D texture bound on each texture unit, and each texture's internal format. */
  private static final Map<Integer, Integer> BOUND = new HashMap<>(), FORMATS = new HashMap<>();
  /**
   * Starts at a fixed 854 by 480; GL starts the viewport at the window's size when the context is
   * first made current.
   */
  private static final int[] VIEWPORT = {0, 0, 854, 480};
  private static final boolean[] COLOR_MASK = {true, true, true, true};
  private static boolean depthMask = true;

  private static int bound() { return BOUND.getOrDefault(STATE.get(GL13.GL_ACTIVE_TEXTURE), 0); }

  /**
   * The target is ignored, so any binding lands in the active unit's 2D slot, where GL keeps one
   * binding per target.
   */
  public static void glBindTexture(int target, int texture) { BOUND.put(STATE.get(GL13.GL_ACTIVE_TEXTURE), texture); }
  public static void glClear(int mask) {}
  public static void glClearColor(float red, float green, float blue, float alpha) {}
  public static void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    COLOR_MASK[0] = red; COLOR_MASK[1] = green; COLOR_MASK[2] = blue; COLOR_MASK[3] = alpha;
  }
  public static void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) {}
  /**
   * The unit bindings are left as they were; GL resets a deleted texture's bindings to 0.
   */
  public static void glDeleteTextures(int texture) { FORMATS.remove(texture); }
  public static void glDepthFunc(int func) { STATE.put(GL_DEPTH_FUNC, func); }
  public static void glDepthMask(boolean flag) { depthMask = flag; }
  public static void glDisable(int target) { ENABLED.remove(target); }
  public static void glDrawArrays(int mode, int first, int count) {}
  public static void glDrawBuffer(int buf) {}
  public static void glEnable(int target) { ENABLED.add(target); }
  public static void glFinish() {}
  public static int glGenTextures() { return next(); }
  public static boolean glGetBoolean(int pname) { return pname == GL_DEPTH_WRITEMASK ? depthMask : glIsEnabled(pname); }
  public static void glGetBooleanv(int pname, ByteBuffer params) {
    if (pname == GL_COLOR_WRITEMASK) for (int i = 0; i < 4; i++) params.put(params.position() + i, (byte) (COLOR_MASK[i] ? 1 : 0));
    else params.put(params.position(), (byte) (glGetBoolean(pname) ? 1 : 0));
  }
  public static int glGetError() { return GL_NO_ERROR; }
  public static int glGetInteger(int pname) { return pname == GL_TEXTURE_BINDING_2D ? bound() : STATE.getOrDefault(pname, 0); }
  public static void glGetIntegerv(int pname, IntBuffer params) {
    if (pname == GL_VIEWPORT) for (int i = 0; i < 4; i++) params.put(params.position() + i, VIEWPORT[i]);
    else params.put(params.position(), glGetInteger(pname));
  }
  /**
   * Other names, such as GL_SHADING_LANGUAGE_VERSION, give null here, where a real context returns
   * a string.
   */
  public static String glGetString(int name) {
    return switch (name) {
      case GL_VENDOR -> "stand-in";
      case GL_RENDERER -> "stand-in GPU (headless, rasterises nothing)";
      case GL_VERSION -> "3.3.0 stand-in";
      default -> null;
    };
  }
  public static int glGetTexLevelParameteri(int target, int level, int pname) {
    // Level and target are ignored; other names, width and height included, read 0, not the
    // level's sizes.
    return pname == GL_TEXTURE_INTERNAL_FORMAT ? FORMATS.getOrDefault(bound(), GL_RGBA) : 0;
  }
  public static boolean glIsEnabled(int cap) { return ENABLED.contains(cap); }
  /**
   * Ignored, so GL_UNPACK_ALIGNMENT and the other unpack settings read back 0, where GL keeps them
   * (alignment starts at 4).
   */
  public static void glPixelStorei(int pname, int param) {}
  public static void glReadBuffer(int src) {}
  public static void glReadPixels(int x, int y, int width, int height, int format, int type, FloatBuffer pixels) {}
  public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, long pixels) {
    if (level == 0) FORMATS.put(bound(), internalformat);
  }
  public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, float[] pixels) {
    glTexImage2D(target, level, internalformat, width, height, border, format, type, 0L);
  }
  public static void glTexParameteri(int target, int pname, int param) {}
  public static void glViewport(int x, int y, int w, int h) {
    VIEWPORT[0] = x; VIEWPORT[1] = y; VIEWPORT[2] = w; VIEWPORT[3] = h;
  }
}
