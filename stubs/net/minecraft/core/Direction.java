// Stand-in for Minecraft's Direction (net.minecraft.core): the six block faces with steps, axes and lookups.
package net.minecraft.core;

import org.joml.Quaternionf;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
  DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, 0, -1, 0),
  UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, 0, 1, 0),
  NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, 0, 0, -1),
  SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, 0, 0, 1),
  WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, -1, 0, 0),
  EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, 1, 0, 0);

  private final int data3d, oppositeIndex, data2d;
  private final String name;
  private final AxisDirection axisDirection;
  private final Axis axis;
  private final Vec3i normal;

  Direction(int data3d, int opposite, int data2d, String name, AxisDirection ad, Axis axis, int x, int y, int z) {
    this.data3d = data3d; this.oppositeIndex = opposite; this.data2d = data2d; this.name = name;
    this.axisDirection = ad; this.axis = axis; this.normal = new Vec3i(x, y, z);
  }

  private static final Direction[] BY_3D = values();

  public int get3DDataValue() { return data3d; }
  public Axis getAxis() { return axis; }
  public Direction getOpposite() { return BY_3D[oppositeIndex]; }
  public Vec3i getNormal() { return normal; }
  public int getStepX() { return normal.getX(); }
  public int getStepY() { return normal.getY(); }
  public int getStepZ() { return normal.getZ(); }
  public String getName() { return name; }
  @Override public String getSerializedName() { return name; }

  public static Direction from3DDataValue(int i) { return BY_3D[Math.abs(i % BY_3D.length)]; }
  public static Direction getNearest(double x, double y, double z) { return getNearest((float) x, (float) y, (float) z); }
  public static Direction getNearest(float x, float y, float z) {
    Direction best = NORTH;
    float max = Float.MIN_VALUE;
    for (Direction d : BY_3D) {
      float dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
      if (dot > max) { max = dot; best = d; }
    }
    return best;
  }

  /** Rotation taking +Y onto this direction (as the game's getRotation). */
  public Quaternionf getRotation() {
    return switch (this) {
      case DOWN -> new Quaternionf().rotationX((float) Math.PI);
      case UP -> new Quaternionf();
      case NORTH -> new Quaternionf().rotationXYZ((float) Math.PI / 2F, 0.0F, (float) Math.PI);
      case SOUTH -> new Quaternionf().rotationX((float) Math.PI / 2F);
      case WEST -> new Quaternionf().rotationXYZ((float) Math.PI / 2F, 0.0F, (float) Math.PI / 2F);
      case EAST -> new Quaternionf().rotationXYZ((float) Math.PI / 2F, 0.0F, -(float) Math.PI / 2F);
    };
  }
  public Quaternionf m_253075_() { return getRotation(); }

  public int m_122411_() { return get3DDataValue(); }
  public int m_122429_() { return getStepX(); }
  public int m_122430_() { return getStepY(); }
  public int m_122431_() { return getStepZ(); }
  public static Direction m_122376_(int i) { return from3DDataValue(i); }
  public static Direction m_122366_(double x, double y, double z) { return getNearest(x, y, z); }

  @Override public String toString() { return name; }

  public enum Axis implements StringRepresentable {
    X("x"), Y("y"), Z("z");
    private final String name;
    Axis(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    @Override public String toString() { return name; }
  }

  public enum AxisDirection {
    POSITIVE(1), NEGATIVE(-1);
    private final int step;
    AxisDirection(int step) { this.step = step; }
    public int getStep() { return step; }
    public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
  }
}
