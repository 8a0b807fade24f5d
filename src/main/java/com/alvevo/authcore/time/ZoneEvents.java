package com.alvevo.authcore.time;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.event.TickEvent;

/**
 * Server-side event hooks for zones: hits, deferred knockback, per-tick
 * updates and re-announcing zones to players who join or change
 * dimension.
 */
@EventBusSubscriber(modid = "reauthcore")
public final class ZoneEvents {

    /**
     * Deferred knockback for {@code hitReaction} zones, per entity: banked x, rise and z. Applied once the entity is no longer slowed.
     */
    private static final Map<LivingEntity, double[]> HELD = new WeakHashMap<>();

    /** Cap on the length of the banked horizontal knockback. */
    static final double MAX_HELD = 1.6;
    /** Cap on each horizontal velocity component at release. */
    static final double MAX_OUT = 1.8;
    /** Cap on the banked rise and on the upward velocity at release. */
    static final double MAX_UP = 0.75;

    private ZoneEvents() {
    }

    /**
     * When a zone's source hits a target that is slowed, the target's
     * invulnerability window is cleared so the next hits land.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent e) {
        LivingEntity target = e.getEntity();
        // This skips the zone scan in levels without zones.
        if (!(target.level() instanceof ServerLevel level) || !ZoneRegistry.any(level)) return;

        Entity attacker = e.getSource().getEntity();
        if (attacker == null) return;
        for (Zone z : ZoneRegistry.zones(level)) {
            if (z.source != attacker) continue;
            // Rates within 0.001 of 1 count as not slowed. Only the first zone whose source is the
            // attacker is checked before returning.
            if (ZoneRegistry.rateFor(level, target) < 0.999) target.invulnerableTime = 0;
            return;
        }
    }

    /**
     * Knockback on a non-exempt entity inside a slowing {@code hitReaction}
     * zone is cancelled and banked, to be applied on release.
     */
    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent e) {
        LivingEntity t = e.getEntity();
        if (!(t.level() instanceof ServerLevel level) || !ZoneRegistry.any(level)) return;
        if (ZoneRegistry.exempt(t)) return;
        if (!deferring(level, t)) return;

        // Bank the direction and defer rather than scale.
        Vec3 push = new Vec3(e.getRatioX(), 0, e.getRatioZ());
        // A near-zero direction cannot be normalised, so that knockback is left to apply normally,
        // uncancelled.
        if (push.lengthSqr() < 1e-7) return;
        // The push points opposite the ratio, with the event's strength as its length. Ratio (1,
        // 0) with strength 0.4 gives (-0.4, 0, 0).
        push = push.normalize().scale(-e.getStrength());
        // Weak keys let entries for collected entities disappear.
        double[] h = HELD.computeIfAbsent(t, k -> new double[3]);
        h[0] += push.x;
        h[2] += push.z;
        // Each hit adds half its strength to the rise, capped.
        h[1] = Math.min(MAX_UP, h[1] + e.getStrength() * 0.5);
        // Clamp the banked horizontal length.
        double len = Math.sqrt(h[0] * h[0] + h[2] * h[2]);
        // For example, a banked (1.2, 1.6) has length 2 and is scaled by 0.8 to (0.96, 1.28).
        if (len > MAX_HELD) {
            h[0] *= MAX_HELD / len;
            h[2] *= MAX_HELD / len;
        }
        // The event is cancelled only once the push has been banked.
        e.setCanceled(true);
    }

    private static boolean deferring(ServerLevel level, LivingEntity t) {
        for (Zone z : ZoneRegistry.zones(level)) {
            if (!z.hitReaction) continue;
            // A mob-only zone defers knockback for mobs only.
            if (z.mobsOnly && !(t instanceof Mob)) continue;
            // One qualifying slowing zone is enough to defer.
            if (z.rateAt(t.position()) < 0.999) return true;
        }
        return false;
    }

    /** The tick hook {@link ZoneRegistry#skip} is asked by: a slowed entity skips this tick. */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent e) {
        if (e.getEntity().level() instanceof ServerLevel level && ZoneRegistry.skip(level, e.getEntity())) e.setCanceled(true);
    }

    /**
     * Ticks the level's zones, then releases held knockback for entities
     * no longer slowed. Runs at the start of the level tick.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent e) {
        if (e.phase != TickEvent.Phase.START || !(e.level instanceof ServerLevel level)) return;
        // Zones are ticked before the release pass, so deferring sees this tick's zones.
        ZoneRegistry.tick(level);

        if (HELD.isEmpty()) return;
        // Drop dead or removed entities; release those no longer deferred.
        Iterator<Map.Entry<LivingEntity, double[]>> it = HELD.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, double[]> en = it.next();
            LivingEntity t = en.getKey();
            // HELD spans all levels, so only this level's entities are handled here.
            if (t.level() != level) continue;
            if (!t.isAlive() || t.isRemoved()) {
                it.remove();
                continue;
            }
            if (deferring(level, t)) continue;
            release(t, en.getValue());
            it.remove();
        }
    }

    private static void release(LivingEntity t, double[] h) {
        Vec3 v = t.getDeltaMovement();
        // Half the current horizontal velocity plus the banked push, clamped.
        double x = Math.max(-MAX_OUT, Math.min(MAX_OUT, v.x * 0.5 + h[0]));
        double z = Math.max(-MAX_OUT, Math.min(MAX_OUT, v.z * 0.5 + h[2]));
        // The rise is clamped to 0..MAX_UP.
        double y = Math.max(0, Math.min(MAX_UP, Math.max(v.y, h[1])));
        t.setDeltaMovement(x, y, z);
        t.hasImpulse = true;
        // hasImpulse and hurtMarked both flag the new velocity.
        t.hurtMarked = true; // so the new velocity is sent to the client
    }

    /** Release held knockback in {@code level} for living entities that are no longer deferred. */
    static void releaseAll(ServerLevel level) {
        Iterator<Map.Entry<LivingEntity, double[]>> it = HELD.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, double[]> en = it.next();
            if (en.getKey().level() != level) continue;
            // Dead entities are skipped here, not removed, and the tick loop drops them.
            if (!en.getKey().isAlive() || deferring(level, en.getKey())) continue;
            release(en.getKey(), en.getValue());
            it.remove();
        }
    }

    /** Drop every held entry without applying it. */
    static void clearAll() {
        HELD.clear();
    }

    /**
     * A player who joins mid-zone, or changes dimension into an active
     * one, missed the {@link TimeNet#START} packet. Re-announce to just
     * them.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Every zone in the player's level is re-announced.
            for (Zone z : ZoneRegistry.zones(p.serverLevel())) TimeNet.startTo(p, z);
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            ZoneRegistry.clearVictim(p);
            for (Zone z : ZoneRegistry.zones(p.serverLevel())) TimeNet.startTo(p, z);
        }
    }

    /** Drop all zones when the server stops. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        ZoneRegistry.clearAll();
    }
}
