// Stand-in for Mojang's BufferBuilder (com.mojang.blaze3d.vertex): accepts vertices, counts them and drops them; 1.20.1 and 1.21 forms.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
  private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
  private VertexFormat format = DefaultVertexFormat.POSITION;
  private boolean building;
  private long vertices;

  public BufferBuilder(int capacity) {}

  public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
    begin(mode, format);
  }

  public void begin(VertexFormat.Mode mode, VertexFormat format) {
    this.mode = mode;
    this.format = format;
    this.building = true;
  }

  public boolean building() { return building; }

  @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
  /** How many vertices this builder was given in its life. */
  public long vertices() { return vertices; }

  public RenderedBuffer end() {
    building = false;
    return new RenderedBuffer(mode, format);
  }

  public void discard() { building = false; }

  // 1.21 forms
  public MeshData build() { building = false; return null; }
  /**
   * Never throws here; Mojang's 1.21 buildOrThrow throws when no vertex was added.
   */
  public MeshData buildOrThrow() { building = false; return new MeshData(mode, format); }

  // SRG names (1.20.1)
  public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { begin(mode, format); }
  public RenderedBuffer m_231175_() { return end(); }

  public static final class RenderedBuffer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    RenderedBuffer(VertexFormat.Mode mode, VertexFormat format) { this.mode = mode; this.format = format; }
    /**
     * Always true here; Mojang's is true only when no vertex was added.
     */
    public boolean isEmpty() { return true; }
    public void release() {}
  }
}
