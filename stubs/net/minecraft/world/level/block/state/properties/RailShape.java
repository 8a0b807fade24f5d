// Stand-in for Minecraft's RailShape (net.minecraft.world.level.block.state.properties): rail shapes.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum RailShape implements StringRepresentable {
  NORTH_SOUTH, EAST_WEST, ASCENDING_EAST, ASCENDING_WEST, ASCENDING_NORTH, ASCENDING_SOUTH, SOUTH_EAST, SOUTH_WEST, NORTH_WEST, NORTH_EAST;
  @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
  @Override public String toString() { return getSerializedName(); }
}
