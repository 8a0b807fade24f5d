// Stand-in for Mojang's MainTarget (com.mojang.blaze3d.pipeline): the window's frame, sized like the window.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
  public MainTarget(int w, int h) {
    super(true);
    resize(w, h, false);
  }
}
