// Stand-in for Minecraft's FloatTag (net.minecraft.nbt): one float value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
  private final float data;
  FloatTag(float data) { this.data = data; }
  /**
   * Makes a new tag for every value, unlike Minecraft, which returns one shared ZERO tag for 0.0F.
   */
  public static FloatTag valueOf(float v) { return new FloatTag(v); }
  @Override public Number getAsNumber() { return data; }
  @Override public byte getId() { return TAG_FLOAT; }
  @Override public Tag copy() { return this; }
  @Override public void write(DataOutput out) throws IOException { out.writeFloat(data); }
}
