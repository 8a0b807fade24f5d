package com.alvevo.authcore.voxel.common;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Melee and crosshair hits against the posed voxel parts rather than the vanilla bounding box.
 */
public final class PreciseHitboxHelper {
    /** How far the attacker's view ray reaches, as for the ragdolls' melee fallback. */
    private static final double MELEE_REACH = 6.0D;

    private PreciseHitboxHelper() {
    }

    /**
     * The part the attacker's view ray enters first. When the ray passes between the parts, the
     * point of the ray nearest the target's centre, kept inside the target's box, is resolved to
     * the nearest part instead.
     */
    public static VoxelHitResolver.ResolvedHit resolveMeleeHit(LivingEntity target, LivingEntity attacker) {
        Vec3 start = attacker.m_146892_();
        Vec3 end = start.m_82549_(attacker.m_20252_(1.0F).m_82490_(MELEE_REACH));
        VoxelHitResolver.ResolvedHit hit = VoxelHitResolver.resolve(target, start, end);
        if (hit != null) {
            return hit;
        }
        AABB box = target.m_20191_();
        Vec3 nearest = nearestOnSegment(start, end, box.m_82399_());
        Vec3 inside = new Vec3(
                Math.max(box.f_82288_, Math.min(box.f_82291_, nearest.f_82479_)),
                Math.max(box.f_82289_, Math.min(box.f_82292_, nearest.f_82480_)),
                Math.max(box.f_82290_, Math.min(box.f_82293_, nearest.f_82481_)));
        return VoxelHitResolver.resolve(target, inside);
    }

    /**
     * Keeps the hit for the damage event that follows the attack, keyed by target and attacker at
     * the target level's current game time.
     */
    public static void storePendingHit(Player target, Entity attacker, VoxelHitResolver.ResolvedHit hit) {
        VoxelDamageManager.storePendingHit(target.m_20148_(), attacker.m_20148_(), hit, target.m_9236_().m_46467_());
    }

    /**
     * The nearest precise hit on any other player along start..end. A player counts only when the
     * segment enters the box around it and its parts no farther than sqrt(maxDistanceSqr) from
     * start; among those the precise hit nearest start wins. Null when no part is struck.
     */
    public static EntityHitResult findNearestPlayerHit(ClientLevel level, Entity camera, Vec3 start, Vec3 end,
                                                       Predicate<Entity> filter, double maxDistanceSqr) {
        EntityHitResult best = null;
        double bestDistanceSqr = Double.MAX_VALUE;
        for (Player player : level.m_6907_()) {
            if (player == camera || !filter.test(player)) {
                continue;
            }
            AABB bounds = player.m_20191_().m_82400_(player.m_6143_());
            for (VoxelBodyPart part : VoxelBodyPart.values()) {
                bounds = bounds.m_82367_(VoxelHitResolver.worldBounds(player, part));
            }
            Optional<Vec3> entry = bounds.m_82390_(start) ? Optional.of(start) : bounds.m_82371_(start, end);
            if (entry.isEmpty() || start.m_82557_(entry.get()) > maxDistanceSqr) {
                continue;
            }
            VoxelHitResolver.ResolvedHit hit = VoxelHitResolver.resolve(player, start, end);
            if (hit == null) {
                continue;
            }
            double distanceSqr = start.m_82557_(hit.worldHitPos());
            if (distanceSqr < bestDistanceSqr) {
                bestDistanceSqr = distanceSqr;
                best = new EntityHitResult(player, hit.worldHitPos());
            }
        }
        return best;
    }

    private static Vec3 nearestOnSegment(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 segment = end.m_82546_(start);
        double lengthSqr = segment.m_82556_();
        double t = lengthSqr < 1.0E-12D ? 0.0D : Math.max(0.0D, Math.min(1.0D, point.m_82546_(start).m_82526_(segment) / lengthSqr));
        return start.m_82549_(segment.m_82490_(t));
    }
}
