// Stand-in for Minecraft's Registry (net.minecraft.core): id <-> value map; static register helpers.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
  ResourceLocation ROOT_REGISTRY_NAME = new ResourceLocation("root");

  ResourceKey<? extends Registry<T>> key();
  ResourceLocation getKey(T value);
  Optional<ResourceKey<T>> getResourceKey(T value);
  int getId(T value);
  T byId(int id);
  T get(ResourceLocation id);
  T get(ResourceKey<T> key);
  boolean containsKey(ResourceLocation id);
  Set<ResourceLocation> keySet();
  Set<Map.Entry<ResourceKey<T>, T>> entrySet();
  Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
  Holder<T> wrapAsHolder(T value);
  HolderLookup.RegistryLookup<T> asLookup();
  /** Stand-in: adds (or rebinds) a value; the single entry point DeferredRegister/Registry.register use. */
  Holder.Reference<T> register(ResourceKey<T> key, T value);

  default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }
  default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(get(key)); }
  /**
   * The registry part of the key is ignored here, while the game's MappedRegistry matches the
   * whole key.
   */
  default boolean containsKey(ResourceKey<T> key) { return containsKey(key.location()); }
  default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
    return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
  }
  default Stream<T> stream() { return keySet().stream().map(this::get); }
  default int size() { return keySet().size(); }
  default ResourceLocation m_7981_(T value) { return getKey(value); }
  default T m_7745_(ResourceLocation id) { return get(id); }

  static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
    return register(registry, ResourceKey.create(registry.key(), id), value);
  }
  static <V, T extends V> T register(Registry<V> registry, String id, T value) {
    return register(registry, new ResourceLocation(id), value);
  }
  static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
    registry.register(key, value);
    return value;
  }
  static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
    return registry.register(key, value);
  }
}
