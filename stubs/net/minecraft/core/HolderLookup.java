// Stand-in for Minecraft's HolderLookup (net.minecraft.core): a registry view; Provider gives one per registry.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
  Stream<Holder.Reference<T>> listElements();
  default Stream<ResourceKey<T>> listElementIds() { return listElements().map(Holder.Reference::key); }

  interface RegistryLookup<T> extends HolderLookup<T> {
    ResourceKey<? extends Registry<? extends T>> key();
  }

  interface Provider {
    <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registry);
    default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
      return this.<T>lookup(registry).orElseThrow(() -> new IllegalStateException("Registry " + registry.location() + " not found"));
    }
  }
}
