// Stand-in for Mojang's TextureTarget (com.mojang.blaze3d.pipeline): an off-screen frame of a size, nothing drawn.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
  public TextureTarget(int w, int h, boolean useDepth, boolean osx) {
    super(useDepth);
    resize(w, h, osx);
  }
}
