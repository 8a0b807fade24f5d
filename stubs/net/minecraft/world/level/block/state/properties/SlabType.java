// Stand-in for Minecraft's SlabType (net.minecraft.world.level.block.state.properties): top/bottom/double slab.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum SlabType implements StringRepresentable {
  TOP, BOTTOM, DOUBLE;
  @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
  @Override public String toString() { return getSerializedName(); }
}
