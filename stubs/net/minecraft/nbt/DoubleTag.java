// Stand-in for Minecraft's DoubleTag (net.minecraft.nbt): one double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
  private final double data;
  DoubleTag(double data) { this.data = data; }
  /**
   * Makes a new tag for every value, unlike Minecraft, which returns one shared ZERO tag for 0.0.
   */
  public static DoubleTag valueOf(double v) { return new DoubleTag(v); }
  @Override public Number getAsNumber() { return data; }
  @Override public byte getId() { return TAG_DOUBLE; }
  @Override public Tag copy() { return this; }
  @Override public void write(DataOutput out) throws IOException { out.writeDouble(data); }
}
