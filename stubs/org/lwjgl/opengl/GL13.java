// Stand-in for LWJGL's GL13 (org.lwjgl.opengl): a context that answers as a working GPU (see GL11).
package org.lwjgl.opengl;

public class GL13 extends GL12 {
  public static final int GL_TEXTURE0 = 0x84C0;
  public static final int GL_TEXTURE1 = 0x84C1;
  public static final int GL_TEXTURE2 = 0x84C2;
  public static final int GL_TEXTURE15 = 0x84CF;
  public static final int GL_ACTIVE_TEXTURE = 0x84E0;

  public static void glActiveTexture(int texture) { STATE.put(GL_ACTIVE_TEXTURE, texture); }
}
