// Stand-in for Forge's RegistryObject (net.minecraftforge.registries): a named entry, bound once its registry event ran.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<?>> registryKey;
    private T value;

    RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
    }

    void bind(T value) {
        this.value = value;
    }

    /**
     * Forge fills the value when its registry event runs; this stub instead looks the name up in
     * BuiltInRegistries on each call until found.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private T lookup() {
        if (value == null) {
            Registry<?> registry = BuiltInRegistries.forKey((ResourceKey) registryKey);
            if (registry != null) value = (T) registry.get(name);
        }
        return value;
    }

    @Override
    public T get() {
        return Objects.requireNonNull(lookup(), () -> "Registry Object not present: " + name);
    }

    public ResourceLocation getId() {
        return name;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ResourceKey<T> getKey() {
        return ResourceKey.create((ResourceKey) registryKey, name);
    }

    public boolean isPresent() {
        return lookup() != null;
    }
}
