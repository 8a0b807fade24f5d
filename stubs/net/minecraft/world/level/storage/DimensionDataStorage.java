// Stand-in for Minecraft's DimensionDataStorage (net.minecraft.world.level.storage): SavedData by name, loaded from/saved to <world>/data/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
  private final Map<String, SavedData> cache = new LinkedHashMap<>();
  private final File dataFolder;

  public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

  public File getDataFolder() { return dataFolder; }
  private File getDataFile(String name) { return new File(dataFolder, name + ".dat"); }

  /** 1.20.1 form: loads from the file (or makes a new one with ctor) and keeps it for later saves. */
  public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> ctor, String name) {
    T t = get(load, name);
    if (t != null) return t;
    T made = ctor.get();
    set(name, made);
    return made;
  }
  public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> ctor, String name) { return computeIfAbsent(load, ctor, name); }

  /** 1.21 form (B files). */
  public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
    return computeIfAbsent(tag -> factory.deserializer().apply(tag, RegistryAccess.of()), factory.constructor(), name);
  }

  @SuppressWarnings("unchecked")
  public <T extends SavedData> T get(Function<CompoundTag, T> load, String name) {
    SavedData d = cache.get(name);
    if (d == null && !cache.containsKey(name)) {
      d = readSavedData(load, name);
      cache.put(name, d);
    }
    return (T) d;
  }

  /**
   * Unlike vanilla, no data-version upgrade is run on the tag read here, and failures go to
   * System.err rather than the game log.
   */
  private <T extends SavedData> T readSavedData(Function<CompoundTag, T> load, String name) {
    File f = getDataFile(name);
    if (!f.exists()) return null;
    try {
      CompoundTag root = NbtIo.readCompressed(f);
      return load.apply(root.getCompound("data"));
    } catch (Exception e) {
      System.err.println("Error loading saved data: " + name + ": " + e);
      return null;
    }
  }

  public void set(String name, SavedData data) { cache.put(name, data); }

  /** Writes every dirty SavedData to data/<name>.dat. */
  public void save() {
    cache.forEach((name, d) -> { if (d != null) d.save(getDataFile(name)); });
  }
}
