// Stand-in for LWJGL's GL15 (org.lwjgl.opengl): a context that answers as a working GPU (see GL11).
package org.lwjgl.opengl;

import java.nio.IntBuffer;

public class GL15 extends GL14 {
  public static final int GL_ARRAY_BUFFER = 0x8892;
  public static final int GL_ELEMENT_ARRAY_BUFFER = 0x8893;
  public static final int GL_STATIC_DRAW = 0x88E4;

  public static void glBindBuffer(int target, int buffer) { if (target == 0x88EC) STATE.put(0x88EF, buffer); }
  public static void glBufferData(int target, IntBuffer data, int usage) {}
}
