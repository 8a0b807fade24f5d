// Stand-in for Minecraft's ShortTag (net.minecraft.nbt): one short value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
  private final short data;
  ShortTag(short data) { this.data = data; }
  /**
   * Always a new tag here; Minecraft caches small values.
   */
  public static ShortTag valueOf(short v) { return new ShortTag(v); }
  @Override public Number getAsNumber() { return data; }
  @Override public byte getId() { return TAG_SHORT; }
  @Override public Tag copy() { return this; }
  @Override public void write(DataOutput out) throws IOException { out.writeShort(data); }
}
