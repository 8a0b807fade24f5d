// Stand-in for Minecraft's IntTag (net.minecraft.nbt): one int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
  private final int data;
  IntTag(int data) { this.data = data; }
  /**
   * Makes a new tag on every call, while Minecraft reuses cached instances for small values.
   */
  public static IntTag valueOf(int v) { return new IntTag(v); }
  @Override public Number getAsNumber() { return data; }
  @Override public byte getId() { return TAG_INT; }
  @Override public Tag copy() { return this; }
  @Override public void write(DataOutput out) throws IOException { out.writeInt(data); }
}
