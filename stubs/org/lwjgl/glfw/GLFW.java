// Stand-in for LWJGL's GLFW (org.lwjgl.glfw): the headless game has no window or input device; calls do nothing and return neutral values.
package org.lwjgl.glfw;

public class GLFW {
  public static final int GLFW_RELEASE = 0;
  public static final int GLFW_PRESS = 1;
  public static final int GLFW_KEY_SPACE = 32;
  public static final int GLFW_KEY_0 = 48;
  public static final int GLFW_KEY_1 = 49;
  public static final int GLFW_KEY_9 = 57;
  public static final int GLFW_KEY_A = 65;
  public static final int GLFW_KEY_B = 66;
  public static final int GLFW_KEY_C = 67;
  public static final int GLFW_KEY_D = 68;
  public static final int GLFW_KEY_I = 73;
  public static final int GLFW_KEY_M = 77;
  public static final int GLFW_KEY_N = 78;
  public static final int GLFW_KEY_O = 79;
  public static final int GLFW_KEY_P = 80;
  public static final int GLFW_KEY_R = 82;
  public static final int GLFW_KEY_S = 83;
  public static final int GLFW_KEY_V = 86;
  public static final int GLFW_KEY_W = 87;
  public static final int GLFW_KEY_X = 88;
  public static final int GLFW_KEY_Z = 90;
  public static final int GLFW_KEY_LEFT_BRACKET = 91;
  public static final int GLFW_KEY_RIGHT_BRACKET = 93;
  public static final int GLFW_KEY_GRAVE_ACCENT = 96;
  public static final int GLFW_KEY_ESCAPE = 256;
  public static final int GLFW_KEY_ENTER = 257;
  public static final int GLFW_KEY_BACKSPACE = 259;
  public static final int GLFW_KEY_RIGHT = 262;
  public static final int GLFW_KEY_LEFT = 263;
  public static final int GLFW_KEY_DOWN = 264;
  public static final int GLFW_KEY_UP = 265;
  public static final int GLFW_KEY_KP_0 = 320;
  public static final int GLFW_KEY_KP_1 = 321;
  public static final int GLFW_KEY_KP_9 = 329;
  public static final int GLFW_KEY_LEFT_SHIFT = 340;

  private static final java.util.Set<Integer> MOUSE_HELD = new java.util.HashSet<>();

  /** Launcher hook: a mouse button held through a key mapping bound to it (the console's `key key.attack N`). */
  public static void setMouseHeld(int button, boolean down) {
    if (down) MOUSE_HELD.add(button); else MOUSE_HELD.remove(button);
  }

  /**
   * The window argument is ignored and no real input is read; a button reads as pressed only while
   * setMouseHeld holds it, where GLFW reports the window's last button state.
   */
  public static int glfwGetMouseButton(long window, int button) {
    return MOUSE_HELD.contains(button) ? GLFW_PRESS : GLFW_RELEASE;
  }
}
