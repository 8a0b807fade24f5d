// Stand-in for Minecraft's SynchedEntityData (net.minecraft.network.syncher): an entity's synched values — define/get/set, dirty tracking, pack/assign for syncing.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
  private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();
  private final Entity entity;
  private final Map<Integer, DataItem<?>> items = new TreeMap<>();
  private boolean dirty;

  public SynchedEntityData(Entity entity) { this.entity = entity; }

  public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
    int id;
    if (ID_POOL.containsKey(clazz)) {
      id = ID_POOL.get(clazz) + 1;
    } else {
      int parent = -1;
      for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
        if (ID_POOL.containsKey(c)) { parent = ID_POOL.get(c); break; }
      }
      id = parent + 1;
    }
    if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
    ID_POOL.put(clazz, id);
    return serializer.createAccessor(id);
  }

  /**
   * Unlike Minecraft, this does not check that the id is at most 254 or that the serializer is
   * registered.
   */
  public <T> void define(EntityDataAccessor<T> key, T value) {
    if (items.containsKey(key.getId())) throw new IllegalArgumentException("Duplicate id value for " + key.getId() + "!");
    items.put(key.getId(), new DataItem<>(key, value));
  }
  public boolean hasItem(EntityDataAccessor<?> key) { return items.containsKey(key.getId()); }

  @SuppressWarnings("unchecked")
  private <T> DataItem<T> item(EntityDataAccessor<T> key) {
    DataItem<T> it = (DataItem<T>) items.get(key.getId());
    if (it == null) throw new IllegalArgumentException("Unknown data item " + key.getId() + " for " + entity);
    return it;
  }
  public <T> T get(EntityDataAccessor<T> key) { return item(key).value; }
  public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }
  public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
    DataItem<T> it = item(key);
    // Minecraft also calls the entity's onSyncedDataUpdated for the key here; this stub does not.
    if (force || !java.util.Objects.equals(value, it.value)) {
      it.value = value;
      it.dirty = true;
      dirty = true;
    }
  }
  public boolean isDirty() { return dirty; }

  /** The changed values since the last pack (what the server sends each tick). */
  public List<DataValue<?>> packDirty() {
    if (!dirty) return null;
    List<DataValue<?>> out = new ArrayList<>();
    for (DataItem<?> it : items.values()) if (it.dirty) { it.dirty = false; out.add(it.value()); }
    dirty = false;
    return out;
  }
  /** Values that differ from their defaults (what a newly tracking client receives). */
  public List<DataValue<?>> getNonDefaultValues() {
    List<DataValue<?>> out = new ArrayList<>();
    for (DataItem<?> it : items.values()) if (!java.util.Objects.equals(it.value, it.initial)) out.add(it.value());
    // Gives an empty list when nothing differs; Minecraft returns null in that case.
    return out;
  }
  /** Applies received values (client side). */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void assignValues(List<DataValue<?>> values) {
    for (DataValue<?> v : values) {
      DataItem it = items.get(v.id());
      if (it != null) {
        // There are no onSyncedDataUpdated callbacks and no serializer mismatch check, although
        // Minecraft has both.
        it.value = ((EntityDataSerializer) it.accessor.getSerializer()).copy(v.value());
      }
    }
  }

  public <T> void m_135372_(EntityDataAccessor<T> key, T value) { define(key, value); }
  public <T> T m_135370_(EntityDataAccessor<T> key) { return get(key); }
  public <T> void m_135381_(EntityDataAccessor<T> key, T value) { set(key, value); }
  public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) { return defineId(clazz, serializer); }

  static final class DataItem<T> {
    final EntityDataAccessor<T> accessor;
    final T initial;
    T value;
    boolean dirty;
    DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.initial = value; this.value = value; }
    DataValue<T> value() { return new DataValue<>(accessor.getId(), accessor.getSerializer(), accessor.getSerializer().copy(value)); }
  }

  public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}
}
