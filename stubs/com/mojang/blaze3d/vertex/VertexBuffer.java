// Stand-in for Mojang's VertexBuffer (com.mojang.blaze3d.vertex): no GL buffer behind it.
package com.mojang.blaze3d.vertex;

public class VertexBuffer {
  public static void unbind() {}
}
