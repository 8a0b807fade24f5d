// Stand-in for Minecraft's IntArrayTag (net.minecraft.nbt): a int[] value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag implements Tag {
  private int[] data;
  public IntArrayTag(int[] data) { this.data = data; }
  public int[] getAsArray() { return data; }
  public int size() { return data.length; }
  @Override public byte getId() { return TAG_INT_ARRAY; }
  @Override public Tag copy() { return new IntArrayTag(data.clone()); }
  @Override public void write(DataOutput out) throws IOException {
    out.writeInt(data.length);
    for (int v : data) out.writeInt(v);
  }
  /**
   * Prints plain text such as [1, 2], while Minecraft prints SNBT such as [I;1,2].
   */
  @Override public String toString() { return Arrays.toString(data); }
  @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
  @Override public int hashCode() { return Arrays.hashCode(data); }
}
