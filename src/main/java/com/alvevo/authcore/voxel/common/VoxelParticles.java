/*
 * Declares three particle types in the "reauthcore" namespace through a deferred register that
 * register(bus) attaches to a mod event bus. Two of them are plain SimpleParticleType instances.
 * The third is a tinted blood drop whose particles carry BloodTintOptions, read through that
 * class's DESERIALIZER and CODEC.
 */
package com.alvevo.authcore.voxel.common;

import com.mojang.serialization.Codec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class VoxelParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "reauthcore");

    /**
     * Both plain types are built with true as the constructor argument, the same value passed to
     * the tinted type.
     */
    public static final RegistryObject<SimpleParticleType> BLOOD_DROP =
            PARTICLE_TYPES.register("blood_drop", () -> new SimpleParticleType(true));

    /**
     * Built as an anonymous subclass so that its m_7652_ can return BloodTintOptions.CODEC,
     * pairing the codec with the DESERIALIZER given to the constructor.
     */
    public static final RegistryObject<ParticleType<BloodTintOptions>> BLOOD_DROP_TINTED =
            PARTICLE_TYPES.register("blood_drop_tinted", () -> new ParticleType<BloodTintOptions>(true, BloodTintOptions.DESERIALIZER) {
                @Override
                public Codec<BloodTintOptions> m_7652_() {
                    return BloodTintOptions.CODEC;
                }
            });

    public static final RegistryObject<SimpleParticleType> MIASMA =
            PARTICLE_TYPES.register("miasma", () -> new SimpleParticleType(true));

    private VoxelParticles() {
    }

    /**
     * Must run during mod setup, before registry events fire, or the RegistryObjects above have
     * nothing to resolve to.
     */
    public static void register(IEventBus bus) {
        PARTICLE_TYPES.register(bus);
    }
}
