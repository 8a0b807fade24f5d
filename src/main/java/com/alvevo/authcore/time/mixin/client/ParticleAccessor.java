/*
 * Only getters are generated, so casting a Particle to this interface lets code read its
 * coordinates but never change them.
 */
package com.alvevo.authcore.time.mixin.client;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes Particle's current x/y/z position.
 */
@Mixin(Particle.class)
public interface ParticleAccessor {
    @Accessor("x") double time$x();
    @Accessor("y") double time$y();
    @Accessor("z") double time$z();
}
