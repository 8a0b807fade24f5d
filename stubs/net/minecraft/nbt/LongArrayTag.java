// Stand-in for Minecraft's LongArrayTag (net.minecraft.nbt): a long[] value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
  private long[] data;
  public LongArrayTag(long[] data) { this.data = data; }
  public long[] getAsArray() { return data; }
  public int size() { return data.length; }
  @Override public byte getId() { return TAG_LONG_ARRAY; }
  @Override public Tag copy() { return new LongArrayTag(data.clone()); }
  @Override public void write(DataOutput out) throws IOException {
    out.writeInt(data.length);
    for (long v : data) out.writeLong(v);
  }
  /**
   * Prints plain text such as [1, 2], while Minecraft prints SNBT such as [L;1L,2L].
   */
  @Override public String toString() { return Arrays.toString(data); }
  @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
  @Override public int hashCode() { return Arrays.hashCode(data); }
}
