package com.alvevo.authcore.api;

import com.alvevo.authcore.AuthNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Ordinary fire that remembers it was lit as wrathful flames.
 *
 * A hit counts as wrathful flames when its damage type is {@link #KEY}, or when
 * it is ordinary fire damage on a victim that is marked as burning.
 */
public final class WrathfulFlames {

    private WrathfulFlames() {}

    public static final ResourceKey<DamageType> KEY = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.tryParse("reauthcore:wrathful_flames"));

    /** Multiplier applied to ordinary fire damage on a marked victim. */
    public static final float BURN_SCALE = 2.0f;

    /** Server side: keyed by entity UUID. */
    private static final Map<UUID, Long> BURNING = new HashMap<>();
    /**
     * Client side only: keyed by network entity id and emptied by clearClient().
     */
    private static final Map<Integer, Long> SEEN = new HashMap<>();

    public static DamageSource source(Level level, @Nullable Entity attacker) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(KEY),
                attacker);
    }

    /** Ignite and mark the entity for the length of the fire. */
    public static void ignite(Entity entity, int seconds) {
        entity.igniteForSeconds(seconds);
        // The mark lasts as long as the fire, at 20 ticks per second; 5 seconds marks for 100
        // ticks.
        mark(entity, seconds * 20);
    }

    public static void mark(Entity entity, int ticks) {
        if (entity.level().isClientSide) return;
        // Stores an absolute expiry tick. Marking again overwrites it, so a shorter later mark can
        // end an earlier longer one.
        BURNING.put(entity.getUUID(), entity.level().getGameTime() + ticks);
        // Expired entries are only pruned once the map passes 512. Below that they stay, and
        // burning() ignores them by comparing times.
        if (BURNING.size() > 512) {
            long now = entity.level().getGameTime();
            BURNING.values().removeIf(until -> until < now);
        }
        // Tell clients, so they can answer burning() as well.
        AuthNetwork.wrathful(entity, ticks);
    }

    /** Whether this entity is burning from wrathful flames, not merely burning. */
    public static boolean burning(Entity entity) {
        // A victim that is no longer on fire is never counted, even if its mark has time left.
        if (!entity.isOnFire()) return false;
        long now = entity.level().getGameTime();
        if (entity.level().isClientSide) {
            Long until = SEEN.get(entity.getId());
            return until != null && until >= now;
        }
        Long until = BURNING.get(entity.getUUID());
        return until != null && until >= now;
    }

    public static boolean is(DamageSource source, LivingEntity victim) {
        return source.is(KEY) || (burning(victim)
                && (source.is(DamageTypes.ON_FIRE) || source.is(DamageTypes.IN_FIRE)));
    }

    /** {@link #BURN_SCALE} for ordinary fire damage that counts as wrathful flames, otherwise 1. */
    public static float burnScale(DamageSource source, LivingEntity victim) {
        // KEY damage itself is never scaled; only ON_FIRE or IN_FIRE on a marked victim is, so 1.5
        // fire damage becomes 3.0.
        return !source.is(KEY) && is(source, victim) ? BURN_SCALE : 1f;
    }

    /** Client side: a mark arrived from the server. */
    public static void seen(Entity entity, int ticks) {
        // The expiry uses the client's own game time at arrival, not the server's tick when sent.
        SEEN.put(entity.getId(), entity.level().getGameTime() + ticks);
        if (SEEN.size() > 512) {
            long now = entity.level().getGameTime();
            SEEN.values().removeIf(until -> until < now);
        }
    }

    public static void clearClient() { SEEN.clear(); }
}
