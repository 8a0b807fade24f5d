/*
 * Handles server-side player damage and the per-player voxel damage state that it changes. On each
 * hurt event it finds the struck voxel, either from a hit the manager stored earlier or by
 * resolving it again here, then alters the voxels, spawns blood, may start bleeding and records
 * the damage. The end-of-tick handler drips blood for active bleeds and slowly restores the voxel
 * shell once health has stayed full long enough. Login, tracking, respawn and logout handlers push
 * state to clients or clear it. Two static maps keyed by player UUID hold the bleed and
 * full-health counters that the hurt and tick handlers share.
 */
package com.alvevo.authcore.voxel.common;

import com.alvevo.authcore.voxel.Knockdown;
import com.alvevo.authcore.voxel.LimbLoss;
import com.alvevo.authcore.voxel.Reactions;
import com.alvevo.authcore.voxel.Regeneration;
import com.alvevo.authcore.voxel.VoxelGate;
import com.alvevo.authcore.voxel.common.VoxelHitResolver.ResolvedHit;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "reauthcore")
public final class ServerDamageEvents {
    /**
     * Six seconds at 20 ticks per second, so 120 ticks; every new bullet hit resets the countdown
     * to this value.
     */
    private static final int BLEED_DURATION_TICKS = 20 * 6;
    /**
     * Full health must last 400 ticks in a row before restoration starts.
     */
    private static final int FULL_HEALTH_REGEN_DELAY_TICKS = 20 * 20;
    /**
     * At most one bleed per player: a new hit overwrites the part and blends intensity rather than
     * adding a second entry.
     */
    private static final Map<java.util.UUID, BleedingState> ACTIVE_BLEEDS = new HashMap<>();
    /**
     * Counts consecutive ticks at full health; removing the entry restarts the 400-tick wait.
     */
    private static final Map<java.util.UUID, Integer> FULL_HEALTH_TICKS = new HashMap<>();

    private ServerDamageEvents() {
    }

    /**
     * Indica se la voxel-shell di un arto va tenuta vuota durante la rigenerazione. Di default false.
     */
    public static BiPredicate<ServerPlayer, VoxelBodyPart> tenutaVuota = (player, part) -> false;

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Client-side levels are skipped, so the voxel state is only changed on the server.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_()) {
            return;
        }

        var source = event.getSource();
        var direct = source.m_7640_();
        // Zero or negative damage stops here, before reactions, knockdown or any voxel effect.
        if (event.getAmount() <= 0.0F) {
            return;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // Health is read before any handler runs so the tracker can compare it with the damage
        // amount.
        float healthBefore = player.m_21223_();
        long gameTime = serverPlayer.m_284548_().m_46467_();

        // Reactions and knockdown run before the duplicate check below, so they also see hurt
        // events that are then dropped.
        Reactions.onHurt(serverPlayer, event.getSource(), event.getAmount());
        Knockdown.onHurt(serverPlayer, event.getSource(), event.getAmount());

        // With no direct entity, the manager reports whether the latest pending hit for this
        // player at this game time came from an explosive projectile.
        boolean latestExplosiveProjectile = direct == null
            && VoxelDamageManager.latestPendingHitWasExplosiveProjectile(serverPlayer.m_20148_(), gameTime);
        boolean directExplosiveProjectile = latestExplosiveProjectile
            || DamageImpactProfiles.isDirectExplosiveProjectile(event.getSource(), direct);
        // If the manager refuses to mark this attacker, target and game time as processed, the
        // event ends with nothing recorded.
        if (direct != null && !VoxelDamageManager.markImpactProcessed(serverPlayer.m_20148_(), direct.m_20148_(), gameTime)) {
            return;
        }
        ResolvedHit hit = direct != null
            ? VoxelDamageManager.consumePendingHit(serverPlayer.m_20148_(), direct.m_20148_())
            : VoxelDamageManager.consumeLatestPendingHit(serverPlayer.m_20148_(), gameTime);
        // Re-resolve solo se il pending e' assente.
        if (hit == null) {
            hit = resolveFallbackHit(serverPlayer, direct, event.getSource());
        }
        if (hit == null) {
            DamageEventTracker.recordDamage(serverPlayer, event.getSource(), event.getAmount(), healthBefore, null, directExplosiveProjectile);
            return;
        }

        VoxelDamageState state = VoxelDamageManager.serverState(serverPlayer.m_20148_());
        // The explosive branch needs both the projectile flag and the DamageTypeTags tag on the
        // source.
        boolean directExplosiveHit = directExplosiveProjectile && event.getSource().m_269533_(DamageTypeTags.f_268415_);
        // Gate comune: decide se il colpo puo' alterare i voxel.
        boolean allows = VoxelGate.allows(event.getSource(), player);
        // The assessment exists only on the normal path; the explosive path and blocked hits leave
        // it null, so every later use checks for null.
        HitModel.Assessment assessment = allows && !directExplosiveHit
            ? HitModel.assess(player, event.getSource(), direct, event.getAmount(), hit)
            : null;
        // Effetti voxel solo per colpi leciti. Il tracker comunque registra.
        boolean changed = allows && (directExplosiveHit
            ? DamageImpactProfiles.applyDirectExplosiveImpact(state, hit, event.getAmount())
            : state.applyImpact(hit.part(), hit.voxelX(), hit.voxelY(), hit.voxelZ(),
                hit.stepX(), hit.stepY(), hit.stepZ(), hit.material(),
                assessment.profile()));
        if (assessment != null) {
            // il corridoio entrata->uscita scava il materiale attraversato.
            changed |= HitModel.carveChannel(state, hit, assessment);
            reactToHit(serverPlayer, assessment, hit);
            // colpo fatale: il danno viene portato a un valore letale
            if (assessment.fatal()) {
                // Raises a lethal hit to at least 1024 while keeping any larger amount, so the
                // recorded amount is the raised one.
                event.setAmount(Math.max(event.getAmount(), 1024.0F));
            }
        }

        // Registra il danno dopo il gating.
        DamageEventTracker.recordDamage(serverPlayer, event.getSource(), event.getAmount(), healthBefore, hit, directExplosiveProjectile);
        if (directExplosiveHit) {
            // Explosive and normal hits use the same velocity and tint and differ only in the
            // blood effect chosen.
            BloodEffects.spawnExplosionBlood(serverPlayer.m_284548_(), hit.worldHitPos(), impactVelocity(player, event.getSource(), direct, hit.worldHitPos()), event.getAmount(), VoxelDamageManager.serverState(serverPlayer.m_20148_()).bloodTint());
        } else {
            BloodEffects.spawnImpactBlood(serverPlayer.m_284548_(), hit.worldHitPos(), impactVelocity(player, event.getSource(), direct, hit.worldHitPos()), event.getAmount(), VoxelDamageManager.serverState(serverPlayer.m_20148_()).bloodTint());
        }
        // Only projectile hits without the explosion-checked tag start or refresh bleeding.
        if (isBulletImpact(event.getSource(), direct)) {
            refreshBleeding(serverPlayer, hit.part(), event.getAmount());
        }
        // ogni colpo azzera il contatore di vita piena
        FULL_HEALTH_TICKS.remove(serverPlayer.m_20148_());
        // Clients are only synced when the impact or the carved channel actually changed voxels.
        if (changed) {
            VoxelDamageManager.sync(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        // Work runs once per tick, in the END phase.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player) || player.m_9236_().m_5776_()) return;
        // A player who is dead or in the m_5833_ state loses any bleed and full-health count, so
        // both restart from zero.
        if (!player.m_6084_() || player.m_5833_()) {
            ACTIVE_BLEEDS.remove(player.m_20148_());
            FULL_HEALTH_TICKS.remove(player.m_20148_());
            return;
        }
        // Bleeding is ticked before recovery; both read the same server state.
        tickBleeding(player);
        tickVoxelRecovery(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer receiver)) {
            return;
        }
        // Sends every online player's voxel state to the newcomer, so it sees existing wounds at
        // once.
        for (var other : receiver.f_8924_.m_6846_().m_11314_()) {
            VoxelDamageManager.syncTo(receiver, other.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer tracker)) {
            return;
        }
        // Only player targets have voxel state to send.
        if (event.getTarget() instanceof Player tracked) {
            VoxelDamageManager.syncTo(tracker, tracked.m_20148_());
        }
    }

    // Alla morte lo stato voxel del player viene azzerato e subito sincronizzato ai client.
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        VoxelDamageManager.resetServerState(player.m_20148_());
        VoxelPoseSyncManager.removeServerPose(player.m_20148_());
        VoxelDamageManager.sync(player);
        // The new body must not inherit drips or a partly counted recovery delay.
        ACTIVE_BLEEDS.remove(player.m_20148_());
        FULL_HEALTH_TICKS.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // State is dropped without a sync and for any entity the event supplies.
        VoxelDamageManager.removeServerState(event.getEntity().m_20148_());
        VoxelPoseSyncManager.removeServerPose(event.getEntity().m_20148_());
        ACTIVE_BLEEDS.remove(event.getEntity().m_20148_());
        FULL_HEALTH_TICKS.remove(event.getEntity().m_20148_());
    }

    private static void reactToHit(ServerPlayer player, HitModel.Assessment assessment, ResolvedHit hit) {
        // Only a DEFLECTED outcome gets feedback: a sound and six particles at the hit point.
        if (assessment.outcome() != HitModel.Outcome.DEFLECTED || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 at = hit.worldHitPos();
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12346_, SoundSource.PLAYERS, 0.6F, 1.5F);
        level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_, 6, 0.08, 0.08, 0.08, 0.25);
    }

    private static ResolvedHit resolveFallbackHit(ServerPlayer target, Entity direct, DamageSource source) {
        // For projectiles the ray runs from the current position over one tick of motion.
        if (direct instanceof Projectile projectile) {
            var start = projectile.m_20182_();
            var end = start.m_82549_(projectile.m_20184_());
            return VoxelHitResolver.resolve(target, start, end);
        }
        if (direct instanceof net.minecraft.world.entity.LivingEntity living) {
            // fallback melee sulla hitbox dell'attaccante
            return PreciseHitboxHelper.resolveMeleeHit(target, living);
        }
        // With no direct entity, the source position, if there is one, is used as the origin.
        Vec3 sourcePos = source.m_7270_();
        if (sourcePos != null) {
            return VoxelHitResolver.resolve(target, sourcePos);
        }
        return null;
    }

    private static Vec3 impactVelocity(Player target, net.minecraft.world.damagesource.DamageSource source, Entity direct, Vec3 hitPos) {
        // With no direct entity, blood moves from the source position toward the hit at length
        // 0.55, or 0.25 against the m_20154_ vector when there is no position or it coincides with
        // the hit.
        if (direct == null) {
            Vec3 sourcePos = source.m_7270_();
            if (sourcePos != null) {
                Vec3 delta = hitPos.m_82546_(sourcePos);
                if (delta.m_82556_() > 1.0E-6) {
                    return delta.m_82541_().m_82490_(0.55);
                }
            }
            return target.m_20154_().m_82490_(-0.25);
        }
        Vec3 movement = direct.m_20184_();
        // A moving direct entity lends its own motion unscaled; a squared length of at most 1.0E-6
        // counts as still.
        if (movement.m_82556_() > 1.0E-6) {
            return movement;
        }
        if (direct instanceof net.minecraft.world.entity.LivingEntity living) {
            Vec3 swing = VoxelStrike.direction(living);
            // A still attacker uses its swing direction, or m_20154_ when there is none, scaled to
            // 0.45.
            return (swing != null ? swing : living.m_20154_()).m_82490_(0.45);
        }
        return new Vec3(0.0, 0.0, 0.45);
    }

    private static void refreshBleeding(ServerPlayer player, VoxelBodyPart part, float amount) {
        // Example: amount 5 on HEAD gives 1.8 + 3 + 1.35 = 6.15; an existing intensity of 10
        // decays to 7.2, which wins, while a new state's 1.0 decays to 0.72 and 6.15 wins.
        BleedingState state = ACTIVE_BLEEDS.computeIfAbsent(player.m_20148_(), ignored -> new BleedingState());
        state.remainingTicks = BLEED_DURATION_TICKS;
        state.part = part;
        float partBonus = switch (part) {
            case HEAD -> 1.35F;
            case BODY -> 0.8F;
            case RIGHT_ARM, LEFT_ARM -> 0.45F;
            case RIGHT_LEG, LEFT_LEG -> 0.3F;
        };
        float hitIntensity = Mth.m_14036_(1.8F + amount * 0.6F + partBonus, 2.2F, 10.5F);
        state.intensity = Mth.m_14036_(Math.max(state.intensity * 0.72F, hitIntensity), 2.2F, 10.5F);
    }

    private static void tickBleeding(ServerPlayer player) {
        BleedingState state = ACTIVE_BLEEDS.get(player.m_20148_());
        if (state == null) {
            return;
        }
        // The decrement comes first, so the entry is removed on the 120th tick and drips fall only
        // while 1 to 119 ticks remain.
        state.remainingTicks--;
        if (state.remainingTicks <= 0) {
            ACTIVE_BLEEDS.remove(player.m_20148_());
            return;
        }
        // Intensity of 7 or more drips every 3 ticks instead of every 4, e.g. 6.15 drips when
        // remainingTicks is 116, 112 and so on.
        int interval = state.intensity >= 7.0F ? 3 : 4;
        if (state.remainingTicks % interval != 0 || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // A small random offset, up to 0.05 either way horizontally and up to 0.06 upward, keeps
        // drips from stacking on one spot.
        Vec3 anchor = bleedAnchor(player, state.part).m_82520_((level.f_46441_.m_188500_() - 0.5) * 0.1, level.f_46441_.m_188500_() * 0.06, (level.f_46441_.m_188500_() - 0.5) * 0.1);
        BloodEffects.spawnBleedingDrip(level, anchor, state.intensity, VoxelDamageManager.serverState(player.m_20148_()).bloodTint());
    }

    /**
     * Con la vita piena da abbastanza tick, ripristina gradualmente la voxel shell ogni 4 tick.
     * Gli arti mancanti o tenuti vuoti ({@link #tenutaVuota}) restano svuotati dopo il ripristino.
     */
    private static void tickVoxelRecovery(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        // The 0.001 margin keeps float rounding from counting full health as damaged.
        if (player.m_21223_() < player.m_21233_() - 0.001F) {
            FULL_HEALTH_TICKS.remove(playerId);
            return;
        }
        // While Regeneration runs the counter neither grows nor resets.
        if (Regeneration.isRunning(playerId)) {
            return;
        }

        int full = FULL_HEALTH_TICKS.getOrDefault(playerId, 0) + 1;
        FULL_HEALTH_TICKS.put(playerId, full);
        if (full < FULL_HEALTH_REGEN_DELAY_TICKS) {
            return;
        }
        // After the delay, a restore step is tried only when f_19797_ is a multiple of 4.
        if (player.f_19797_ % 4 != 0) {
            return;
        }

        VoxelDamageState state = VoxelDamageManager.serverState(playerId);
        if (!state.hasDamage()) {
            return;
        }
        // Arti amputati o tenuti vuoti: dopo il ripristino la loro shell viene svuotata di nuovo.
        EnumSet<VoxelBodyPart> withoutRegen = EnumSet.noneOf(VoxelBodyPart.class);
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            if (LimbLoss.isMissing(player, part) || tenutaVuota.test(player, part)) {
                withoutRegen.add(part);
            }
        }
        // restoreGradually(2) runs with the parts gathered above; clearing and sync follow only
        // when it returns true.
        if (state.restoreGradually(2)) {
            for (VoxelBodyPart part : withoutRegen) {
                state.shell(part).clear();
                state.flesh(part).clear();
                state.skeleton(part).clear();
            }
            VoxelDamageManager.sync(player);
        }
    }

    private static boolean isBulletImpact(net.minecraft.world.damagesource.DamageSource source, Entity direct) {
        // Explosive-tagged damage is excluded even when a projectile delivered it.
        return !source.m_269533_(DamageTypeTags.f_268415_) && direct instanceof Projectile;
    }

    private static Vec3 bleedAnchor(ServerPlayer player, VoxelBodyPart part) {
        // Offsets are measured from the player's position, with the body facing +z before yaw
        // turns it.
        Vec3 localOffset = switch (part) {
            case HEAD -> new Vec3(0.0, 1.48, 0.0);
            case BODY -> new Vec3(0.0, 1.02, 0.0);
            case RIGHT_ARM -> new Vec3(-0.34, 1.05, 0.0);
            case LEFT_ARM -> new Vec3(0.34, 1.05, 0.0);
            case RIGHT_LEG -> new Vec3(-0.16, 0.58, 0.0);
            case LEFT_LEG -> new Vec3(0.16, 0.58, 0.0);
        };
        // f_20883_ is in degrees; the local offset turns around Y with the body, right = (-cos, 0, -sin).
        // At 90, RIGHT_ARM's x of -0.34 becomes z = -0.34, x = 0.
        float yawRadians = player.f_20883_ * 0.017453292F;
        double sin = Math.sin(yawRadians);
        double cos = Math.cos(yawRadians);
        double x = localOffset.f_82479_ * cos - localOffset.f_82481_ * sin;
        double z = localOffset.f_82479_ * sin + localOffset.f_82481_ * cos;
        return player.m_20182_().m_82520_(x, localOffset.f_82480_, z);
    }

    /**
     * The 1.0 starting intensity is never used as is: refreshBleeding clamps it to at least 2.2 on
     * the first hit.
     */
    private static final class BleedingState {
        private int remainingTicks;
        private VoxelBodyPart part = VoxelBodyPart.BODY;
        private float intensity = 1.0F;
    }
}
