// Stand-in for Minecraft's CompoundTag (net.minecraft.nbt): a string-keyed map of tags with typed getters/putters.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
  private final Map<String, Tag> tags;

  /**
   * Keys keep insertion order here, so getAllKeys, write and toString follow put order. Minecraft
   * backs a new CompoundTag with a HashMap, so its iteration order is unspecified.
   */
  public CompoundTag() { this(new LinkedHashMap<>()); }
  protected CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

  @Override public byte getId() { return TAG_COMPOUND; }
  @Override public void write(DataOutput out) throws IOException {
    for (Map.Entry<String, Tag> e : tags.entrySet()) {
      out.writeByte(e.getValue().getId());
      out.writeUTF(e.getKey());
      e.getValue().write(out);
    }
    out.writeByte(TAG_END);
  }
  @Override public CompoundTag copy() {
    Map<String, Tag> m = new LinkedHashMap<>();
    tags.forEach((k, v) -> m.put(k, v.copy()));
    return new CompoundTag(m);
  }

  public Set<String> getAllKeys() { return tags.keySet(); }
  public int size() { return tags.size(); }
  public boolean isEmpty() { return tags.isEmpty(); }
  public Tag put(String key, Tag value) {
    if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
    return tags.put(key, value);
  }
  public Tag get(String key) { return tags.get(key); }
  public byte getTagType(String key) { Tag t = tags.get(key); return t == null ? TAG_END : t.getId(); }
  public boolean contains(String key) { return tags.containsKey(key); }
  public boolean contains(String key, int type) {
    int id = getTagType(key);
    if (id == type) return true;
    return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
  }
  public void remove(String key) { tags.remove(key); }
  public CompoundTag merge(CompoundTag other) {
    for (String k : other.tags.keySet()) {
      Tag v = other.tags.get(k);
      if (v instanceof CompoundTag oc && tags.get(k) instanceof CompoundTag mine) mine.merge(oc);
      else put(k, v.copy());
    }
    return this;
  }

  public void putByte(String k, byte v) { tags.put(k, ByteTag.valueOf(v)); }
  public void putInt(String k, int v) { tags.put(k, IntTag.valueOf(v)); }
  public void putLong(String k, long v) { tags.put(k, LongTag.valueOf(v)); }
  public void putFloat(String k, float v) { tags.put(k, FloatTag.valueOf(v)); }
  public void putDouble(String k, double v) { tags.put(k, DoubleTag.valueOf(v)); }
  public void putString(String k, String v) { tags.put(k, StringTag.valueOf(v)); }
  public void putBoolean(String k, boolean v) { tags.put(k, ByteTag.valueOf(v)); }
  public void putByteArray(String k, byte[] v) { tags.put(k, new ByteArrayTag(v)); }
  public void putIntArray(String k, int[] v) { tags.put(k, new IntArrayTag(v)); }
  public void putLongArray(String k, long[] v) { tags.put(k, new LongArrayTag(v)); }
  public void putUUID(String k, UUID v) { tags.put(k, NbtUtils.createUUID(v)); }

  private NumericTag num(String k) { return contains(k, TAG_ANY_NUMERIC) ? (NumericTag) tags.get(k) : null; }
  public byte getByte(String k) { NumericTag t = num(k); return t == null ? 0 : t.getAsByte(); }
  public short getShort(String k) { NumericTag t = num(k); return t == null ? 0 : t.getAsShort(); }
  public int getInt(String k) { NumericTag t = num(k); return t == null ? 0 : t.getAsInt(); }
  public long getLong(String k) { NumericTag t = num(k); return t == null ? 0L : t.getAsLong(); }
  public float getFloat(String k) { NumericTag t = num(k); return t == null ? 0F : t.getAsFloat(); }
  public double getDouble(String k) { NumericTag t = num(k); return t == null ? 0D : t.getAsDouble(); }
  public boolean getBoolean(String k) { return getByte(k) != 0; }
  public String getString(String k) { return contains(k, TAG_STRING) ? tags.get(k).getAsString() : ""; }
  public byte[] getByteArray(String k) { return contains(k, TAG_BYTE_ARRAY) ? ((ByteArrayTag) tags.get(k)).getAsArray() : new byte[0]; }
  public int[] getIntArray(String k) { return contains(k, TAG_INT_ARRAY) ? ((IntArrayTag) tags.get(k)).getAsArray() : new int[0]; }
  public long[] getLongArray(String k) { return contains(k, TAG_LONG_ARRAY) ? ((LongArrayTag) tags.get(k)).getAsArray() : new long[0]; }
  public CompoundTag getCompound(String k) { return contains(k, TAG_COMPOUND) ? (CompoundTag) tags.get(k) : new CompoundTag(); }
  public ListTag getList(String k, int type) {
    if (getTagType(k) == TAG_LIST) {
      ListTag l = (ListTag) tags.get(k);
      if (l.isEmpty() || l.getElementType() == type) return l;
    }
    return new ListTag();
  }
  public boolean hasUUID(String k) { return tags.get(k) instanceof IntArrayTag t && t.size() == 4; }
  public UUID getUUID(String k) { return NbtUtils.loadUUID(tags.get(k)); }

  // SRG names (1.20.1) used by the mod.
  public Tag m_128365_(String k, Tag v) { return put(k, v); }
  public Tag m_128423_(String k) { return get(k); }
  public boolean m_128441_(String k) { return contains(k); }
  public boolean m_128425_(String k, int type) { return contains(k, type); }
  public void m_128473_(String k) { remove(k); }
  public Set<String> m_128431_() { return getAllKeys(); }
  public boolean m_128456_() { return isEmpty(); }
  public void m_128344_(String k, byte v) { putByte(k, v); }
  public void m_128405_(String k, int v) { putInt(k, v); }
  public void m_128356_(String k, long v) { putLong(k, v); }
  public void m_128350_(String k, float v) { putFloat(k, v); }
  public void m_128347_(String k, double v) { putDouble(k, v); }
  public void m_128359_(String k, String v) { putString(k, v); }
  public void m_128379_(String k, boolean v) { putBoolean(k, v); }
  public void m_128382_(String k, byte[] v) { putByteArray(k, v); }
  public void m_128385_(String k, int[] v) { putIntArray(k, v); }
  public void m_128388_(String k, long[] v) { putLongArray(k, v); }
  public void m_128362_(String k, UUID v) { putUUID(k, v); }
  public byte m_128445_(String k) { return getByte(k); }
  public int m_128451_(String k) { return getInt(k); }
  public long m_128454_(String k) { return getLong(k); }
  public float m_128457_(String k) { return getFloat(k); }
  public double m_128459_(String k) { return getDouble(k); }
  public boolean m_128471_(String k) { return getBoolean(k); }
  public String m_128461_(String k) { return getString(k); }
  public byte[] m_128463_(String k) { return getByteArray(k); }
  public int[] m_128465_(String k) { return getIntArray(k); }
  public long[] m_128467_(String k) { return getLongArray(k); }
  public CompoundTag m_128469_(String k) { return getCompound(k); }
  public ListTag m_128437_(String k, int type) { return getList(k, type); }
  public boolean m_128403_(String k) { return hasUUID(k); }
  public UUID m_128342_(String k) { return getUUID(k); }
  @Override public CompoundTag m_6426_() { return copy(); }

  /**
   * Keys are never quoted and appear in insertion order. Minecraft's SNBT output sorts the keys
   * and quotes any key that holds special characters.
   */
  @Override public String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<String, Tag> e : tags.entrySet()) {
      if (sb.length() > 1) sb.append(',');
      sb.append(e.getKey()).append(':').append(e.getValue());
    }
    return sb.append('}').toString();
  }
  @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
  @Override public int hashCode() { return tags.hashCode(); }
}
