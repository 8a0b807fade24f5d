// Stand-in for Minecraft's ByteArrayTag (net.minecraft.nbt): a byte[] value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
  private byte[] data;
  public ByteArrayTag(byte[] data) { this.data = data; }
  public byte[] getAsArray() { return data; }
  public int size() { return data.length; }
  @Override public byte getId() { return TAG_BYTE_ARRAY; }
  @Override public Tag copy() { return new ByteArrayTag(data.clone()); }
  @Override public void write(DataOutput out) throws IOException {
    out.writeInt(data.length);
    for (byte v : data) out.writeByte(v);
  }
  /**
   * Prints plain text such as [1, 2], while Minecraft prints SNBT such as [B;1B,2B].
   */
  @Override public String toString() { return Arrays.toString(data); }
  @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
  @Override public int hashCode() { return Arrays.hashCode(data); }
}
