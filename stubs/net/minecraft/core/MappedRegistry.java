// Stand-in for Minecraft's MappedRegistry (net.minecraft.core): the working Registry — ordered maps id <-> value <-> holder.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
  private final ResourceKey<? extends Registry<T>> key;
  private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
  private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
  private final List<T> byId = new ArrayList<>();

  public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

  /**
   * Registering a key that already exists rebinds its holder to the new value, and nothing here
   * rejects late additions. The game's MappedRegistry refuses a duplicate key and refuses
   * registration once the registry is frozen.
   */
  @Override public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
    Holder.Reference<T> ref = byLocation.get(k.location());
    if (ref == null) {
      ref = new Holder.Reference<>(k, value);
      byLocation.put(k.location(), ref);
    } else {
      if (ref.isBound()) { byValue.remove(ref.value()); byId.remove(ref.value()); }
      ref.bindValue(value);
    }
    byValue.put(value, ref);
    byId.add(value);
    return ref;
  }

  @Override public ResourceKey<? extends Registry<T>> key() { return key; }
  @Override public ResourceLocation getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().location(); }
  @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
  /**
   * Ids are positions in byId, so they can shift, unlike the game's fixed ids. For example,
   * register a, b and c (ids 0, 1, 2), then register a2 under a's key: the list becomes b, c, a2,
   * and b now has id 0.
   */
  @Override public int getId(T value) { return byId.indexOf(value); }
  @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
  @Override public T get(ResourceLocation id) {
    Holder.Reference<T> r = id == null ? null : byLocation.get(id);
    return r != null && r.isBound() ? r.value() : null;
  }
  /**
   * Only the location is looked up, so a key from another registry with the same location still
   * matches here; the game looks up the full key.
   */
  @Override public T get(ResourceKey<T> k) { return k == null ? null : get(k.location()); }
  @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
  @Override public Set<ResourceLocation> keySet() { return new LinkedHashSet<>(byLocation.keySet()); }
  @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
    Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
    for (Holder.Reference<T> r : byLocation.values()) if (r.isBound()) out.add(new AbstractMap.SimpleImmutableEntry<>(r.key(), r.value()));
    return out;
  }
  @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byLocation.get(k.location())); }
  @Override public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.direct(value); }
  @Override public Iterator<T> iterator() { return new ArrayList<>(byId).iterator(); }
  @Override public Stream<T> stream() { return new ArrayList<>(byId).stream(); }

  @Override public HolderLookup.RegistryLookup<T> asLookup() {
    return new HolderLookup.RegistryLookup<T>() {
      @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
      @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
      @Override public Stream<Holder.Reference<T>> listElements() { return new ArrayList<>(byLocation.values()).stream(); }
    };
  }
  @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
