// Stand-in for LWJGL's GL33 (org.lwjgl.opengl): a context that answers as a working GPU (see GL11).
package org.lwjgl.opengl;

public class GL33 extends GL30 {
  public static final int GL_SAMPLER_BINDING = 0x8919;

  public static void glBindSampler(int unit, int sampler) { STATE.put(GL_SAMPLER_BINDING, sampler); }
  public static int glGenSamplers() { return next(); }
  public static void glSamplerParameteri(int sampler, int pname, int param) {}
}
