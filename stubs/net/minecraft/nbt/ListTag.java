// Stand-in for Minecraft's ListTag (net.minecraft.nbt): an ordered list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
  private final List<Tag> list;
  private byte type;

  public ListTag() { this(new ArrayList<>(), TAG_END); }
  ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

  public int getElementType() { return type; }
  @Override public byte getId() { return TAG_LIST; }
  @Override public void write(DataOutput out) throws IOException {
    out.writeByte(list.isEmpty() ? TAG_END : type);
    out.writeInt(list.size());
    for (Tag t : list) t.write(out);
  }
  @Override public ListTag copy() {
    List<Tag> l = new ArrayList<>();
    for (Tag t : list) l.add(t.copy());
    return new ListTag(l, type);
  }

  @Override public int size() { return list.size(); }
  @Override public Tag get(int i) { return list.get(i); }
  @Override public Tag set(int i, Tag t) {
    check(t);
    return list.set(i, t);
  }
  @Override public void add(int i, Tag t) {
    check(t);
    list.add(i, t);
  }
  @Override public Tag remove(int i) {
    Tag t = list.remove(i);
    if (list.isEmpty()) type = TAG_END;
    return t;
  }
  private void check(Tag t) {
    // Minecraft rejects an end tag with the same type-mismatch exception and message that it uses
    // for any wrong element type.
    if (t.getId() == TAG_END) throw new UnsupportedOperationException("Can't add end tag");
    if (type == TAG_END) type = t.getId();
    else if (type != t.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
  }

  public CompoundTag getCompound(int i) {
    if (i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c) return c;
    return new CompoundTag();
  }
  public ListTag getList(int i) {
    if (i >= 0 && i < list.size() && list.get(i) instanceof ListTag l) return l;
    return new ListTag();
  }
  public String getString(int i) {
    if (i < 0 || i >= list.size()) return "";
    Tag t = list.get(i);
    return t.getId() == TAG_STRING ? t.getAsString() : t.toString();
  }
  public int getInt(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof IntTag t ? t.getAsInt() : 0; }
  public double getDouble(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof DoubleTag t ? t.getAsDouble() : 0D; }
  public float getFloat(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof FloatTag t ? t.getAsFloat() : 0F; }

  public CompoundTag m_128728_(int i) { return getCompound(i); }
  public String m_128778_(int i) { return getString(i); }
  @Override public ListTag m_6426_() { return copy(); }

  /**
   * Uses java.util list text such as [a, b], while Minecraft prints SNBT with no spaces after
   * commas.
   */
  @Override public String toString() { return list.toString(); }
  @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
  @Override public int hashCode() { return list.hashCode(); }
}
