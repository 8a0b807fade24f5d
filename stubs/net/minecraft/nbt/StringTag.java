// Stand-in for Minecraft's StringTag (net.minecraft.nbt): one string value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
  private final String data;
  private StringTag(String data) { this.data = data; }
  /**
   * Null becomes an empty tag here; Minecraft throws on null.
   */
  public static StringTag valueOf(String v) { return new StringTag(v == null ? "" : v); }
  public static StringTag m_129297_(String v) { return valueOf(v); }
  @Override public byte getId() { return TAG_STRING; }
  @Override public Tag copy() { return this; }
  @Override public String getAsString() { return data; }
  @Override public void write(DataOutput out) throws IOException { out.writeUTF(data); }
  @Override public String toString() { return '"' + data.replace("\"", "\\\"") + '"'; }
  @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }
  @Override public int hashCode() { return data.hashCode(); }
}
