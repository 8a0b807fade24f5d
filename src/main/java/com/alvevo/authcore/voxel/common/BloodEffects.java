/*
 * Spawns server-side blood particle bursts and, where a nearby block surface is found, blood decal
 * entities. Each public spawn method turns a hit position, a direction and a damage amount or
 * impact speed into a particle count, spread and speed. It then hands candidate points to
 * trySpawnDecal, which ray-casts for a block face. spawnDecalOnSurface places the entity only if
 * isDecalClusterSaturated finds room on that face. All randomness comes from the level's random
 * source.
 */
package com.alvevo.authcore.voxel.common;

import com.alvevo.authcore.voxel.common.entity.BloodDecalEntity;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BloodEffects {
    /**
     * A new decal is rejected once this many same-face decals already sit in the search box around
     * it.
     */
    private static final int MAX_DECALS_PER_CLUSTER = 4;
    /**
     * Half the side of the cubic search box, so the box is 0.68 blocks wide.
     */
    private static final double DECAL_CLUSTER_RADIUS = 0.34D;
    /**
     * Squared distance, about 0.134 blocks; a same-face decal this close counts as a duplicate.
     */
    private static final double DECAL_DUPLICATE_DISTANCE_SQ = 0.018D;

    private BloodEffects() {
    }

    /**
     * A tint of 0 selects the plain registered drop particle; any other value is sent as the
     * packed RGB of a tinted particle.
     */
    private static ParticleOptions drop(int tint) {
        if (tint == 0) {
            return VoxelParticles.BLOOD_DROP.get();
        }
        return new BloodTintOptions(tint);
    }

    public static void spawnImpactBlood(ServerLevel level, Vec3 hitPos, Vec3 velocity, float amount) {
        spawnImpactBlood(level, hitPos, velocity, amount, 0);
    }

    public static void spawnImpactBlood(ServerLevel level, Vec3 hitPos, Vec3 velocity, float amount, int tint) {
        // A near-zero velocity has no usable direction, so +Z stands in to keep the later
        // normalisation and cross products defined.
        Vec3 out = velocity.m_82556_() > 1.0E-6D ? velocity.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
        // The count is 4 + floor(amount * 0.9), clamped to 4..14; amount 5 gives 8, and amount 12
        // gives 4 + 10 = 14.
        int particles = Mth.m_14045_(4 + Mth.m_14143_(amount * 0.9F), 4, 14);
        // Spread grows by 0.004 per damage point and stops at 0.1 once amount reaches 20.
        double spread = 0.02D + Math.min(0.08D, amount * 0.004D);
        // The per-axis offsets scale the reversed direction, so the burst leans back against the
        // velocity; the vertical offset never drops below 0.02.
        level.m_8767_(drop(tint), hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, particles, -out.f_82479_ * spread, Math.max(0.02D, -out.f_82480_ * spread + 0.02D), -out.f_82481_ * spread, 0.18D + Math.min(0.2D, amount * 0.01D));

        // Each attempt is skipped on a coin flip, so on average only 1 of 2, or 1.5 of 3, decals
        // are tried.
        int decals = amount >= 10.0F ? 3 : 2;
        for (int i = 0; i < decals; i++) {
            if (level.f_46441_.m_188501_() > 0.5F) {
                continue;
            }
            // The tangent lies perpendicular to the travel direction, so the jitter below spreads
            // decals across the impact plane rather than along the shot.
            Vec3 tangent = randomPlaneVector(level, out);
            // Up to ±0.29 along the tangent plus small box noise: ±0.11 on X and Z and ±0.06 on Y.
            Vec3 jitter = tangent.m_82490_((level.f_46441_.m_188500_() - 0.5D) * 0.58D)
                    .m_82549_(new Vec3((level.f_46441_.m_188500_() - 0.5D) * 0.22D, (level.f_46441_.m_188500_() - 0.5D) * 0.12D, (level.f_46441_.m_188500_() - 0.5D) * 0.22D));
            Vec3 surfacePoint = hitPos.m_82549_(jitter);
            // The probe direction is the reversed velocity, tilted by up to ±0.175 of the tangent.
            Vec3 decalNormal = out.m_82490_(-1.0D).m_82549_(tangent.m_82490_((level.f_46441_.m_188500_() - 0.5D) * 0.35D));
            // Size is 0.14..0.30 and lifetime is 20 * (30..69) ticks, that is 600..1380.
            trySpawnDecal(level, surfacePoint, decalNormal, 0.14F + level.f_46441_.m_188501_() * 0.16F, 20 * (30 + level.f_46441_.m_188503_(40)), tint);
        }
    }

    public static void spawnExplosionBlood(ServerLevel level, Vec3 hitPos, Vec3 velocity, float amount) {
        spawnExplosionBlood(level, hitPos, velocity, amount, 0);
    }

    public static void spawnExplosionBlood(ServerLevel level, Vec3 hitPos, Vec3 velocity, float amount, int tint) {
        // Without a usable velocity the spray is biased straight up.
        Vec3 bias = velocity.m_82556_() > 1.0E-6D ? velocity.m_82541_() : new Vec3(0.0D, 1.0D, 0.0D);
        // For example, amount 10 gives 18 + 18 = 36 particles; the count reaches the cap of 58 at
        // amount 23.
        int particles = Mth.m_14045_(18 + Mth.m_14143_(amount * 1.8F), 18, 58);
        // Spread caps at 0.56 from amount 20 on; the vertical offset below is 60% of it but at
        // least 0.16.
        double spread = 0.16D + Math.min(0.4D, amount * 0.02D);
        level.m_8767_(drop(tint), hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, particles, spread, Math.max(0.16D, spread * 0.6D), spread, 0.22D + Math.min(0.42D, amount * 0.015D));

        // Amount 20 gives 5 + 5 = 10 decal attempts; the cap of 12 is reached at amount 28.
        int decals = Mth.m_14045_(5 + Mth.m_14143_(amount * 0.25F), 5, 12);
        for (int i = 0; i < decals; i++) {
            Vec3 direction = randomExplosionVector(level, bias);
            // Each candidate point lies 0.22..0.94 blocks from the hit along a biased random
            // direction, and the probe then looks back along the reversed direction.
            Vec3 surfacePoint = hitPos.m_82549_(direction.m_82490_(0.22D + level.f_46441_.m_188500_() * 0.72D));
            Vec3 surfaceOut = direction.m_82490_(-1.0D);
            trySpawnDecal(level, surfacePoint, surfaceOut, 0.18F + level.f_46441_.m_188501_() * 0.24F, 20 * (45 + level.f_46441_.m_188503_(55)), tint);
        }
    }

    public static void spawnBleedingDrip(ServerLevel level, Vec3 hitPos, float amount) {
        spawnBleedingDrip(level, hitPos, amount, 0);
    }

    public static void spawnBleedingDrip(ServerLevel level, Vec3 hitPos, float amount, int tint) {
        // The lower clamp of 2 exceeds the unclamped minimum of 1, so even zero damage gives two
        // drops; amount 10 gives 1 + 3 = 4.
        int particles = Mth.m_14045_(1 + Mth.m_14143_(amount * 0.35F), 2, 5);
        double spread = 0.018D + Math.min(0.045D, amount * 0.003D);
        level.m_8767_(drop(tint), hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, particles, spread, 0.03D, spread, 0.03D + Math.min(0.05D, amount * 0.0035D));
    }

    public static void spawnFallBlood(ServerLevel level, Vec3 hitPos, double impactSpeed) {
        spawnFallBlood(level, hitPos, impactSpeed, 0);
    }

    public static void spawnFallBlood(ServerLevel level, Vec3 hitPos, double impactSpeed, int tint) {
        // A derived amount with a floor of 1 only feeds the decal size, 0.14 + amount * 0.01.
        float amount = (float) Math.max(1.0D, impactSpeed * 1.5D);
        // The count is 4 plus twice the speed, truncated and capped at 8 extra; speed 2.5 gives 9.
        level.m_8767_(drop(tint), hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 4 + (int) Math.min(8.0D, impactSpeed * 2.0D), 0.04D, 0.02D, 0.04D, 0.06D);
        if (level.f_46441_.m_188501_() <= 0.5F) {
            // On a coin flip, one decal probes straight down with a lifetime of 500..1180 ticks.
            trySpawnDecal(level, hitPos, new Vec3(0.0D, -1.0D, 0.0D), 0.14F + amount * 0.01F, 20 * (25 + level.f_46441_.m_188503_(35)), tint);
        }
    }

    public static void spawnGroundTrailBlood(ServerLevel level, Vec3 hitPos, float size, int lifetimeTicks) {
        spawnGroundTrailBlood(level, hitPos, size, lifetimeTicks, 0);
    }

    public static void spawnGroundTrailBlood(ServerLevel level, Vec3 hitPos, float size, int lifetimeTicks, int tint) {
        // One or two drops, lifted 0.02 above the point, then a downward probe for the decal.
        level.m_8767_(drop(tint), hitPos.f_82479_, hitPos.f_82480_ + 0.02D, hitPos.f_82481_, 1 + level.f_46441_.m_188503_(2), 0.02D, 0.01D, 0.02D, 0.02D);
        trySpawnDecal(level, hitPos, new Vec3(0.0D, -1.0D, 0.0D), size, lifetimeTicks, tint);
    }

    public static void spawnGroundTrailBlood(ServerLevel level, BlockHitResult hit, float size, int lifetimeTicks) {
        spawnGroundTrailBlood(level, hit, size, lifetimeTicks, 0);
    }

    public static void spawnGroundTrailBlood(ServerLevel level, BlockHitResult hit, float size, int lifetimeTicks, int tint) {
        // Misses carry no block face to stick to, so they are ignored.
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return;
        }
        Vec3 contact = hit.m_82450_();
        level.m_8767_(drop(tint), contact.f_82479_, contact.f_82480_ + 0.02D, contact.f_82481_, 2 + level.f_46441_.m_188503_(3), 0.03D, 0.015D, 0.03D, 0.03D);
        // The hit's own face and location are used directly, with no ray-cast.
        spawnDecalOnSurface(level, hit, size, lifetimeTicks, tint);
    }

    public static void trySpawnDecal(ServerLevel level, Vec3 nearPos, Vec3 towardSurface, float size, int lifetimeTicks) {
        // This overload passes the decal's DEFAULT_TINT, not the 0 the spawn overloads pass.
        trySpawnDecal(level, nearPos, towardSurface, size, lifetimeTicks, BloodDecalEntity.DEFAULT_TINT);
    }

    public static void trySpawnDecal(ServerLevel level, Vec3 nearPos, Vec3 towardSurface, float size, int lifetimeTicks, int tint) {
        // A zero-length direction falls back to straight down.
        Vec3 direction = towardSurface.m_82556_() > 1.0E-6D ? towardSurface.m_82541_() : new Vec3(0.0D, -1.0D, 0.0D);
        // The ray starts 0.04 out to skip the start point and reaches 0.75 blocks, hitting only
        // collision shapes and ignoring fluids.
        BlockHitResult hit = level.m_45547_(new ClipContext(nearPos.m_82549_(direction.m_82490_(0.04D)), nearPos.m_82549_(direction.m_82490_(0.75D)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            // Fall back to a short downward probe when nothing lies along the requested direction
            hit = level.m_45547_(new ClipContext(nearPos.m_82520_(0.0D, 0.1D, 0.0D), nearPos.m_82520_(0.0D, -0.9D, 0.0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        }
        // Even the fallback probe may miss, and then no decal is made.
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return;
        }
        spawnDecalOnSurface(level, hit, size, lifetimeTicks, tint);
    }

    private static void spawnDecalOnSurface(ServerLevel level, BlockHitResult hitResult, float size, int lifetimeTicks) {
        spawnDecalOnSurface(level, hitResult, size, lifetimeTicks, BloodDecalEntity.DEFAULT_TINT);
    }

    private static void spawnDecalOnSurface(ServerLevel level, BlockHitResult hitResult, float size, int lifetimeTicks, int tint) {
        // A null entity from the factory ends the call quietly.
        BloodDecalEntity decal = VoxelEntities.BLOOD_DECAL.get().m_20615_(level);
        if (decal == null) {
            return;
        }
        Direction face = hitResult.m_82434_();
        // Lifting the point 0.01 along the face normal keeps the decal just off the block surface.
        Vec3 offset = hitResult.m_82450_().m_82520_(face.m_122429_() * 0.01D, face.m_122430_() * 0.01D, face.m_122431_() * 0.01D);
        if (isDecalClusterSaturated(level, offset, face)) {
            return;
        }
        // Width and height are rolled separately, each size * 0.72..1.47.
        float width = size * (0.72F + level.f_46441_.m_188501_() * 0.75F);
        float height = size * (0.72F + level.f_46441_.m_188501_() * 0.75F);
        // Roll is 0..360 degrees, shade 0.88..1.10 and alpha 0.86..1.0.
        float roll = level.f_46441_.m_188501_() * 360.0F;
        float shade = 0.88F + level.f_46441_.m_188501_() * 0.22F;
        float alpha = 0.86F + level.f_46441_.m_188501_() * 0.14F;
        // Face, size and look are bound before the position is set and the entity added to the
        // level.
        decal.bind(face, width, height, lifetimeTicks, roll, shade, alpha);
        decal.setTint(tint);
        decal.m_146884_(offset);
        level.m_7967_(decal);
    }

    private static boolean isDecalClusterSaturated(ServerLevel level, Vec3 offset, Direction face) {
        // The box is a cube 0.68 on each side, not a sphere, so corner decals up to about 0.59
        // away still count.
        AABB area = AABB.m_165882_(offset, DECAL_CLUSTER_RADIUS * 2.0D, DECAL_CLUSTER_RADIUS * 2.0D, DECAL_CLUSTER_RADIUS * 2.0D);
        int nearby = 0;
        for (BloodDecalEntity existing : level.m_45976_(BloodDecalEntity.class, area)) {
            // Decals on other faces, such as a wall next to a floor, never block this one.
            if (existing.face() != face) {
                continue;
            }
            // The duplicate check runs before counting, so one decal too close rejects the new one
            // whatever the count.
            if (existing.m_20182_().m_82557_(offset) <= DECAL_DUPLICATE_DISTANCE_SQ) {
                return true;
            }
            nearby++;
            if (nearby >= MAX_DECALS_PER_CLUSTER) {
                return true;
            }
        }
        return false;
    }

    private static Vec3 randomExplosionVector(ServerLevel level, Vec3 bias) {
        Vec3 base = bias.m_82556_() > 1.0E-6D ? bias.m_82541_() : new Vec3(0.0D, 1.0D, 0.0D);
        // X and Z noise spans ±0.5 but Y noise only 0..0.8, so explosion directions always lean
        // upward.
        Vec3 noise = new Vec3(level.f_46441_.m_188500_() - 0.5D, level.f_46441_.m_188500_() * 0.8D, level.f_46441_.m_188500_() - 0.5D);
        // The bias gets weight 0.45 against noise of up to about 1.1 in length, so it only skews
        // the spread.
        Vec3 mixed = base.m_82490_(0.45D).m_82549_(noise);
        return mixed.m_82556_() > 1.0E-6D ? mixed.m_82541_() : new Vec3(0.0D, 1.0D, 0.0D);
    }

    private static Vec3 randomPlaneVector(ServerLevel level, Vec3 normal) {
        // The seed axis is chosen far from parallel to the normal, so the cross product stays well
        // away from zero.
        Vec3 seed = Math.abs(normal.f_82480_) > 0.8D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 tangent = normal.m_82537_(seed);
        if (tangent.m_82556_() < 1.0E-6D) {
            tangent = new Vec3(1.0D, 0.0D, 0.0D);
        }
        tangent = tangent.m_82541_();
        // With a unit normal, crossing it with the unit tangent gives a second unit vector at
        // right angles, spanning the plane.
        Vec3 bitangent = normal.m_82537_(tangent);
        Vec3 combined = tangent.m_82490_(level.f_46441_.m_188500_() - 0.5D).m_82549_(bitangent.m_82490_(level.f_46441_.m_188500_() - 0.5D));
        // A random mix of the two plane axes, falling back to the tangent when both weights are
        // near zero.
        return combined.m_82556_() > 1.0E-6D ? combined.m_82541_() : tangent;
    }
}
