/*
 * Builds fracture impact profiles for damage and applies explosive-projectile hits to a body
 * part's voxels. fromSource sorts a source by tag into explosive, piercing or bullet profiles. A
 * source counts as a direct explosive hit if its own entity or the entity reported by m_7639_ has
 * a registry path naming a rocket-style projectile. Such a hit goes to directExplosiveProfile, or
 * to applyDirectExplosiveImpact, which applies one impact per offset row to the same
 * VoxelDamageState. fallImpact turns landing speed into a blunt profile.
 */
package com.alvevo.authcore.voxel.common;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/**
 * Classifies authoritative Minecraft damage sources into fracture impact profiles.
 */
public final class DamageImpactProfiles {
    /**
     * Tag under the reauthcore namespace; sources in it get piercing profiles in fromSource unless
     * they already matched the first, explosive branch.
     */
    public static final TagKey<DamageType> PIERCING = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("reauthcore", "piercing"));
    /**
     * Offsets in voxels around the hit point, scaled in applyDirectExplosiveImpact; row 0 is the
     * hit point itself and gets the strongest profile.
     */
    private static final double[][] DIRECT_EXPLOSIVE_OFFSETS = {
        {0.0, 0.0, 0.0},
        {1.35, 0.20, 0.15},
        {-1.05, -0.55, 0.35},
        {0.35, 1.05, -0.95},
        {-0.45, 0.70, 1.10},
        {0.55, -1.15, -0.30}
    };

    private DamageImpactProfiles() {}

    public static VoxelDamageState.ImpactProfile fromSource(DamageSource source, Entity direct, float amount, boolean ragdoll) {
        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            if (isDirectExplosiveProjectile(source, direct)) {
                return directExplosiveProfile(amount);
            }
            // Explosive sources that are not direct projectile hits scale gently with damage, e.g.
            // amount 10 gives explosive(10, 2.0, 1.45, false).
            return VoxelDamageState.ImpactProfile.explosive(amount, 0.80 + amount * 0.12, 1.25 + amount * 0.02, false);
        }
        if (source.m_269533_(PIERCING)) return VoxelDamageState.ImpactProfile.piercing(amount);
        return VoxelDamageState.ImpactProfile.bullet(amount);
    }

    public static VoxelDamageState.ImpactProfile directExplosiveProfile(float amount) {
        // Damage is floored at 30 while both radii keep growing, e.g. amount 10 gives
        // explosive(30, 41.0, 32.2, true, true).
        return VoxelDamageState.ImpactProfile.explosive(Math.max(amount, 30.0F), 30.0 + amount * 1.10, 28.0 + amount * 0.42, true, true);
    }

    public static boolean applyDirectExplosiveImpact(
        VoxelDamageState state,
        VoxelHitResolver.ResolvedHit hit,
        float amount
    ) {
        return applyDirectExplosiveImpact(
            state,
            hit.part(),
            hit.voxelX(),
            hit.voxelY(),
            hit.voxelZ(),
            hit.stepX(),
            hit.stepY(),
            hit.stepZ(),
            hit.material(),
            amount
        );
    }

    public static boolean applyDirectExplosiveImpact(
        VoxelDamageState state,
        VoxelBodyPart part,
        double voxelX,
        double voxelY,
        double voxelZ,
        double stepX,
        double stepY,
        double stepZ,
        VoxelHitResolver.HitMaterial material,
        float amount
    ) {
        boolean changed = false;
        // Spread grows with damage but is capped at 2.4 extra, e.g. amount 10 gives 1.85 and any
        // amount of 30 or more gives 3.45.
        double offsetScale = 1.05 + Math.min(2.4, amount * 0.08);
        for (int i = 0; i < DIRECT_EXPLOSIVE_OFFSETS.length; i++) {
            double[] offset = DIRECT_EXPLOSIVE_OFFSETS[i];
            // Keeps each sample 0.15 inside the part, so a large offset lands on the edge voxel.
            double sampleX = clampVoxel(part.sizeX(), voxelX + offset[0] * offsetScale);
            double sampleY = clampVoxel(part.sizeY(), voxelY + offset[1] * offsetScale);
            double sampleZ = clampVoxel(part.sizeZ(), voxelZ + offset[2] * offsetScale);
            // Floors the sample to a voxel and clamps it again to a valid index before asking the
            // part for its flat index.
            int sampleIndex = part.index(
                Mth.m_14045_(Mth.m_14107_(sampleX), 0, part.sizeX() - 1),
                Mth.m_14045_(Mth.m_14107_(sampleY), 0, part.sizeY() - 1),
                Mth.m_14045_(Mth.m_14107_(sampleZ), 0, part.sizeZ() - 1)
            );
            // Sample 0 reuses the resolved hit's material; the other samples read the material
            // stored at their own voxel.
            VoxelHitResolver.HitMaterial sampleMaterial = i == 0 ? material : state.materialAt(part, sampleIndex);
            // Outer samples weaken with their index and never go below 10, e.g. amount 50 at i=1
            // gives 37, and amount 10 at i=5 gives 4.2, raised to 10.
            VoxelDamageState.ImpactProfile profile = i == 0
                ? directExplosiveProfile(amount)
                : VoxelDamageState.ImpactProfile.explosive(
                    Math.max(amount * (0.82F - (float) i * 0.08F), 10.0F),
                    8.0 + amount * 0.42,
                    7.5 + amount * 0.18,
                    true,
                    true
                );
            // Non-short-circuit OR, so every sample is applied and one change is enough to return
            // true; each step is tilted 0.18 toward its offset.
            changed |= state.applyImpact(
                part,
                sampleX,
                sampleY,
                sampleZ,
                stepX + offset[0] * 0.18,
                stepY + offset[1] * 0.18,
                stepZ + offset[2] * 0.18,
                sampleMaterial,
                profile
            );
        }
        return changed;
    }

    public static VoxelDamageState.ImpactProfile fallImpact(double impactSpeed) {
        // Pseudo-damage is at least 2, e.g. speed 1.0 gives blunt(4.2, 0.52, 0.115), while speed
        // 0.3 gives 2.0.
        float pseudoDamage = (float) Math.max(2.0, impactSpeed * 4.2);
        return VoxelDamageState.ImpactProfile.blunt(pseudoDamage, Math.max(0.18, impactSpeed * 0.52), 0.10 + Math.min(0.22, impactSpeed * 0.015));
    }

    public static boolean isDirectExplosiveProjectile(Entity direct) {
        return isExplosiveProjectileEntity(direct);
    }

    /**
     * Checks the direct entity first, then the entity the source reports via m_7639_, so either
     * one can mark the hit as explosive.
     */
    public static boolean isDirectExplosiveProjectile(DamageSource source, Entity direct) {
        if (isExplosiveProjectileEntity(direct)) return true;
        return isExplosiveProjectileEntity(source.m_7639_());
    }

    private static boolean isExplosiveProjectileEntity(Entity direct) {
        if (direct == null) return false;
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(direct.m_6095_());
        if (key == null) return false;
        // Lower-cased registry path matched by substring, so any entity type whose path contains
        // one of these words counts.
        String path = key.m_135815_().toLowerCase();
        return path.contains("rocket") || path.contains("grenade") || path.contains("rpg") || path.contains("m320");
    }

    private static double clampVoxel(int size, double value) {
        // For size 8 the range is 0.15 to 7.85; the max keeps the upper bound from dropping below
        // the lower one for tiny sizes.
        return Mth.m_14008_(value, 0.15, Math.max(0.15, size - 0.15));
    }
}
