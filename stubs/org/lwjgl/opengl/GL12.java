// Stand-in for LWJGL's GL12 (org.lwjgl.opengl): the headless game has no GL context; calls do nothing and return neutral values.
package org.lwjgl.opengl;

public class GL12 extends GL11 {
  public static final int GL_CLAMP_TO_EDGE = 0x812F;
}
