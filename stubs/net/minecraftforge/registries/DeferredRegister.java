// Stand-in for Forge's DeferredRegister (net.minecraftforge.registries): entries created when the mod bus fires the RegisterEvent of their registry.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private static final Set<ResourceKey<? extends Registry<?>>> KEYS = new LinkedHashSet<>();

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean seenRegisterEvent;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
        synchronized (KEYS) {
            KEYS.add(registryKey);
        }
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> reg, String modid) {
        return new DeferredRegister<>(reg.getRegistryKey(), modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (seenRegisterEvent) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        ResourceLocation id = new ResourceLocation(modid, name);
        RegistryObject<I> ro = new RegistryObject<>(id, registryKey);
        for (RegistryObject<T> existing : entries.keySet()) {
            if (existing.getId().equals(id)) throw new IllegalArgumentException("Duplicate registration " + name);
        }
        entries.put((RegistryObject<T>) ro, sup);
        return ro;
    }

    /**
     * Only the RegisterEvent listener is added. Forge's version also listens for NewRegistryEvent
     * so that a registry made with makeRegistry is created, and this stub has no makeRegistry.
     */
    public void register(IEventBus bus) {
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    public Collection<RegistryObject<T>> getEntries() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        seenRegisterEvent = true;
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            event.register(registryKey, e.getKey().getId(), () -> value);
            e.getKey().bind(value);
        }
    }

    /** Every game registry (blocks first, as the game orders them), then any other registry a DeferredRegister targets. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<ResourceKey<? extends Registry<?>>> registryKeysInOrder() {
        Set<ResourceKey<? extends Registry<?>>> out = new LinkedHashSet<>();
        for (ResourceLocation loc : BuiltInRegistries.REGISTRY.keySet()) {
            out.add((ResourceKey) ResourceKey.createRegistryKey(loc));
        }
        synchronized (KEYS) {
            out.addAll(KEYS);
        }
        return new ArrayList<>(out);
    }
}
