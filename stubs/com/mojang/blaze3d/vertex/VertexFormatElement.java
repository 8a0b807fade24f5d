// Stand-in for Mojang's VertexFormatElement (com.mojang.blaze3d.vertex): a named element, no GL.
package com.mojang.blaze3d.vertex;

/**
 * Holds only a name and a byte size, while Minecraft's element also records its data type, usage
 * and count.
 */
public class VertexFormatElement {
  public static final VertexFormatElement POSITION = new VertexFormatElement("Position", 12);
  public static final VertexFormatElement COLOR = new VertexFormatElement("Color", 4);
  public static final VertexFormatElement UV0 = new VertexFormatElement("UV0", 8);
  public static final VertexFormatElement UV1 = new VertexFormatElement("UV1", 4);
  public static final VertexFormatElement UV2 = new VertexFormatElement("UV2", 4);
  public static final VertexFormatElement NORMAL = new VertexFormatElement("Normal", 3);
  public static final VertexFormatElement PADDING = new VertexFormatElement("Padding", 1);

  private final String name;
  private final int size;

  public VertexFormatElement(String name, int size) {
    this.name = name;
    this.size = size;
  }

  public int getByteSize() { return size; }
  public String toString() { return name; }
}
