// Stand-in for Minecraft's DoubleBlockHalf (net.minecraft.world.level.block.state.properties): upper/lower half of doors and tall plants.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum DoubleBlockHalf implements StringRepresentable {
  UPPER, LOWER;
  @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
  @Override public String toString() { return getSerializedName(); }
}
