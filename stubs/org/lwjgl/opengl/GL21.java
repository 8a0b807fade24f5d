// Stand-in for LWJGL's GL21 (org.lwjgl.opengl): a context that answers as a working GPU (see GL11).
package org.lwjgl.opengl;

public class GL21 extends GL20 {
  public static final int GL_PIXEL_UNPACK_BUFFER = 0x88EC;
  public static final int GL_PIXEL_UNPACK_BUFFER_BINDING = 0x88EF;
}
