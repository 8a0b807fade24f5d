// Stand-in for Minecraft's ByteTag (net.minecraft.nbt): one byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
  private final byte data;
  ByteTag(byte data) { this.data = data; }
  public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);
  /**
   * Makes a new tag on every call, while Minecraft returns a cached instance for each byte value.
   */
  public static ByteTag valueOf(byte v) { return new ByteTag(v); }
  public static ByteTag valueOf(boolean v) { return v ? ONE : ZERO; }
  @Override public Number getAsNumber() { return data; }
  @Override public byte getId() { return TAG_BYTE; }
  @Override public Tag copy() { return this; }
  @Override public void write(DataOutput out) throws IOException { out.writeByte(data); }
}
