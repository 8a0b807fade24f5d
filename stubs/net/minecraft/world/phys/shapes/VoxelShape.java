// Stand-in for Minecraft's VoxelShape (net.minecraft.world.phys.shapes): a block shape as a list of boxes in block space.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/**
 * Keeps its boxes exactly as given, whereas Minecraft stores a voxel grid whose toAabbs returns
 * merged boxes rather than the originals.
 */
public class VoxelShape {
  private final List<AABB> boxes;

  VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }
  public boolean isEmpty() { return boxes.isEmpty(); }
  public boolean m_83281_() { return isEmpty(); }
  public List<AABB> toAabbs() { return boxes; }
  public VoxelShape move(double dx, double dy, double dz) { return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList()); }
  public AABB bounds() {
    if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
    AABB b = boxes.get(0);
    for (AABB o : boxes) b = b.minmax(o);
    return b;
  }
  public double max(net.minecraft.core.Direction.Axis axis) {
    if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
    AABB b = bounds();
    return switch (axis) { case X -> b.maxX; case Y -> b.maxY; case Z -> b.maxZ; };
  }
  public double m_83297_(net.minecraft.core.Direction.Axis axis) { return max(axis); }
}
