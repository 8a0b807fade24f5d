// Stand-in for Minecraft's SavedData (net.minecraft.world.level.saveddata): data written to data/<name>.dat when dirty.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
  private boolean dirty;

  /** Writes the data; SRG name holds the call so the mod's m_7176_ overrides run. */
  public CompoundTag m_7176_(CompoundTag tag) { return save(tag); }
  public CompoundTag save(CompoundTag tag) { return save(tag, registries()); }
  /** 1.21 form the B files override. */
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { return tag; }
  static HolderLookup.Provider registries() { return RegistryAccess.of(); }

  /** 1.21 form of computeIfAbsent's arguments: constructor, loader (tag, registries), data fixer (unused here). */
  public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, Object type) {
    public Factory(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) { this(constructor, deserializer, null); }
  }

  public void setDirty() { setDirty(true); }
  public void m_77762_() { setDirty(); }
  public void setDirty(boolean d) { dirty = d; }
  public boolean isDirty() { return dirty; }

  /** Writes {data: ..., DataVersion} compressed to the file, as vanilla does, and clears the dirty flag. */
  public void save(File file) {
    if (!isDirty()) return;
    CompoundTag root = new CompoundTag();
    root.put("data", m_7176_(new CompoundTag()));
    root.putInt("DataVersion", 3465);
    try {
      file.getParentFile().mkdirs();
      NbtIo.writeCompressed(root, file);
    } catch (IOException e) {
      throw new RuntimeException("Could not save data " + this, e);
    }
    setDirty(false);
  }
}
