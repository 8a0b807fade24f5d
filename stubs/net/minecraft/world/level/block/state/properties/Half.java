// Stand-in for Minecraft's Half (net.minecraft.world.level.block.state.properties): top/bottom of stairs and trapdoors.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum Half implements StringRepresentable {
  TOP, BOTTOM;
  @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
  @Override public String toString() { return getSerializedName(); }
}
