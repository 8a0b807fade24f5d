// Stand-in for Mojang's BufferUploader (com.mojang.blaze3d.vertex): uploads nothing, draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
  public static void drawWithShader(BufferBuilder.RenderedBuffer buffer) {}
  public static void draw(BufferBuilder.RenderedBuffer buffer) {}
  public static void drawWithShader(MeshData mesh) {}
  public static void reset() {}

  // SRG names (1.20.1)
  public static void m_231202_(BufferBuilder.RenderedBuffer buffer) { drawWithShader(buffer); }
}
