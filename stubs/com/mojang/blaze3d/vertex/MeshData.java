// Stand-in for Mojang's 1.21 MeshData (com.mojang.blaze3d.vertex): a built mesh with no vertices kept.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
  private final VertexFormat.Mode mode;
  private final VertexFormat format;
  MeshData(VertexFormat.Mode mode, VertexFormat format) { this.mode = mode; this.format = format; }
  public void close() {}
}
