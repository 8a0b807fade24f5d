// Stand-in for Minecraft's RegistryAccess (net.minecraft.core): all registries of a world — the built-in ones plus any the host adds (e.g. damage types).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface RegistryAccess extends HolderLookup.Provider {
  <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

  default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
    return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
  }
  @Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
    return this.<T>registry(key).map(Registry::asLookup);
  }

  /** The built-in registries, then the given extra ones (later ones win on the same key). */
  static RegistryAccess of(Registry<?>... extra) {
    Map<ResourceLocation, Registry<?>> all = new LinkedHashMap<>();
    for (Registry<?> r : BuiltInRegistries.REGISTRY) all.put(r.key().location(), r);
    for (Registry<?> r : extra) all.put(r.key().location(), r);
    return new RegistryAccess() {
      @SuppressWarnings("unchecked")
      @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) all.get(key.location()));
      }
    };
  }
}
