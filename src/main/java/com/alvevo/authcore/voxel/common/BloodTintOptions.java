/*
 * Particle options that carry one packed RGB integer for the tinted blood drop particle type. The
 * network form and the command form both hold just that integer. The command form is the registry
 * id, a space, then the number, which is exactly what the string reader expects.
 */
package com.alvevo.authcore.voxel.common;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;

public record BloodTintOptions(int rgb) implements ParticleOptions {
    /**
     * The codec stores the record as a bare integer.
     */
    public static final Codec<BloodTintOptions> CODEC = Codec.INT.xmap(BloodTintOptions::new, BloodTintOptions::rgb);

    public static final ParticleOptions.Deserializer<BloodTintOptions> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public BloodTintOptions m_5739_(ParticleType<BloodTintOptions> type, StringReader reader) throws CommandSyntaxException {
            // A single space must separate the particle id from the colour number.
            reader.expect(' ');
            return new BloodTintOptions(reader.readInt());
        }

        @Override
        public BloodTintOptions m_6507_(ParticleType<BloodTintOptions> type, FriendlyByteBuf buffer) {
            return new BloodTintOptions(buffer.readInt());
        }
    };

    @Override
    public ParticleType<?> m_6012_() {
        return VoxelParticles.BLOOD_DROP_TINTED.get();
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeInt(rgb);
    }

    @Override
    public String m_5942_() {
        // Produces "<particle id> <rgb>", the same layout the command deserializer reads.
        return BuiltInRegistries.f_257034_.m_7981_(m_6012_()) + " " + rgb;
    }
}
