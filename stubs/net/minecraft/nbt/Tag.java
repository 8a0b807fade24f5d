// Stand-in for Minecraft's Tag (net.minecraft.nbt): base of the NBT value types, with the binary tag ids.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
  byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
      TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12;
  int TAG_ANY_NUMERIC = 99;

  byte getId();
  Tag copy();
  void write(DataOutput out) throws IOException;

  default String getAsString() { return toString(); }
  default byte m_7060_() { return getId(); }
  default Tag m_6426_() { return copy(); }
  default String m_7916_() { return getAsString(); }
}
