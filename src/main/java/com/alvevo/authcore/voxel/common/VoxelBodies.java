/*
 * Gives tagged non-player living entities a destructible voxel body on the server and reads limb
 * injuries back from it. A hurt event finds where the damage landed (projectile path, melee
 * attacker or source position), carves the entity's VoxelDamageState through applyImpact and, for
 * non-explosive hits, a HitModel channel, spawns blood, and records the entity in WOUNDED with the
 * level time of that change. Every fourth server tick the WOUNDED entries are walked, and once
 * HEAL_AFTER ticks have passed their state is restored gradually and synced to trackers. carveBox
 * and heal edit the same state and map directly, while injuries and solid turn the state into the
 * limb flags below.
 */
package com.alvevo.authcore.voxel.common;

import com.alvevo.authcore.CoreConfig;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 非玩家生物实体作为体素肉身容器。
 *
 * 受 {@code CoreConfig#voxelEntityBodies()} 与 {@code reauthcore:voxel_bodies} 标签共同控制。
 * 复用同一份 {@link VoxelHitResolver}。
 */
@Mod.EventBusSubscriber(modid = "reauthcore")
public final class VoxelBodies {

    /**
     * Entity-type tag checked by has(); being in it is not enough on its own, because the config
     * switch must also be on.
     */
    public static final TagKey<EntityType<?>> TAG = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("reauthcore", "voxel_bodies"));

    /**
     * Bit flags returned by injuries(); each limb gets at most one of its pair, LOST winning over
     * HALF or HURT, so right arm lost plus left leg hurt is 2 | 64 = 66.
     */
    public static final int RIGHT_ARM_HALF = 1 << 0;
    public static final int RIGHT_ARM_LOST = 1 << 1;
    public static final int LEFT_ARM_HALF = 1 << 2;
    public static final int LEFT_ARM_LOST = 1 << 3;
    public static final int RIGHT_LEG_HURT = 1 << 4;
    public static final int RIGHT_LEG_LOST = 1 << 5;
    public static final int LEFT_LEG_HURT = 1 << 6;
    public static final int LEFT_LEG_LOST = 1 << 7;

    private VoxelBodies() {
    }

    /**
     * Players are excluded even when their type is tagged; the config check comes last, after the
     * instanceof and tag tests.
     */
    public static boolean has(Entity e) {
        return e instanceof LivingEntity
                && !(e instanceof Player)
                && e.m_6095_().m_204039_(TAG)
                && CoreConfig.voxelEntityBodies();
    }

    /**
     * Picks the client or server map by the level's m_5776_() result, keyed by the entity's UUID,
     * so the same call works on either side.
     */
    public static VoxelDamageState stateOf(LivingEntity e) {
        return e.m_9236_().m_5776_()
                ? VoxelDamageManager.clientState(e.m_20148_())
                : VoxelDamageManager.serverState(e.m_20148_());
    }

    /**
     * Players get the full capture; every other living entity uses captureSimple.
     */
    public static VoxelPoseHelper.BodyPose poseOf(LivingEntity e) {
        return e instanceof Player p ? VoxelPoseHelper.capture(p) : VoxelPoseHelper.captureSimple(e);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity body = event.getEntity();
        // Only server-level hurts with a positive amount on a qualifying body go on; otherwise the
        // method returns before any state is touched.
        if (!has(body) || !(body.m_9236_() instanceof ServerLevel level) || event.getAmount() <= 0.0F) {
            return;
        }

        DamageSource source = event.getSource();
        Entity direct = source.m_7640_();
        VoxelHitResolver.ResolvedHit hit = resolveHit(body, source, direct);
        // With no resolvable hit (no projectile, no living attacker and no source position, or a
        // resolver miss), the voxel state, damage and blood are all left alone.
        if (hit == null) {
            return;
        }

        VoxelDamageState state = VoxelDamageManager.serverState(body.m_20148_());
        boolean explosive = source.m_269533_(DamageTypeTags.f_268415_);
        // Explosion-tagged damage skips HitModel and takes the generic DamageImpactProfiles
        // profile with false as its last flag; other damage uses the assessed profile and may
        // carve an extra channel.
        HitModel.Assessment model = explosive
                ? null
                : HitModel.assess(body, source, direct, event.getAmount(), hit);
        boolean changed = state.applyImpact(
                hit.part(),
                hit.voxelX(), hit.voxelY(), hit.voxelZ(),
                hit.stepX(), hit.stepY(), hit.stepZ(),
                hit.material(),
                model != null
                        ? model.profile()
                        : DamageImpactProfiles.fromSource(source, direct, event.getAmount(), false));
        if (model != null) {
            changed |= HitModel.carveChannel(state, hit, model);
            if (model.fatal()) {
                // A fatal assessment raises the event damage to at least 1024, keeping larger
                // amounts as they are; the blood below is scaled by the raised amount.
                event.setAmount(Math.max(event.getAmount(), 1024.0F));
            }
        }
        BloodEffects.spawnImpactBlood(level, hit.worldHitPos(),
                impactVelocity(source, direct, body, hit.worldHitPos()), event.getAmount(), state.bloodTint());
        // Only a changed state refreshes the WOUNDED time and syncs trackers, so hits that carve
        // nothing neither push back healing nor send updates.
        if (changed) {
            WOUNDED.put(body.m_20148_(), level.m_46467_());
            VoxelDamageManager.syncTracking(body, body.m_20148_());
        }
    }

    /**
     * Projectiles are traced as a segment from m_20182_() to that point offset by m_20184_();
     * living attackers go to the melee resolver; anything else falls back to the source position,
     * or null without one.
     */
    private static VoxelHitResolver.ResolvedHit resolveHit(
            LivingEntity body, DamageSource source, Entity direct) {
        if (direct instanceof Projectile projectile) {
            Vec3 start = projectile.m_20182_();
            return VoxelHitResolver.resolve(body, start, start.m_82549_(projectile.m_20184_()));
        }
        if (direct instanceof LivingEntity attacker) {
            return PreciseHitboxHelper.resolveMeleeHit(body, attacker);
        }
        Vec3 at = source.m_7270_();
        return at != null ? VoxelHitResolver.resolve(body, at) : null;
    }

    /**
     * Blood direction in priority order: the direct entity's swing direction times 0.45, its
     * m_20184_() when the squared length exceeds 1e-6, else its m_20154_() times 0.45. Without a
     * direct entity, the unit vector from source position to hit times 0.55 is used, and failing
     * that the body's m_20154_() times -0.25.
     */
    private static Vec3 impactVelocity(
            DamageSource source, Entity direct, LivingEntity body, Vec3 hitPos) {
        if (direct != null) {
            Vec3 swing = VoxelStrike.direction(direct);
            if (swing != null) {
                return swing.m_82490_(0.45);
            }
            Vec3 m = direct.m_20184_();
            if (m.m_82556_() > 1.0e-6) {
                return m;
            }
            return direct.m_20154_().m_82490_(0.45);
        }
        Vec3 at = source.m_7270_();
        if (at != null && hitPos.m_82546_(at).m_82556_() > 1.0e-6) {
            return hitPos.m_82546_(at).m_82541_().m_82490_(0.55);
        }
        return body.m_20154_().m_82490_(-0.25);
    }

    /**
     * UUID of each carved body mapped to level.m_46467_() at its last change; entries leave when
     * restoration finishes, when the entity is gone or m_6084_() is false, on death, or in heal().
     */
    private static final Map<UUID, Long> WOUNDED = new HashMap<>();
    /**
     * Ticks that must pass since the stored time before restoration starts.
     */
    private static final int HEAL_AFTER = 400;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Nothing to do outside the END phase or with no wounded bodies.
        if (event.phase != TickEvent.Phase.END || WOUNDED.isEmpty()) {
            return;
        }
        // Work runs every fourth server tick, so restoration starts on the first such tick at
        // least 400 ticks after the last carve.
        if (event.getServer().m_129921_() % 4 != 0) {
            return;
        }
        var it = WOUNDED.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Entity e = null;
            long now = 0L;
            // The UUID is searched in every server level, and the level that holds it supplies the
            // time for the delay check.
            for (ServerLevel level : event.getServer().m_129785_()) {
                e = level.m_8791_(entry.getKey());
                if (e != null) {
                    now = level.m_46467_();
                    break;
                }
            }
            // When no level holds the entity, or m_6084_() is false, both its WOUNDED entry and
            // its server voxel state are dropped.
            if (e == null || !e.m_6084_()) {
                it.remove();
                VoxelDamageManager.removeServerState(entry.getKey());
                continue;
            }
            if (now - entry.getValue() < HEAL_AFTER) {
                continue;
            }
            VoxelDamageState s = VoxelDamageManager.serverState(entry.getKey());
            // restoreGradually(2) returning false ends tracking for this body; the sync below
            // still runs on that pass.
            if (!s.restoreGradually(2)) {
                it.remove();
            }
            VoxelDamageManager.syncTracking(e, entry.getKey());
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only the WOUNDED entry is removed here, so no further restoration runs for this body.
        if (has(event.getEntity())) {
            WOUNDED.remove(event.getEntity().m_20148_());
        }
    }

    /**
     * Clears all three layers in an inclusive voxel box clamped to the part's grid, e.g. x0 -2 and
     * x1 9 on a 4-wide arm cover x 0..3. Server levels only; then marks damage, restarts the heal
     * delay and syncs.
     */
    public static void carveBox(LivingEntity e, VoxelBodyPart part,
                                int x0, int x1, int y0, int y1, int z0, int z1) {
        if (!(e.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        VoxelDamageState s = VoxelDamageManager.serverState(e.m_20148_());
        BitSet shell = s.shell(part);
        BitSet flesh = s.flesh(part);
        BitSet bone = s.skeleton(part);
        for (int x = Math.max(0, x0); x <= Math.min(part.sizeX() - 1, x1); x++) {
            for (int y = Math.max(0, y0); y <= Math.min(part.sizeY() - 1, y1); y++) {
                for (int z = Math.max(0, z0); z <= Math.min(part.sizeZ() - 1, z1); z++) {
                    int i = part.index(x, y, z);
                    shell.clear(i);
                    flesh.clear(i);
                    bone.clear(i);
                }
            }
        }
        s.markDamaged();
        WOUNDED.put(e.m_20148_(), level.m_46467_());
        VoxelDamageManager.syncTracking(e, e.m_20148_());
    }

    /**
     * Resets the server state and stops tracking; no side check is made here.
     */
    public static void heal(LivingEntity e) {
        VoxelDamageManager.resetServerState(e.m_20148_());
        WOUNDED.remove(e.m_20148_());
        VoxelDamageManager.syncTracking(e, e.m_20148_());
    }

    /**
     * Samples whole limbs and rows 0-5 and 6-11 of each arm (row 0 is the top, per clampVoxelY);
     * an undamaged state returns 0 early. Example: upper rows 0.80 and lower rows 0.30 give a
     * whole arm of 0.55, so the LOST tests pass and raLow below 0.40 sets RIGHT_ARM_HALF.
     */
    public static int injuries(LivingEntity e) {
        VoxelDamageState s = stateOf(e);
        if (!s.hasDamage()) {
            return 0;
        }
        int bits = 0;

        float ra = solid(s, VoxelBodyPart.RIGHT_ARM, 0, 11);
        float raLow = solid(s, VoxelBodyPart.RIGHT_ARM, 6, 11);
        float raUp = solid(s, VoxelBodyPart.RIGHT_ARM, 0, 5);
        float la = solid(s, VoxelBodyPart.LEFT_ARM, 0, 11);
        float laLow = solid(s, VoxelBodyPart.LEFT_ARM, 6, 11);
        float laUp = solid(s, VoxelBodyPart.LEFT_ARM, 0, 5);
        float rl = solid(s, VoxelBodyPart.RIGHT_LEG, 0, 11);
        float ll = solid(s, VoxelBodyPart.LEFT_LEG, 0, 11);

        if (ra < 0.25f || raUp < 0.30f) {
            bits |= RIGHT_ARM_LOST;
        } else if (raLow < 0.40f) {
            bits |= RIGHT_ARM_HALF;
        }

        if (la < 0.25f || laUp < 0.30f) {
            bits |= LEFT_ARM_LOST;
        } else if (laLow < 0.40f) {
            bits |= LEFT_ARM_HALF;
        }

        // Legs use the whole-limb fraction only: below 0.30 is lost, below 0.70 hurt.
        if (rl < 0.30f) {
            bits |= RIGHT_LEG_LOST;
        } else if (rl < 0.70f) {
            bits |= RIGHT_LEG_HURT;
        }

        if (ll < 0.30f) {
            bits |= LEFT_LEG_LOST;
        } else if (ll < 0.70f) {
            bits |= LEFT_LEG_HURT;
        }
        return bits;
    }

    /**
     * Fraction of voxels in rows from..to (inclusive, clamped to the grid) with any layer set; an
     * empty range returns 1.0 so it reads as intact. Works on whichever state is passed, client or
     * server.
     */
    public static float solid(VoxelDamageState s, VoxelBodyPart part, int from, int to) {
        BitSet shell = s.shell(part);
        BitSet flesh = s.flesh(part);
        BitSet bone = s.skeleton(part);
        int total = 0;
        int present = 0;
        for (int y = Math.max(0, from); y <= Math.min(part.sizeY() - 1, to); y++) {
            for (int x = 0; x < part.sizeX(); x++) {
                for (int z = 0; z < part.sizeZ(); z++) {
                    int i = part.index(x, y, z);
                    total++;
                    if (shell.get(i) || flesh.get(i) || bone.get(i)) {
                        present++;
                    }
                }
            }
        }
        return total == 0 ? 1.0f : (float) present / total;
    }
}
