package com.alvevo.authcore.api;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** CLASH — shared feedback for a deflected blow: the same
 *  actionbar line for both players involved, an optional sound and
 *  a puff of particles at the struck body. */
public final class Clash {

    private Clash() {}

    /** Show a clash on {@code target}. {@code by} may be null; when
     *  it is a player it gets the line too, as does a player target.
     *  {@code sound} may be null for no sound. */
    public static void show(@Nullable LivingEntity by,
                            LivingEntity target,
                            String langKey,
                            @Nullable SoundEvent sound) {
        // A null target or a target in a non-server level shows nothing at all.
        if (target == null
                || !(target.level() instanceof ServerLevel level)) {
            return;
        }

        Component word = Component.translatable(langKey);
        if (by instanceof ServerPlayer p) {
            p.displayClientMessage(word, true);
        }
        // The p != by test keeps a player who is both striker and target from getting the line
        // twice.
        if (target instanceof ServerPlayer p && p != by) {
            p.displayClientMessage(word, true);
        }

        // The effect point is 60% of body height above the feet, so 1.08 for a 1.8-tall player.
        Vec3 at = target.position().add(0.0,
                target.getBbHeight() * 0.6, 0.0);
        if (sound != null) {
            // A null player in playSound means no nearby player is left out.
            level.playSound(null, at.x, at.y, at.z,
                    sound, SoundSource.PLAYERS, 1.0f, 1.0f);
        }
        level.sendParticles(ParticleTypes.POOF,
                at.x, at.y, at.z, 12,
                0.25, 0.3, 0.25, 0.02);
    }
}
