/*
 * Holds constant tag keys for damage types in the reauthcore namespace, one general magic tag and
 * six element tags under it, and a helper that asks a damage source whether its type carries a
 * tag. These are only keys; which damage types belong to each tag comes from tag data.
 */
package com.alvevo.authcore.api;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

/**
 * Damage type tags for magic, one per element plus {@link #ANY}.
 */
public final class MagicDamage {

    /** Any magic damage. */
    public static final TagKey<DamageType> ANY = tag("magic");

    public static final TagKey<DamageType> FIRE = tag("magic/fire");
    public static final TagKey<DamageType> WATER = tag("magic/water");
    public static final TagKey<DamageType> WIND = tag("magic/wind");
    public static final TagKey<DamageType> EARTH = tag("magic/earth");
    public static final TagKey<DamageType> YIN = tag("magic/yin");
    public static final TagKey<DamageType> YANG = tag("magic/yang");

    private MagicDamage() {
    }

    private static TagKey<DamageType> tag(String path) {
        // Builds a damage type tag key in the reauthcore namespace: the path magic/fire gives
        // reauthcore:magic/fire.
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("reauthcore", path));
    }

    /** Whether a source carries the given tag. */
    public static boolean is(DamageSource source, TagKey<DamageType> element) {
        return source.m_269533_(element);
    }
}
