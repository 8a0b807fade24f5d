/*
 * Hooks the start of ParticleEngine.tickParticle and cancels the call for any particle that
 * ClientZones.skipParticle flags, so that particle is not advanced by this call while the others
 * update normally.
 */
package com.alvevo.authcore.time.mixin.client;

import com.alvevo.authcore.time.client.ClientZones;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips a particle's tick when ClientZones says it should be skipped.
 */
@Mixin(ParticleEngine.class)
public abstract class ParticleEngineMixin {
    @Inject(method = "tickParticle", at = @At("HEAD"), cancellable = true)
    private void reauthcore$time_slow(Particle particle, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole tickParticle body for this particle.
        if (ClientZones.skipParticle(particle)) {
            ci.cancel();
        }
    }
}
