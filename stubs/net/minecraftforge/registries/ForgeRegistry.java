// Stand-in for Forge's ForgeRegistry (net.minecraftforge.registries): an IForgeRegistry reading through to the
// game's built-in registry (BuiltInRegistries), so both see the same entries.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;

    ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
    }

    private Registry<V> vanilla() {
        Registry<V> r = BuiltInRegistries.forKey(key);
        if (r == null) throw new IllegalStateException("No built-in registry for " + key.location());
        return r;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getKey(V value) {
        return vanilla().getKey(value);
    }

    @Override
    public V getValue(ResourceLocation id) {
        return vanilla().get(id);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return vanilla().containsKey(id);
    }

    @Override
    public Collection<V> getValues() {
        // A new modifiable copy is made on each call; Forge's getValues returns an unmodifiable
        // view of the registry's values.
        Collection<V> out = new ArrayList<>();
        vanilla().forEach(out::add);
        return out;
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }
}
