// Stand-in for Minecraft's ResourceKey (net.minecraft.resources): an interned (registry id, value id) pair.
package net.minecraft.resources;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Registry;

public class ResourceKey<T> {
  private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
  private final ResourceLocation registryName, location;

  private ResourceKey(ResourceLocation registryName, ResourceLocation location) { this.registryName = registryName; this.location = location; }

  @SuppressWarnings("unchecked")
  private static <T> ResourceKey<T> create(ResourceLocation registry, ResourceLocation loc) {
    return (ResourceKey<T>) VALUES.computeIfAbsent(registry + " / " + loc, k -> new ResourceKey<>(registry, loc));
  }
  public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation loc) {
    return create(registry.location, loc);
  }
  public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation loc) {
    return create(Registry.ROOT_REGISTRY_NAME, loc);
  }

  public ResourceLocation location() { return location; }
  public ResourceLocation registry() { return registryName; }
  public boolean isFor(ResourceKey<? extends Registry<?>> registry) { return registryName.equals(registry.location()); }
  @SuppressWarnings("unchecked")
  public <E> Optional<ResourceKey<E>> cast(ResourceKey<? extends Registry<E>> registry) {
    return isFor(registry) ? Optional.of((ResourceKey<E>) this) : Optional.empty();
  }

  public ResourceLocation m_135782_() { return location(); }
  public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation loc) { return create(registry, loc); }

  @Override public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
