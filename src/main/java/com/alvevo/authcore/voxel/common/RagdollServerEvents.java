/*
 * Server-side Forge handlers that turn a player's death into a voxel ragdoll and keep ragdolls,
 * knockdowns and detached parts ticking. On death a ragdoll is created, bound to the player,
 * spawned and synced. The last damage recorded by DamageEventTracker then drives crater and gore
 * voxel damage, an explosion push, and a bitmask of body parts to detach. Detonations push nearby
 * ragdolls and loose parts, with strength scaled by the blast's estimated radius. An optional
 * self-test kills each player a fixed delay after login, using the only mutable field, a map of
 * due ticks keyed by player UUID.
 */
package com.alvevo.authcore.voxel.common;

import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.api.AutoLogs;
import com.alvevo.authcore.voxel.Knockdown;
import com.alvevo.authcore.voxel.VoxelGate;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "reauthcore")
public final class RagdollServerEvents {
    /**
     * Boolean.getBoolean reads the JVM system property once, at class load, and is true only when
     * it holds the text "true" in any case, so toggling needs a restart.
     */
    private static final boolean RAGDOLL_SELF_TEST_ENABLED = Boolean.getBoolean("entity_damage.ragdoll_self_test_kill");
    private static final long SELF_TEST_DELAY_TICKS = 40L;
    /**
     * One bit per VoxelBodyPart ordinal, shared by every detach mask in this class. This one holds
     * the five limb bits, and the full mask below adds BODY.
     */
    private static final int LIMB_PARTS_MASK =
            (1 << VoxelBodyPart.HEAD.ordinal())
                    | (1 << VoxelBodyPart.RIGHT_ARM.ordinal())
                    | (1 << VoxelBodyPart.LEFT_ARM.ordinal())
                    | (1 << VoxelBodyPart.RIGHT_LEG.ordinal())
                    | (1 << VoxelBodyPart.LEFT_LEG.ordinal());
    private static final int FULL_PARTS_MASK = LIMB_PARTS_MASK | (1 << VoxelBodyPart.BODY.ordinal());
    /**
     * Due ticks of pending self-test kills. Entries are added at login and removed on logout, when
     * they fire, or when the player can no longer be found.
     */
    private static final Map<UUID, Long> PENDING_SELF_TEST_KILLS = new HashMap<>();

    private RagdollServerEvents() {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only ServerPlayer deaths go on; the two further calls on the player can also veto the
        // rest.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().m_5776_() || player.m_5833_()) {
            return;
        }
        if (!VoxelGate.enabled(player)) {
            return;
        }
        PlayerRagdollEntity ragdoll = VoxelEntities.PLAYER_RAGDOLL.get().m_20615_(player.m_284548_());
        if (ragdoll == null) {
            return;
        }
        // The ragdoll is bound, added to the level and synced before any voxel damage is applied;
        // later damage changes are pushed separately by syncTracking below.
        ragdoll.bind(player);
        player.m_284548_().m_7967_(ragdoll);
        ServerRagdollManager.syncNow(ragdoll);
        long gameTime = player.m_284548_().m_46467_();
        DamageEventTracker.RecentDamage recentDamage = DamageEventTracker.lastDamage(player.m_20148_());
        // Both damage helpers also need explosive damage with a known source, and each runs even
        // if the other changed nothing.
        boolean voxelAllowed = VoxelGate.allows(event.getSource(), ragdoll);
        boolean craterChanged = voxelAllowed && applyPostDeathExplosionCrater(ragdoll, recentDamage);
        boolean goreChanged = voxelAllowed && applyExplosionGore(ragdoll, recentDamage);
        if (craterChanged || goreChanged) {
            VoxelDamageManager.syncTracking(ragdoll, ragdoll.m_20148_());
        }
        // Push strength: a direct explosive projectile uses max(6, amount×0.45), so 20 damage
        // gives 9. Other blasts use max(3.5, amount×0.24), so 10 damage hits the 3.5 floor.
        if (recentDamage != null && recentDamage.explosive() && recentDamage.sourcePos() != null) {
            ServerRagdollManager.applyExplosionImpulse(
                    ragdoll,
                    recentDamage.sourcePos(),
                    recentDamage.isDirectExplosiveProjectile() ? Math.max(6.0F, recentDamage.amount() * 0.45F) : Math.max(3.5F, recentDamage.amount() * 0.24F)
            );
        }
        // Parts hit more than five times recently detach even without an explosion, at speed 0.32.
        int detachMask = burstDetachMask(player.m_20148_(), gameTime);
        double detachSpeed = detachMask != 0 ? 0.32 : 0.0;
        if (recentDamage != null && recentDamage.explosive() && recentDamage.sourcePos() != null) {
            int explosionMask = explosionDetachMask(player, recentDamage, gameTime);
            if (explosionMask != 0) {
                detachMask |= explosionMask;
                // A heavy blast (at least 20 damage with more than 10 health before it) raises the
                // speed to 0.64, otherwise to 0.43. Math.max keeps the faster of this and the
                // burst speed.
                detachSpeed = Math.max(detachSpeed, recentDamage.amount() >= 20.0F && recentDamage.healthBefore() > 10.0F ? 0.64 : 0.43);
            }
        }
        if (detachMask != 0) {
            // Parts fly away from the damage source when it is known, otherwise from the player's
            // own position vector.
            Vec3 origin = recentDamage != null && recentDamage.sourcePos() != null
                    ? recentDamage.sourcePos()
                    : player.m_20182_();
            // Explosions tear parts off immediately; other deaths detach on a later tick
            if (recentDamage != null && recentDamage.explosive()) {
                ServerRagdollManager.detachNow(ragdoll, detachMask, origin, detachSpeed, 60);
            } else {
                ServerRagdollManager.scheduleDetach(ragdoll, detachMask, origin, detachSpeed);
            }
        }
        // Clearing here keeps the record used for this death from feeding the next one.
        DamageEventTracker.clear(player.m_20148_());
    }

    /**
     * Ragdolls and detached parts are pushed with separate scales. Radius 4 gives ragdolls 10.4
     * and 12 as the last two arguments, and loose parts 4.4 and 10. The 2.5 radius floor already
     * exceeds the 2.2 and 1.2 minimums.
     */
    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Explosion explosion = event.getExplosion();
        Vec3 center = explosion.getPosition();
        double radius = estimateExplosionRadius(event);
        ServerRagdollManager.applyExplosionImpulse(
                level,
                center,
                Math.max(2.2F, (float) (radius * 2.6)),
                Math.max(4.5, radius * 3.0)
        );
        ServerDetachedPartManager.applyExplosionImpulse(
                level,
                center,
                Math.max(1.2F, (float) (radius * 1.1)),
                Math.max(4.0, radius * 2.5)
        );
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!RAGDOLL_SELF_TEST_ENABLED || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The kill is due 40 ticks after the login-time value of the player's level.
        long dueTick = player.m_284548_().m_46467_() + SELF_TEST_DELAY_TICKS;
        PENDING_SELF_TEST_KILLS.put(player.m_20148_(), dueTick);
        AutoLogs.info(ReAuthCore.LOGGER, "Scheduled ragdoll self-test kill for {} at tick {}", player.m_6302_(), dueTick);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops all per-player state kept by Knockdown, the self-test map and the damage
        // tracker.
        if (event.getEntity() instanceof ServerPlayer player) {
            Knockdown.forget(player);
            PENDING_SELF_TEST_KILLS.remove(player.m_20148_());
            DamageEventTracker.clear(player.m_20148_());
        }
    }

    /**
     * Both the old and the new player entity lose their damage records, so nothing carries across
     * the clone.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original) {
            DamageEventTracker.clear(original.m_20148_());
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            DamageEventTracker.clear(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per server level per tick, in the END phase, so every manager below is ticked
        // once for each level.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        if (RAGDOLL_SELF_TEST_ENABLED && !PENDING_SELF_TEST_KILLS.isEmpty()) {
            long gameTime = level.m_46467_();
            Iterator<Map.Entry<UUID, Long>> iterator = PENDING_SELF_TEST_KILLS.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Long> entry = iterator.next();
                // Players are looked up through the server by UUID. Any who are gone or fail the
                // m_6084_ check are dropped without being killed.
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entry.getKey());
                if (player == null || !player.m_6084_()) {
                    iterator.remove();
                    continue;
                }
                // Entries not yet due stay in the map for a later tick.
                if (gameTime < entry.getValue()) {
                    continue;
                }
                AutoLogs.info(ReAuthCore.LOGGER, "Running ragdoll self-test kill for {}", player.m_6302_());
                // m_6074_ runs once, and the entry is then removed so the kill never repeats.
                player.m_6074_();
                iterator.remove();
            }
        }
        Knockdown.tick(level);
        ServerRagdollManager.tick(level);
        ServerDetachedPartManager.tick(level);
    }

    /**
     * A part with six or more recent hits sets its bit. BODY past that threshold returns the full
     * mask at once. Example: RIGHT_ARM with 7 hits and HEAD with 3 gives only the right-arm bit.
     */
    private static int burstDetachMask(UUID playerId, long gameTime) {
        int mask = 0;
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            if (DamageEventTracker.recentPartHits(playerId, part, gameTime) > 5) {
                if (part == VoxelBodyPart.BODY) {
                    return FULL_PARTS_MASK;
                }
                mask |= 1 << part.ordinal();
            }
        }
        return mask;
    }

    private static int explosionDetachMask(
            ServerPlayer player,
            DamageEventTracker.RecentDamage recentDamage,
            long gameTime
    ) {
        // Heavy blasts and direct explosive projectiles tear off every part; the two tests return
        // the same mask.
        if (recentDamage.amount() >= 20.0F && recentDamage.healthBefore() > 10.0F) {
            return FULL_PARTS_MASK;
        }
        if (recentDamage.isDirectExplosiveProjectile()) {
            return FULL_PARTS_MASK;
        }
        List<VoxelBodyPart> nearest = DamageEventTracker.partsByClosestRecentImpact(
                player.m_20148_(),
                recentDamage.sourcePos(),
                gameTime
        );
        // How many limbs go is one more than the draw from m_188503_(3).
        int count = 1 + player.m_217043_().m_188503_(3);
        int mask = 0;
        int used = 0;
        // Parts closest to recent impacts are taken in order, skipping BODY. With count 2 and
        // order [BODY, LEFT_ARM, HEAD], it returns LEFT_ARM and HEAD.
        for (VoxelBodyPart part : nearest) {
            if (part == VoxelBodyPart.BODY) {
                continue;
            }
            mask |= 1 << part.ordinal();
            used++;
            if (used >= count) {
                break;
            }
        }
        if (mask != 0) {
            return mask;
        }
        // No recorded impacts: fall back to a fixed limb order
        for (VoxelBodyPart fallback : List.of(
                VoxelBodyPart.HEAD,
                VoxelBodyPart.RIGHT_ARM,
                VoxelBodyPart.LEFT_ARM,
                VoxelBodyPart.RIGHT_LEG,
                VoxelBodyPart.LEFT_LEG
        )) {
            // Here used is still zero, because it only grows when a bit is set, so the first count
            // entries of this list are taken. Count 2 gives HEAD and RIGHT_ARM.
            mask |= 1 << fallback.ordinal();
            used++;
            if (used >= count) {
                break;
            }
        }
        return mask;
    }

    /**
     * The radius is the farthest affected block or entity from the centre, with a floor of 2.5.
     * Blocks within 3.2 and an entity at 5.1 give 5.1, and empty lists give 2.5.
     */
    private static double estimateExplosionRadius(ExplosionEvent.Detonate event) {
        Vec3 center = event.getExplosion().getPosition();
        double radius = 0.0;
        for (BlockPos pos : event.getAffectedBlocks()) {
            radius = Math.max(radius, Vec3.m_82512_(pos).m_82554_(center));
        }
        for (Entity entity : event.getAffectedEntities()) {
            radius = Math.max(radius, entity.m_20182_().m_82554_(center));
        }
        return Math.max(2.5, radius);
    }

    private static boolean applyPostDeathExplosionCrater(
            PlayerRagdollEntity ragdoll,
            DamageEventTracker.RecentDamage recentDamage
    ) {
        // Returns whether the ragdoll's voxel state changed, which decides the resync in
        // onLivingDeath.
        if (recentDamage == null || !recentDamage.explosive() || recentDamage.sourcePos() == null) {
            return false;
        }
        VoxelHitResolver.ResolvedHit hit = RagdollHitResolver.resolve(ragdoll, recentDamage.sourcePos());
        if (hit == null) {
            return false;
        }
        // Damage has a floor of 28 for direct projectiles and 14 otherwise. A 10-damage non-direct
        // blast uses 14, giving profile values 2.4+14×0.18=4.92 and 4.4+14×0.08=5.52.
        float craterDamage = Math.max(recentDamage.amount(), recentDamage.isDirectExplosiveProjectile() ? 28.0F : 14.0F);
        VoxelDamageState state = VoxelDamageManager.serverState(ragdoll.m_20148_());
        if (recentDamage.isDirectExplosiveProjectile()) {
            return DamageImpactProfiles.applyDirectExplosiveImpact(
                    state,
                    hit,
                    craterDamage
            );
        }
        return state.applyImpact(
                hit.part(),
                hit.voxelX(),
                hit.voxelY(),
                hit.voxelZ(),
                hit.stepX(),
                hit.stepY(),
                hit.stepZ(),
                hit.material(),
                VoxelDamageState.ImpactProfile.explosive(
                        craterDamage,
                        2.4 + craterDamage * 0.18,
                        4.4 + craterDamage * 0.08,
                        false,
                        false
                )
        );
    }

    private static boolean applyExplosionGore(
            PlayerRagdollEntity ragdoll,
            DamageEventTracker.RecentDamage recentDamage
    ) {
        if (recentDamage == null || !recentDamage.explosive() || recentDamage.sourcePos() == null
                || !(ragdoll.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        VoxelDamageState state = VoxelDamageManager.serverState(ragdoll.m_20148_());
        boolean changed = false;
        // Each visible part gets a blood spray and further impacts, aimed along the line from the
        // source through the part's centre.
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            if (!ragdoll.isPartVisible(part)) {
                continue;
            }
            Vec3 center = RagdollHitResolver.worldBounds(ragdoll, part).m_82399_();
            Vec3 spray = center.m_82546_(recentDamage.sourcePos());
            // Source sits on the part's center: pick a random upward-biased direction
            if (spray.m_82556_() < 1.0E-6) {
                spray = new Vec3(
                        serverLevel.f_46441_.m_188500_() - 0.5,
                        0.2 + serverLevel.f_46441_.m_188500_() * 0.8,
                        serverLevel.f_46441_.m_188500_() - 0.5
                );
            }
            // Blood intensity is max(10, amount×0.65), so 20 damage gives 13.
            BloodEffects.spawnExplosionBlood(
                    serverLevel,
                    center,
                    spray,
                    Math.max(10.0F, recentDamage.amount() * 0.65F),
                    VoxelDamageManager.serverState(ragdoll.m_20148_()).bloodTint()
            );
            // Each part takes one more impact than the draw from m_188503_(2).
            int extraImpacts = recentDamage.isDirectExplosiveProjectile() ? (1 + serverLevel.f_46441_.m_188503_(2)) : (1 + serverLevel.f_46441_.m_188503_(2));
            for (int i = 0; i < extraImpacts; i++) {
                // Points start 0.15 inside the part and spread over its size minus 0.3, with at
                // least 0.1 of room for thin parts. Size 4 gives 0.15 plus a draw scaled by 3.7.
                double localX = 0.15 + serverLevel.f_46441_.m_188500_() * Math.max(0.1, part.sizeX() - 0.3);
                double localY = 0.15 + serverLevel.f_46441_.m_188500_() * Math.max(0.1, part.sizeY() - 0.3);
                double localZ = 0.15 + serverLevel.f_46441_.m_188500_() * Math.max(0.1, part.sizeZ() - 0.3);
                // The floored and clamped indices are used only to read the material. The impact
                // itself keeps the fractional position.
                int ix = Mth.m_14045_(Mth.m_14107_(localX), 0, part.sizeX() - 1);
                int iy = Mth.m_14045_(Mth.m_14107_(localY), 0, part.sizeY() - 1);
                int iz = Mth.m_14045_(Mth.m_14107_(localZ), 0, part.sizeZ() - 1);
                VoxelHitResolver.HitMaterial material = state.materialAt(part, part.index(ix, iy, iz));
                Vec3 direction = spray.m_82541_();
                // Direct projectiles use max(10, amount×0.52). Other blasts use max(8,
                // amount×0.45), so 20 damage gives 9 with radii 7.2 and 5.6. Any change sets the
                // returned flag.
                changed |= recentDamage.isDirectExplosiveProjectile()
                        ? DamageImpactProfiles.applyDirectExplosiveImpact(
                        state,
                        part,
                        localX,
                        localY,
                        localZ,
                        direction.f_82479_,
                        direction.f_82480_,
                        direction.f_82481_,
                        material,
                        Math.max(10.0F, recentDamage.amount() * 0.52F)
                )
                        : state.applyImpact(
                        part,
                        localX,
                        localY,
                        localZ,
                        direction.f_82479_,
                        direction.f_82480_,
                        direction.f_82481_,
                        material,
                        VoxelDamageState.ImpactProfile.explosive(
                                Math.max(8.0F, recentDamage.amount() * 0.45F),
                                4.0 + recentDamage.amount() * 0.16,
                                3.8 + recentDamage.amount() * 0.09,
                                serverLevel.f_46441_.m_188499_(),
                                false
                        )
                );
            }
        }
        return changed;
    }
}
