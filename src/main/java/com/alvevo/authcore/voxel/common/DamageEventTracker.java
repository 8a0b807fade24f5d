/*
 * Keeps per-entity memory of the latest damage event and of recent hits on each body part, keyed
 * by entity UUID in static maps. recordDamage overwrites the last-damage record and, when a
 * resolved hit exists, appends to the per-part history. Reads prune that history to a six-tick
 * window in place, so queries also mutate state. Entries stay until clear or clearPartHistory
 * removes them.
 */
package com.alvevo.authcore.voxel.common;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class DamageEventTracker {
    /**
     * A part hit is kept while the current time is at most six ticks past it; at seven ticks it is
     * dropped.
     */
    private static final long BURST_WINDOW_TICKS = 6L;
    /**
     * Holds only one record per entity; each new damage event replaces the previous one.
     */
    private static final Map<UUID, RecentDamage> LAST_DAMAGE = new HashMap<>();
    private static final Map<UUID, EnumMap<VoxelBodyPart, ArrayDeque<PartImpact>>> PART_IMPACTS = new HashMap<>();

    private DamageEventTracker() {
    }

    public static void recordDamage(LivingEntity target, DamageSource source, float amount, float healthBefore, @Nullable VoxelHitResolver.ResolvedHit hit) {
        // The LivingEntity overloads take the UUID and the level's game time, then delegate with
        // the projectile flag off unless given.
        recordDamage(target.m_20148_(), target.m_9236_().m_46467_(), source, amount, healthBefore, hit, false);
    }

    public static void recordDamage(UUID targetId, long gameTime, DamageSource source, float amount, float healthBefore, @Nullable VoxelHitResolver.ResolvedHit hit) {
        recordDamage(targetId, gameTime, source, amount, healthBefore, hit, false);
    }

    public static void recordDamage(LivingEntity target, DamageSource source, float amount, float healthBefore, @Nullable VoxelHitResolver.ResolvedHit hit, boolean directExplosiveProjectile) {
        recordDamage(target.m_20148_(), target.m_9236_().m_46467_(), source, amount, healthBefore, hit, directExplosiveProjectile);
    }

    public static void recordDamage(UUID targetId, long gameTime, DamageSource source, float amount, float healthBefore, @Nullable VoxelHitResolver.ResolvedHit hit, boolean directExplosiveProjectile) {
        Entity direct = source.m_7640_();
        Entity causing = source.m_7639_();
        // A resolved hit position wins over the source's own position, which may be null.
        Vec3 sourcePos = hit != null ? hit.worldHitPos() : source.m_7270_();
        ResourceLocation directType = direct != null ? BuiltInRegistries.f_256780_.m_7981_(direct.m_6095_()) : null;
        // Explosion status comes only from the damage type tag, separately from the projectile
        // flag.
        boolean explosive = source.m_269533_(DamageTypeTags.f_268415_);

        LAST_DAMAGE.put(targetId, new RecentDamage(
                amount,
                healthBefore,
                gameTime,
                explosive,
                directExplosiveProjectile,
                sourcePos,
                direct != null ? direct.m_20148_() : null,
                causing != null ? causing.m_20148_() : null,
                directType,
                hit != null ? hit.part() : null));

        // Without a resolved hit, only the last-damage record changes and part history is left as
        // it was.
        if (hit != null) {
            recordPartHit(targetId, hit.part(), hit.worldHitPos(), gameTime);
        }
    }

    /**
     * Returns the number of hits on this part within the window, including the new one; with
     * earlier hits at 100 and 103 and a new one at 107, the one at 100 is pruned and the result is
     * 2.
     */
    public static int recordPartHit(UUID targetId, VoxelBodyPart part, Vec3 hitPos, long gameTime) {
        EnumMap<VoxelBodyPart, ArrayDeque<PartImpact>> byPart = PART_IMPACTS.computeIfAbsent(targetId, ignored -> new EnumMap<>(VoxelBodyPart.class));
        ArrayDeque<PartImpact> impacts = byPart.computeIfAbsent(part, ignored -> new ArrayDeque<>());
        pruneImpacts(impacts, gameTime);
        impacts.addLast(new PartImpact(gameTime, hitPos));
        pruneImpacts(impacts, gameTime);
        return impacts.size();
    }

    /**
     * Both missing-map cases read as zero hits; otherwise stale entries are removed before
     * counting.
     */
    public static int recentPartHits(UUID targetId, VoxelBodyPart part, long gameTime) {
        EnumMap<VoxelBodyPart, ArrayDeque<PartImpact>> byPart = PART_IMPACTS.get(targetId);
        if (byPart == null) {
            return 0;
        }
        ArrayDeque<PartImpact> impacts = byPart.get(part);
        if (impacts == null) {
            return 0;
        }
        pruneImpacts(impacts, gameTime);
        return impacts.size();
    }

    @Nullable
    public static Vec3 latestPartImpact(UUID targetId, VoxelBodyPart part, long gameTime) {
        EnumMap<VoxelBodyPart, ArrayDeque<PartImpact>> byPart = PART_IMPACTS.get(targetId);
        if (byPart == null) {
            return null;
        }
        ArrayDeque<PartImpact> impacts = byPart.get(part);
        if (impacts == null) {
            return null;
        }
        pruneImpacts(impacts, gameTime);
        // The newest hit is at the tail because hits are appended in call order.
        PartImpact latest = impacts.peekLast();
        return latest != null ? latest.position() : null;
    }

    /**
     * Parts are ordered by the squared distance from their newest in-window hit to the position,
     * nearest first; parts with no recent hits are left out.
     */
    public static List<VoxelBodyPart> partsByClosestRecentImpact(UUID targetId, Vec3 position, long gameTime) {
        EnumMap<VoxelBodyPart, ArrayDeque<PartImpact>> byPart = PART_IMPACTS.get(targetId);
        if (byPart == null) {
            return List.of();
        }
        return byPart.entrySet().stream()
                .peek(entry -> pruneImpacts(entry.getValue(), gameTime))
                .filter(entry -> !entry.getValue().isEmpty())
                .sorted(Comparator.comparingDouble(entry -> entry.getValue().getLast().position().m_82557_(position)))
                .map(Map.Entry::getKey)
                .toList();
    }

    @Nullable
    public static RecentDamage lastDamage(UUID entityId) {
        // Null when nothing was recorded for the entity or after clear.
        return LAST_DAMAGE.get(entityId);
    }

    public static void clear(UUID entityId) {
        LAST_DAMAGE.remove(entityId);
        PART_IMPACTS.remove(entityId);
    }

    public static void clearPartHistory(UUID entityId, VoxelBodyPart part) {
        EnumMap<VoxelBodyPart, ArrayDeque<PartImpact>> byPart = PART_IMPACTS.get(entityId);
        if (byPart == null) {
            return;
        }
        byPart.remove(part);
        // An entity whose last part history is removed is dropped from the map, leaving no empty
        // inner maps behind.
        if (byPart.isEmpty()) {
            PART_IMPACTS.remove(entityId);
        }
    }

    private static void pruneImpacts(ArrayDeque<PartImpact> impacts, long gameTime) {
        // Only the head is checked each step, which relies on the deque being in time order from
        // oldest to newest.
        while (!impacts.isEmpty() && gameTime - impacts.peekFirst().gameTime() > BURST_WINDOW_TICKS) {
            impacts.removeFirst();
        }
    }

    private record PartImpact(long gameTime, Vec3 position) {
    }

    /**
     * A snapshot of one damage event; the nullable parts stay null when there was no direct
     * entity, causing entity, source position or resolved part.
     */
    public record RecentDamage(
            float amount,
            float healthBefore,
            long gameTime,
            boolean explosive,
            boolean directExplosiveProjectile,
            @Nullable Vec3 sourcePos,
            @Nullable UUID directEntityId,
            @Nullable UUID causingEntityId,
            @Nullable ResourceLocation directEntityType,
            @Nullable VoxelBodyPart impactedPart
    ) {
        public boolean isDirectExplosiveProjectile() {
            // The explicit flag from the caller always wins over the name check below.
            if (directExplosiveProjectile) {
                return true;
            }
            if (directEntityType == null) {
                return false;
            }
            // Fall back to guessing from the projectile's registry path
            String path = directEntityType.m_135815_().toLowerCase();
            return path.contains("rocket")
                    || path.contains("grenade")
                    || path.contains("rpg")
                    || path.contains("m320");
        }
    }
}
