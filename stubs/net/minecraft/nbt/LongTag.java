// Stand-in for Minecraft's LongTag (net.minecraft.nbt): one long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
  private final long data;
  LongTag(long data) { this.data = data; }
  /**
   * Makes a new tag on every call, while Minecraft reuses cached instances for small values.
   */
  public static LongTag valueOf(long v) { return new LongTag(v); }
  @Override public Number getAsNumber() { return data; }
  @Override public byte getId() { return TAG_LONG; }
  @Override public Tag copy() { return this; }
  @Override public void write(DataOutput out) throws IOException { out.writeLong(data); }
}
