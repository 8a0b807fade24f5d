// Stand-in for Mojang's VertexFormat (com.mojang.blaze3d.vertex): a list of elements and the draw modes; no GL.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableMap;
import java.util.ArrayList;
import java.util.List;

public class VertexFormat {
  private final List<VertexFormatElement> elements;
  private final List<String> names;

  public VertexFormat(ImmutableMap<String, VertexFormatElement> map) {
    this.elements = new ArrayList<>(map.values());
    this.names = new ArrayList<>(map.keySet());
  }

  private VertexFormat(List<String> names, List<VertexFormatElement> elements) {
    this.names = names;
    this.elements = elements;
  }

  public List<VertexFormatElement> getElements() { return elements; }
  public List<String> getElementAttributeNames() { return names; }
  /**
   * Empty in this stub, as is clearBufferState; Minecraft's versions enable and point the GL
   * vertex attributes for each element, and disable them again.
   */
  public void setupBufferState() {}
  public void clearBufferState() {}
  public int getVertexSize() { int s = 0; for (VertexFormatElement e : elements) s += e.getByteSize(); return s; }

  // 1.21 builder, for the version-B files
  public static Builder builder() { return new Builder(); }

  public static final class Builder {
    private final List<String> names = new ArrayList<>();
    private final List<VertexFormatElement> elements = new ArrayList<>();
    public Builder add(String name, VertexFormatElement e) { names.add(name); elements.add(e); return this; }
    public Builder padding(int bytes) { names.add("Padding"); elements.add(new VertexFormatElement("Padding", bytes)); return this; }
    public VertexFormat build() { return new VertexFormat(names, elements); }
  }

  public enum Mode {
    LINES(2), LINE_STRIP(2), DEBUG_LINES(2), DEBUG_LINE_STRIP(2), TRIANGLES(3), TRIANGLE_STRIP(3), TRIANGLE_FAN(3), QUADS(4);

    public final int primitiveLength;

    Mode(int len) { this.primitiveLength = len; }
  }
}
