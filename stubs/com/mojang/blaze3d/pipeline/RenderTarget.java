// Stand-in for Mojang's RenderTarget (com.mojang.blaze3d.pipeline): a sized frame whose GL buffers are the stand-in GL's names.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
  public int width, height, viewWidth, viewHeight;
  public int frameBufferId;
  public final boolean useDepth;
  // SRG twins of width/height/viewWidth/viewHeight/frameBufferId, kept in step by resize()
  public int f_83915_, f_83916_, f_83917_, f_83918_, f_83920_;

  private int colorTextureId, depthTextureId;

  public RenderTarget(boolean useDepth) { this.useDepth = useDepth; }

  public void resize(int w, int h, boolean osx) {
    if (colorTextureId == 0) { // the buffers are made once, as createBuffers does
      colorTextureId = org.lwjgl.opengl.GL11.glGenTextures();
      if (useDepth) depthTextureId = org.lwjgl.opengl.GL11.glGenTextures();
      frameBufferId = f_83920_ = org.lwjgl.opengl.GL30.glGenFramebuffers();
    }
    width = viewWidth = f_83915_ = f_83917_ = w;
    height = viewHeight = f_83916_ = f_83918_ = h;
  }

  public void bindWrite(boolean viewport) {}
  public void unbindWrite() {}
  public void bindRead() {}
  public void destroyBuffers() {}
  public void blitToScreen(int w, int h) {}
  public void clear(boolean osx) {}
  public void setClearColor(float r, float g, float b, float a) {}
  public int getColorTextureId() { return colorTextureId; }
  public int getDepthTextureId() { return depthTextureId; }
  public void copyDepthFrom(RenderTarget other) {}

  // SRG names (1.20.1)
  public void m_83947_(boolean viewport) { bindWrite(viewport); }
  public void m_83930_() { destroyBuffers(); }
  public void m_83938_(int w, int h) { blitToScreen(w, h); }
  public int m_83975_() { return getColorTextureId(); }
  public int m_83980_() { return getDepthTextureId(); }
}
