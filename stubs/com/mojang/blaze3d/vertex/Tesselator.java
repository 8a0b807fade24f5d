// Stand-in for Mojang's Tesselator (com.mojang.blaze3d.vertex): one shared builder; drawing does nothing.
package com.mojang.blaze3d.vertex;

public class Tesselator {
  private static final Tesselator INSTANCE = new Tesselator();
  private final BufferBuilder builder = new BufferBuilder(256);

  public static Tesselator getInstance() { return INSTANCE; }
  public BufferBuilder getBuilder() { return builder; }
  public void end() { builder.end(); }

  // 1.21 form
  public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
    builder.begin(mode, format);
    return builder;
  }

  // SRG names (1.20.1)
  public static Tesselator m_85913_() { return getInstance(); }
  public BufferBuilder m_85915_() { return getBuilder(); }
}
