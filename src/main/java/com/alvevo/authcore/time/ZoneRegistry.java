package com.alvevo.authcore.time;

import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.time.mixin.BehaviorAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Owns every active {@link Zone} in a level and answers the one question that
 * matters during the tick loop: <em>what rate should this entity tick at?</em>
 *
 * Skipped ticks are decided by a per-entity fractional accumulator in
 * {@link #skip(ServerLevel, Entity)}. State is static and cleared with
 * {@link #clearAll()}.
 */
public final class ZoneRegistry {
    private ZoneRegistry() {}

    private static final Map<ServerLevel, List<Zone>> ZONES = new HashMap<>();

    /** Per-entity fractional accumulator. Accumulates rate per AI tick; full
     *  unit triggers a tick. Weak keys so removed entities don't leak. */
    private static final Map<Entity, double[]> ACC = new WeakHashMap<>();

    /** Per-player transient modifier on their own movement / melee speed. */
    private static final ResourceLocation VICTIM_SPEED = ResourceLocation.fromNamespaceAndPath("reauthcore", "time_victim_speed");
    private static final ResourceLocation VICTIM_ATTACK = ResourceLocation.fromNamespaceAndPath("reauthcore", "time_victim_attack");

    /** Entities carrying this tag are never slowed. */
    public static final String EXEMPT_TAG = "reauthcore_time_exempt";
    /** Older exempt tag name, still honored. */
    public static final String OLD_EXEMPT_TAG = "reedgerunners_exempt";
    // Default falloff ramp width.
    public static final double DEFAULT_RAMP = 0.35;

    /**
     * Ids only grow and are never reset in this class.
     */
    private static int nextId = 1;

    public static long spentNanos, asked;

    // One-shot flag: the NEXT opened zone gets frozen hits (no hit-reaction surge).
    private static boolean FROZEN_NEXT;

    // One-shot flag: the NEXT opened zone slows mobs only.
    private static boolean MOBS_ONLY_NEXT;

    public static List<Zone> zones(ServerLevel level) {
        // This returns the live per-level list, or an immutable empty list when the level has
        // none.
        return ZONES.getOrDefault(level, List.of());
    }

    public static boolean any(ServerLevel level) {
        List<Zone> l = ZONES.get(level);
        return l != null && !l.isEmpty();
    }

    public static boolean alone(ServerLevel level) {
        return level.getServer().isSingleplayer() && level.getServer().getPlayerCount() <= 1;
    }

    /** Open a zone. Only ONE zone per caster is allowed — if one is already
     *  running it is replaced (closed without replay). */
    public static Zone open(LivingEntity source, double radius, double rate, int ticks, String kind, boolean hideSource) {
        // Defaults are the standard ramp, slowsPlayers on, no ease-in, no hit reaction, and easing
        // from full speed.
        return open(source, radius, rate, ticks, kind, hideSource, DEFAULT_RAMP, true, 0, false);
    }

    /** Open a zone with an explicit falloff ramp width. */
    public static Zone open(LivingEntity source, double radius, double rate, int ticks, String kind, boolean hideSource, double ramp, boolean slowsPlayers, int easeIn, boolean hitReaction) {
        return open(source, radius, rate, ticks, kind, hideSource, ramp, slowsPlayers, easeIn, hitReaction, 1.0);
    }

    /** {@code easeFrom} = the rate the zone starts at before easing in — pass 1.0 to ease in
     *  from <em>full</em> speed. */
    public static Zone open(LivingEntity source, double radius, double rate, int ticks, String kind, boolean hideSource, double ramp, boolean slowsPlayers, int easeIn, boolean hitReaction, double easeFrom) {
        ServerLevel level = (ServerLevel) source.level();
        Zone replaced = null;
        List<Zone> mine = ZONES.get(level);
        if (mine != null) {
            for (Zone z : new ArrayList<>(mine)) {
                if (z.source == source) { mine.remove(z); replaced = z; break; }
            }
        }
        // End is absolute game time. With now=1000 and ticks=60, end=1060, and tick() closes the
        // zone on the first tick where now >= 1060.
        long now = level.getGameTime();
        Zone z = new Zone(nextId++, level, source,
                radius, rate, ramp, now, now + ticks, kind, hideSource, slowsPlayers, easeIn, hitReaction, easeFrom);
        // One-shot flags claimed by THIS opening call (frozen hits / mobs-only).
        z.frozenHits = FROZEN_NEXT;
        // The one-shot flags apply to exactly this zone and are reset here, so openMobsOnly and
        // openFrozenHits must set them right before calling open.
        FROZEN_NEXT = false;
        z.mobsOnly = MOBS_ONLY_NEXT;
        MOBS_ONLY_NEXT = false;
        ZONES.computeIfAbsent(level, k -> new ArrayList<>()).add(z);
        TimeNet.start(z);
        // The replaced zone is finished only after the new one is registered, so Ended listeners
        // already see the new zone in zones(level).
        if (replaced != null) finish(replaced, false); // close the replaced zone
        ReAuthCore.LOGGER.debug("time zone {} open: {} r={} rate={} for {} ticks", z.id, kind, radius, rate, ticks);
        return z;
    }

    /** Open an area that slows ONLY mobs — never a player, projectile, or item. */
    public static Zone openMobsOnly(LivingEntity source, double radius, double rate, int ticks, String kind, double ramp, int easeIn) {
        MOBS_ONLY_NEXT = true;
        return open(source, radius, rate, ticks, kind, /*hideSource*/ false, ramp, /*slowsPlayers*/ false, easeIn, /*hitReaction*/ true);
    }

    /** Open a hit-reactive zone whose hits stay frozen (no reaction surge). {@code easeFrom} =
     *  the rate an area eases <em>from</em> on the way in (1.0 = start at full speed). */
    public static Zone openFrozenHits(LivingEntity source, double radius, double rate, int ticks, String kind, boolean hideSource, double ramp, boolean slowsPlayers, int easeIn, double easeFrom) {
        FROZEN_NEXT = true;
        return open(source, radius, rate, ticks, kind, hideSource, ramp, slowsPlayers, easeIn, /*hitReaction*/ true, easeFrom);
    }

    /** The live zone a caster owns, or null. */
    public static Zone of(LivingEntity source) {
        if (!(source.level() instanceof ServerLevel level)) return null;
        for (Zone z : zones(level)) {
            if (z.source == source) return z;
        }
        return null;
    }

    /** Close the caster's zone; {@code replay} is passed on to the end of the VFX. */
    public static Zone close(LivingEntity source, boolean replay) {
        if (!(source.level() instanceof ServerLevel level)) return null;
        List<Zone> l = ZONES.get(level);
        if (l == null) return null;
        for (Zone z : new ArrayList<>(l)) {
            if (z.source == source) { l.remove(z); finish(z, replay); return z; }
        }
        return null;
    }

    /** Extend a live zone by the given number of ticks. */
    public static void extend(Zone z, int ticks) {
        // Expiry is checked in tick() against the new end.
        z.end += ticks;
        TimeNet.extend(z);
    }

    /** Cleanup: end the VFX, clear victims, release zone events and fire the ended-event bus. */
    private static void finish(Zone z, boolean replay) {
        TimeNet.end(z, replay);
        // This clears victim modifiers from every player in the level, not only those in this
        // zone. The next tick() puts them back for players still inside another slowing zone.
        for (ServerPlayer p : z.level.players()) clearVictim(p);
        ZoneEvents.releaseAll(z.level);
        Ended.fire(z);
    }

    /** Event bus: listeners are notified when a zone ends. */
    public static final class Ended {
        private Ended() {}
        private static final List<Consumer<Zone>> LISTENERS = new CopyOnWriteArrayList<>();
        public static void listen(Consumer<Zone> l) { LISTENERS.add(l); }
        static void fire(Zone z) {
            for (var l : LISTENERS) l.accept(z);
        }
    }

    /** Tick all zones in a level: expire finished zones, record source paths and
     *  update player slow modifiers. */
    public static void tick(ServerLevel level) {
        List<Zone> l = ZONES.get(level);
        if (l == null || l.isEmpty()) return;
        long now = level.getGameTime();
        for (Zone z : new ArrayList<>(l)) {
            // A zone ends when its caster dies, is removed or changes level, or once game time
            // reaches end. Ended zones always finish with replay.
            if (!z.source.isAlive() || z.source.isRemoved() || z.source.level() != level || now >= z.end) {
                l.remove(z);
                finish(z, true); // replay
                continue;
            }
            z.ticked++;
            // Record the source's position relative to the zone start.
            z.path.add(Zone.Sample.of(z.source, (int) (now - z.start)));
        }
        // Players: slow them only when THEY are in ANOTHER caster's zone that slows players.
        for (ServerPlayer p : level.players()) {
            double rate = playerRate(level, p);
            // Rates at or above 0.999 count as unslowed, which keeps rounding noise near 1.0 from
            // leaving a modifier on.
            if (rate < 0.999) setVictim(p, rate);
            else clearVictim(p);
        }
    }

    /** Strongest-slow rate over all OTHER casters' player-slowing zones at this point. */
    private static double playerRate(ServerLevel level, Player p) {
        double rate = 1.0;
        for (Zone z : zones(level)) {
            // A caster is never slowed by its own zone, and zones with slowsPlayers off are
            // ignored.
            if (z.source == p || !z.slowsPlayers) continue;
            rate = Math.min(rate, z.rateAt(p.position()));
        }
        return rate;
    }

    /** Victim slowdown: scale this player's attack speed by the time-dilation rate.
     *  Movement is not slowed. */
    private static void setVictim(ServerPlayer p, double rate) {
        AttributeInstance s = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (s != null) {
            AttributeModifier m = s.getModifier(VICTIM_SPEED);
            // ALWAYS clear the old movement slow: a slow modifier left on the attribute must be removed.
            if (m != null) s.removeModifier(VICTIM_SPEED);
        }
        // Melee cooldown scales with the ATTACK_SPEED attribute: the recharge tracks time dilation.
        set(p.getAttribute(Attributes.ATTACK_SPEED), VICTIM_ATTACK, rate - 1.0);
    }

    /**
     * ADD_MULTIPLIED_TOTAL with amount rate-1 scales the value by rate. At rate 0.4 the amount is
     * -0.6, so attack speed becomes 0.4 times its value.
     */
    private static void set(AttributeInstance a, ResourceLocation id, double v) {
        if (a == null) return;
        AttributeModifier m = a.getModifier(id);
        // If the amount changed by less than 0.001, the existing modifier is kept, so a steady
        // rate does not re-add it every tick.
        if (m != null && Math.abs(m.amount() - v) < 0.001) return;
        if (m != null) a.removeModifier(id);
        a.addTransientModifier(new AttributeModifier(id, v, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    public static void clearVictim(ServerPlayer p) {
        AttributeInstance s = p.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance a = p.getAttribute(Attributes.ATTACK_SPEED);
        if (s != null) s.removeModifier(VICTIM_SPEED);
        if (a != null) a.removeModifier(VICTIM_ATTACK);
    }

    /** Hurt-reaction rate: raises a slowed rate while the entity is hurt, scaled to the
     *  rate and capped. Never lowers the rate. */
    private static final double HIT_SURGE_CAP = 0.35;
    private static final double HIT_SURGE_MIN = 0.12;

    public static double reaction(double rate) {
        // Never lowers the rate. 0.05 becomes 0.12, 0.1 becomes 0.18, 0.3 is capped at 0.35, and
        // 0.5 stays 0.5.
        return Math.max(rate, Math.min(HIT_SURGE_CAP, Math.max(HIT_SURGE_MIN, rate * 1.8)));
    }

    /** The rate this entity should tick AI at right now.
     *  <ul>
     *    <li>1.0 → no zones here, or the entity is exempt; tick normally.</li>
     *    <li>below 1.0 → the strongest (min) rate across the level's zones.</li>
     *  </ul> */
    public static double rateFor(ServerLevel level, Entity e) {
        List<Zone> l = ZONES.get(level);
        if (l == null || l.isEmpty()) return 1.0;
        if (exempt(e, l)) return 1.0; // exempt entities are never slowed
        boolean hurt = e instanceof LivingEntity le && le.hurtTime > 0;
        double rate = 1.0;
        for (Zone z : l) {
            // Mobs-only zones affect only Mob instances and do not count toward the rate of
            // anything else.
            if (z.mobsOnly && !(e instanceof Mob)) continue; // mobs-only zones skip everything else
            double r = z.rateAt(e.position());
            // Being struck raises the rate in hit-reactive zones, unless hits are frozen.
            if (hurt && z.hitReaction && !z.frozenHits && r < 0.999) r = reaction(r);
            // The result is the lowest rate over all zones in the level.
            rate = Math.min(rate, r);
        }
        return rate;
    }

    /** Exemption check: true outside a server level, for players, tagged entities, and
     *  anything that is, is owned by, rides or carries a zone source. */
    public static boolean exempt(Entity e) {
        // This always returns true outside a server level.
        return !(e.level() instanceof ServerLevel level) || exempt(e, zones(level));
    }

    private static boolean exempt(Entity e, List<Zone> l) {
        if (e instanceof Player) return true; // players are never slowed
        if (e.getTags().contains(EXEMPT_TAG) || e.getTags().contains(OLD_EXEMPT_TAG)) return true; // tagged: never slowed
        Entity owner = e instanceof Projectile p ? p.getOwner() : null;
        Entity vehicleRoot = e.getRootVehicle();
        // The caster, its projectiles, its mount and whatever carries it are not slowed.
        for (Zone z : l) if (e == z.source || owner == z.source || vehicleRoot == z.source || e.hasPassenger(z.source)) return true;
        return false;
    }

    /** Skip predicate for tick hooks. Returns true if the caller should skip this tick.
     *  Implements the fractional accumulator: each tick the rate is added to a
     *  per-entity {@code double}; the tick runs only when the accumulator reaches 1.0.
     *  A 0.35-rate mob gets ~35% tick rate; 0.0 skips every tick. Cleans up its own state. */
    public static boolean skip(ServerLevel level, Entity e) {
        List<Zone> l = ZONES.get(level);
        if (l == null || l.isEmpty()) {
            // The accumulator map is shared across levels, and a level with no zones empties all
            // of it.
            if (!ACC.isEmpty()) ACC.clear();
            return false;
        }
        long t0 = System.nanoTime();
        asked++;
        double rate = rateFor(level, e);
        boolean skip = false;
        // Example at rate 0.35: the accumulator goes 0.35 (skip), 0.70 (skip), 1.05 (run, keeps
        // 0.05), so about 35% of ticks run. A rate of 0 never reaches 1.0 and skips every tick.
        if (rate < 0.999) {
            double[] acc = ACC.computeIfAbsent(e, k -> new double[1]);
            acc[0] += rate;
            if (acc[0] >= 1.0) acc[0] -= 1.0;
            else {
                skip = true;
                count(l, e);
                // Push running brain behaviors' end time out so the skipped tick doesn't count as runtime.
                holdBrain(e);
            }
        } else ACC.remove(e);
        // Timing and the asked count cover only calls made while this level has zones.
        spentNanos += System.nanoTime() - t0;
        return skip;
    }

    /** Extend every running brain behavior of a living entity by one tick. */
    private static void holdBrain(Entity e) {
        if (!(e instanceof LivingEntity le)) return;
        for (BehaviorControl<?> b : le.getBrain().getRunningBehaviors())
            if (b instanceof BehaviorAccessor a) a.reauthcore$setEnd(a.reauthcore$end() + 1L);
    }

    /** Stats hook: tally this skipped tick per entity TYPE for every zone that contains it. */
    private static void count(List<Zone> l, Entity e) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        String k = key == null ? "?" : key.toString();
        // An unregistered type is tallied as "?". Every zone containing the entity counts the
        // skip, even if another zone set the rate.
        for (Zone z : l) if (z.contains(e.position())) z.skipped.merge(k, 1, Integer::sum);
    }

    /** Wipe everything without closing. */
    public static void clearAll() {
        // This does not finish any zone, so no Ended events fire, TimeNet.end is not called,
        // victim modifiers stay on players, and nextId keeps counting.
        ZONES.clear();
        ACC.clear();
        ZoneEvents.clearAll();
    }
}
