// Stand-in for Mojang's VertexSorting (com.mojang.blaze3d.vertex): a marker; nothing is sorted.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
  VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {};
  VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {};
}
