// Stand-in for LWJGL's GL15 (org.lwjgl.opengl): the headless game has no GL context; calls do nothing and return neutral values.
package org.lwjgl.opengl;

import java.nio.IntBuffer;

public class GL15 extends GL14 {
  public static final int GL_ARRAY_BUFFER = 0x8892;
  public static final int GL_ELEMENT_ARRAY_BUFFER = 0x8893;
  public static final int GL_STATIC_DRAW = 0x88E4;

  public static void glBindBuffer(int target, int buffer) {}
  public static void glBufferData(int target, IntBuffer data, int usage) {}
}
