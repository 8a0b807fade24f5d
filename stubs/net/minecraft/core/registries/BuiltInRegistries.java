// Stand-in for Minecraft's BuiltInRegistries (net.minecraft.core.registries): the working built-in registries.
// Forge's DeferredRegister/ForgeRegistries register into these (see REGISTRY: key location -> registry).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;

public final class BuiltInRegistries {
  private BuiltInRegistries() {}

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>((ResourceKey) ResourceKey.createRegistryKey(Registry.ROOT_REGISTRY_NAME));

  public static final Registry<Block> BLOCK = make(Registries.BLOCK);
  public static final Registry<Item> ITEM = make(Registries.ITEM);
  public static final Registry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE);
  public static final Registry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE);
  public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT);
  public static final Registry<MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT);
  public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB);
  public static final Registry<LootItemFunctionType> LOOT_FUNCTION_TYPE = make(Registries.LOOT_FUNCTION_TYPE);
  public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = make(Registries.CHUNK_GENERATOR);

  // SRG names (1.20.1) used by the mod.
  public static final Registry<EntityType<?>> f_256780_ = ENTITY_TYPE;
  public static final Registry<ParticleType<?>> f_257034_ = PARTICLE_TYPE;

  static {
    // Like the game's Bootstrap: vanilla sounds and particles are registered as soon as the registries exist.
    // (plain reads, not null checks: either class may be the one whose initialisation got us here)
    Object sounds = net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, particles = net.minecraft.core.particles.ParticleTypes.CRIT;
  }

  /** The built-in registry for a registry key, or null (e.g. data-driven ones like damage types). */
  @SuppressWarnings("unchecked")
  public static <T> Registry<T> forKey(ResourceKey<? extends Registry<T>> key) {
    return (Registry<T>) REGISTRY.get(key.location());
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static <T> Registry<T> make(ResourceKey<? extends Registry<T>> key) {
    MappedRegistry<T> r = new MappedRegistry<>(key);
    ((Registry) REGISTRY).register(ResourceKey.create((ResourceKey) REGISTRY.key(), key.location()), r);
    return r;
  }
}
