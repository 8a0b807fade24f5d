// Stand-in for Minecraft's NbtIo (net.minecraft.nbt): reads/writes compound tags in the NBT binary format (optionally gzipped).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
  private NbtIo() {}

  public static CompoundTag readCompressed(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) { return readCompressed(in); }
  }
  public static CompoundTag readCompressed(InputStream in) throws IOException {
    return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))));
  }
  public static void writeCompressed(CompoundTag tag, File file) throws IOException {
    try (OutputStream out = new FileOutputStream(file)) { writeCompressed(tag, out); }
  }
  public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
    DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
    write(tag, d);
    d.close();
  }
  public static CompoundTag read(File file) throws IOException {
    if (!file.exists()) return null;
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) { return read(in); }
  }
  public static void write(CompoundTag tag, File file) throws IOException {
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) { write(tag, out); }
  }
  public static CompoundTag read(DataInput in) throws IOException {
    byte id = in.readByte();
    // The id is checked before the name and payload are read. Minecraft reads the whole root tag
    // first and only then throws this message, so on a non-compound root the stream is left at a
    // different position.
    if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
    in.readUTF();
    return (CompoundTag) readPayload(id, in, 0);
  }
  public static void write(CompoundTag tag, DataOutput out) throws IOException {
    out.writeByte(Tag.TAG_COMPOUND);
    out.writeUTF("");
    tag.write(out);
  }

  static Tag readPayload(byte id, DataInput in, int depth) throws IOException {
    if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
    switch (id) {
      case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
      case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
      case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
      case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
      case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
      case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
      case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
      case Tag.TAG_BYTE_ARRAY: { byte[] a = new byte[in.readInt()]; in.readFully(a); return new ByteArrayTag(a); }
      case Tag.TAG_INT_ARRAY: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
      case Tag.TAG_LONG_ARRAY: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
      case Tag.TAG_LIST: {
        byte type = in.readByte();
        int n = in.readInt();
        List<Tag> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add(readPayload(type, in, depth + 1));
        return new ListTag(l, n == 0 ? Tag.TAG_END : type);
      }
      case Tag.TAG_COMPOUND: {
        Map<String, Tag> m = new LinkedHashMap<>();
        byte t;
        while ((t = in.readByte()) != Tag.TAG_END) {
          String name = in.readUTF();
          m.put(name, readPayload(t, in, depth + 1));
        }
        return new CompoundTag(m);
      }
      default: throw new IOException("Unknown NBT tag id " + id);
    }
  }
}
