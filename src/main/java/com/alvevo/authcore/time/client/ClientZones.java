package com.alvevo.authcore.time.client;

import com.alvevo.authcore.time.TimeNet;
import com.alvevo.authcore.time.Zone;
import com.alvevo.authcore.time.ZoneRegistry;
import com.alvevo.authcore.time.mixin.client.ParticleAccessor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side bookkeeping of the slow-time zones the server has sent.
 *
 * <p>Views arrive by packet (start / duration change / end).
 *
 * <h2>Frame-skipping</h2>
 * <ul>
 * <li><b>Tick</b> - {@link #skip} banks fractional ticks per entity and
 *     lets one through whenever the bank reaches one, so a 0.2-rate entity
 *     ticks once in five.</li>
 * <li><b>Render</b> - {@link #partial} paces the interpolation partial by the
 *     same bank.</li>
 * <li><b>Particles</b> - {@link #skipParticle} and {@link #particlePartial},
 *     per particle.</li>
 * <li><b>Weather</b> - {@link #weatherSkip}, paced by the rate at the camera.</li>
 * <li><b>Sound</b> - {@link #soundRate}.</li>
 * </ul>
 */
public final class ClientZones {

    public static final class View {
        public final int id;
        public final int sourceId;
        public final double radius, rate, ramp;
        public final String kind;
        public final boolean hideSource, hitReaction;
        public int duration;
        /** Ramp-in measured from when this client saw it start, not from a server time. */
        public final int easeIn;
        public final double easeFrom;
        /** Start sample; its position stands in for the centre once the source entity is gone. */
        public final Zone.Sample first;
        public final long startedAt;
        public final List<Object> trail = new ArrayList<>();
        public boolean captureDue;
        /**
         * slowsPlayers: the zone also slows players other than its source.
         * mobsOnly: the zone acts on mobs only.
         */
        public boolean slowsPlayers, mobsOnly;

        View(int id, int sourceId, double radius, double rate, double ramp,
             int duration, String kind, boolean hideSource,
             int easeIn, boolean hitReaction, double easeFrom, Zone.Sample first) {
            this.id = id;
            this.sourceId = sourceId;
            this.radius = radius;
            this.rate = rate;
            this.ramp = ramp;
            this.duration = duration;
            this.kind = kind;
            this.hideSource = hideSource;
            this.easeIn = easeIn;
            this.hitReaction = hitReaction;
            this.easeFrom = easeFrom;
            this.first = first;
            // Age is counted in client ticks from here, so the ease-in starts when this client
            // received the start.
            this.startedAt = clock;
        }

        public Entity source() {
            ClientLevel level = Minecraft.getInstance().level;
            return level == null ? null : level.getEntity(sourceId);
        }

        /**
         * A radius of zero or less covers everywhere at the inside rate, with no falloff.
         */
        public boolean global() { return radius <= 0; }

        /**
         * The rate felt at a position: 1 for a mobs-only zone, otherwise
         * {@link #rateAt}. Particles, sound and camera use this.
         */
        public double feltAt(Vec3 pos) {
            return mobsOnly ? 1.0 : rateAt(pos);
        }

        public double rateAt(Vec3 pos) {
            // Ticks since this view started drive the ease from easeFrom toward rate.
            double inside = Zone.eased(rate, easeIn, clock - startedAt, easeFrom);
            if (global()) return inside;
            Entity s = source();
            // The source may be unloaded or out of tracking range; the start sample's position
            // then keeps the centre fixed.
            Vec3 c = s != null ? s.position() : new Vec3(first.x(), first.y(), first.z());
            return Zone.falloff(pos.distanceTo(c), radius, ramp, inside);
        }

        public boolean mine() {
            LocalPlayer p = Minecraft.getInstance().player;
            return p != null && p.getId() == sourceId;
        }

        /** True for a zone that is not the local player's and slows where they stand. */
        public boolean victim() {
            LocalPlayer p = Minecraft.getInstance().player;
            // A rate within 0.001 of 1 counts as not slowed, the same threshold used throughout
            // this class.
            return p != null && !mine() && feltAt(p.position()) < 0.999;
        }

        /**
         * Whole ticks since start plus the frame's partial, e.g. 12 ticks at partial 0.5 gives
         * 12.5.
         */
        public float age(float partial) { return (float) (clock - startedAt) + partial; }
    }

    /** Called when a view ends, with the path samples sent for it. */
    @FunctionalInterface
    public interface EndListener {
        void ended(View view, boolean replay, java.util.List<Zone.Sample> path);
    }

    /**
     * Copy-on-write: loops see a snapshot, so a listener adding or removing views does not break
     * the loop that called it.
     */
    public static final List<View> VIEWS = new CopyOnWriteArrayList<>();
    /** Listeners called when a new view starts. */
    private static final List<java.util.function.Consumer<View>> ON_START =
            new CopyOnWriteArrayList<>();
    private static final List<EndListener> ON_END = new CopyOnWriteArrayList<>();

    public static void onStart(java.util.function.Consumer<View> c) {
        ON_START.add(c);
    }

    public static void onEnd(EndListener c) {
        ON_END.add(c);
    }

    public static boolean drawingHidden;

    /** Call counters for the skip, partial and particle queries. */
    public static long skipAsked, partialAsked, particleAsked;
    /**
     * Weak keys let an entity's bank go once nothing else holds the entity.
     */
    private static final Map<Entity, double[]> ACC = new WeakHashMap<>();
    /** Per-particle tick banks, keyed by identity. */
    private static final Map<Particle, double[]> PACC = new IdentityHashMap<>();
    /**
     * Client ticks since load; views measure their age against it.
     */
    public static long clock;

    private ClientZones() {}

    public static void handle(int kind, FriendlyByteBuf buf) {
        switch (kind) {
            case TimeNet.START -> start(buf);
            case TimeNet.END -> end(buf);
            case TimeNet.EXTEND -> {
                int id = buf.readVarInt();
                int duration = buf.readVarInt();
                // Applies to every view with this id; an unknown id changes nothing.
                for (View v : VIEWS) if (v.id == id) v.duration = duration;
            }
            default -> {}
        }
    }

    private static void start(FriendlyByteBuf buf) {
        int id = buf.readVarInt();
        int source = buf.readVarInt();
        double radius = buf.readDouble();
        double rate = buf.readDouble();
        double ramp = buf.readDouble();
        int duration = buf.readVarInt();
        String kind = buf.readUtf();
        boolean hide = buf.readBoolean();
        int easeIn = buf.readVarInt();
        boolean hitReaction = buf.readBoolean();
        double easeFrom = buf.readDouble();
        Zone.Sample first = Zone.Sample.read(buf);
        // The two trailing flags are optional: once the buffer is exhausted each reads as false.
        boolean slowsPlayers = buf.isReadable() && buf.readBoolean();
        boolean mobsOnly = buf.isReadable() && buf.readBoolean();
        // At most one view per source and per id: a new start replaces any view sharing either,
        // before listeners hear of it.
        VIEWS.removeIf(v -> v.sourceId == source || v.id == id);
        var v = new View(id, source, radius, rate, ramp, duration, kind, hide,
                easeIn, hitReaction, easeFrom, first);
        v.slowsPlayers = slowsPlayers;
        v.mobsOnly = mobsOnly;
        VIEWS.add(v);
        for (var c : ON_START) c.accept(v);
    }

    private static void end(FriendlyByteBuf buf) {
        int id = buf.readVarInt();
        boolean replay = buf.readBoolean();
        int n = buf.readVarInt();
        List<Zone.Sample> path = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) path.add(Zone.Sample.read(buf));
        View gone = null;
        // Keeps the last match. Start already keeps ids unique, so there is at most one.
        for (var v : VIEWS) if (v.id == id) gone = v;
        VIEWS.removeIf(v -> v.id == id);
        // The tick banks are dropped only once no view remains, so entities still gated by another
        // view keep their bank.
        if (VIEWS.isEmpty()) {
            ACC.clear();
            PACC.clear();
        }
        // Listeners run after removal, so the ended view is no longer in VIEWS when they see it.
        if (gone != null) for (var c : ON_END) c.ended(gone, replay, path);
    }

    public static void clear() {
        VIEWS.clear();
        ACC.clear();
        PACC.clear();
    }

    /** Advances the client clock each client tick and drops the particle banks if they pile up. */
    static void tick() {
        clock++;
        // Particles that die while gated leave entries behind; clearing at 4096 restarts every
        // bank at zero.
        if (PACC.size() > 4096) PACC.clear();
    }

    /**
     * Whether {@code e} is never slowed: players, tagged entities, a zone's
     * source, projectiles it owns and anything it rides with.
     */
    private static boolean exempt(Entity e) {
        // Players are paced separately in rateFor.
        if (e instanceof Player) return true;
        // Explicit exemption tags.
        if (e.getTags().contains(ZoneRegistry.EXEMPT_TAG)
                || e.getTags().contains(ZoneRegistry.OLD_EXEMPT_TAG)) return true;
        // Projectiles fired by a zone's source run at full speed too.
        Entity owner = e instanceof net.minecraft.world.entity.projectile.Projectile p
                ? p.getOwner() : null;
        Entity root = e.getRootVehicle();
        for (View v : VIEWS) {
            if (e.getId() == v.sourceId
                    || (owner != null && owner.getId() == v.sourceId)) return true;
            // The vehicle stack the source is riding in.
            if (root != null && root.getId() == v.sourceId) return true;
            Entity s = v.source();
            if (s != null && root != null && s.getRootVehicle() == root) return true;
        }
        return false;
    }

    /** Worst (slowest) rate acting on this entity; 1 = normal. */
    public static double rateFor(Entity e) {
        // Fast path: with no views every entity runs at full rate.
        if (VIEWS.isEmpty()) return 1;
        // The local player is slowed only by other players' zones that slow players.
        if (e == Minecraft.getInstance().player) {
            double r = 1;
            for (View v : VIEWS) {
                // Mobs-only views are not skipped here; only the slowsPlayers flag and ownership
                // decide.
                if (!v.slowsPlayers || v.mine()) continue;
                r = Math.min(r, v.rateAt(e.position()));
            }
            return r;
        }
        if (exempt(e)) return 1;
        // An entity in its hurt flash gets the hit-reaction rate.
        boolean hurt = e instanceof LivingEntity le && le.hurtTime > 0;
        double r = 1;
        for (View v : VIEWS) {
            // A mobs-only zone leaves everything but mobs alone.
            if (v.mobsOnly && !(e instanceof net.minecraft.world.entity.Mob)) continue;
            double vr = v.rateAt(e.position());
            // The hit reaction only alters a view that actually slows this entity.
            if (hurt && v.hitReaction && vr < 0.999) vr = ZoneRegistry.reaction(vr);
            r = Math.min(r, vr);
        }
        return r;
    }

    /** Worst rate acting on a free position (particles, sound, camera). */
    public static double rateAt(Vec3 pos) {
        double r = 1;
        for (View v : VIEWS) r = Math.min(r, v.feltAt(pos));
        return r;
    }

    /** The view that hides this entity from the local player, if any. */
    public static View hiding(Entity e) {
        for (View v : VIEWS)
            if (v.sourceId == e.getId() && v.hideSource && v.victim()) return v;
        return null;
    }

    /** The local player's own view, if any. */
    public static View mine() {
        for (View v : VIEWS) if (v.mine()) return v;
        return null;
    }

    /** The view which is acting on the player and is not theirs, if any. */
    public static View victimOf() {
        for (View v : VIEWS) if (v.victim()) return v;
        return null;
    }

    public static View of(int sourceId) {
        for (View v : VIEWS) if (v.sourceId == sourceId) return v;
        return null;
    }

    public static boolean skip(Entity e) {
        skipAsked++;
        if (VIEWS.isEmpty()) return false;
        double rate = rateFor(e);
        // At full rate the bank is discarded, so re-entering a zone starts counting from zero.
        if (rate >= 0.999) { ACC.remove(e); return false; }
        // Worked example at rate 0.25: the bank reads 0.25, 0.5, 0.75, then 1.0. The fourth call
        // ticks and leaves the bank at 0.
        double[] acc = ACC.computeIfAbsent(e, k -> new double[1]);
        acc[0] += rate;
        if (acc[0] >= 1.0) {
            acc[0] -= 1.0;
            return false;   // this one gets to tick
        }
        return true;        // gated
    }

    public static float partial(Entity e, float partial) {
        partialAsked++;
        if (VIEWS.isEmpty()) return partial;
        // No bank means this entity was never gated, so the engine's partial is already right.
        double[] acc = ACC.get(e);
        if (acc == null) return partial;
        double rate = rateFor(e);
        // Partial = bank + partial × rate, clamped to [0, 1]. For example, bank 0.5, partial 0.4
        // and rate 0.25 give 0.6.
        return rate >= 0.999 ? partial
                : (float) Math.max(0, Math.min(1, acc[0] + partial * rate));
    }

    /** True if this particle should not simulate this frame. */
    public static boolean skipParticle(Particle p) {
        particleAsked++;
        if (VIEWS.isEmpty()) return false;
        ParticleAccessor pa = (ParticleAccessor) p;
        // Uses the position-only rate, so mobs-only views never slow particles.
        double rate = rateAt(new Vec3(pa.time$x(), pa.time$y(), pa.time$z()));
        if (rate >= 0.999) { PACC.remove(p); return false; }
        double[] acc = PACC.computeIfAbsent(p, k -> new double[1]);
        acc[0] += rate;
        if (acc[0] >= 1.0) { acc[0] -= 1.0; return false; }
        return true;
    }

    public static float particlePartial(Object particle, float partial) {
        if (VIEWS.isEmpty()) return partial;
        double[] acc = PACC.get(particle);
        // A particle with no bank is interpolated normally.
        if (acc == null) return partial;
        ParticleAccessor pa = (ParticleAccessor) particle;
        double rate = rateAt(new Vec3(pa.time$x(), pa.time$y(), pa.time$z()));
        return (float) Math.max(0, Math.min(1, acc[0] + partial * rate));
    }

    /**
     * Turn scale for the local player: the slowest rate other players' zones
     * apply where they stand, floored at 0.12.
     */
    public static double turnScale(Entity e) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (e != p || VIEWS.isEmpty()) return 1;
        double r = 1;
        for (View v : VIEWS) if (!v.mine()) r = Math.min(r, v.feltAt(p.position()));
        // The floor keeps the player able to turn even in the deepest slow.
        return Math.max(0.12, r);
    }

    /** The rate at the camera position; 1 when no view is active. */
    private static double cameraRate() {
        var cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        return VIEWS.isEmpty() ? 1.0 : rateAt(cam.getPosition());
    }

    /** Pace accumulator for {@link #weatherSkip}: banks fractional frames. */
    private static double weatherAcc;
    private static boolean weatherSkipped;

    /**
     * Banks the camera rate once per call and reports whether this weather
     * frame should be skipped.
     */
    public static boolean weatherSkip() {
        double r = cameraRate();
        // Leaving slowed air resets the weather bank and clears the skipped flag.
        if (r >= 0.999) { weatherAcc = 0; weatherSkipped = false; return false; }
        weatherAcc += r;
        // Same banking as skip(): at rate 0.25, one weather frame in four runs.
        if (weatherAcc >= 1) { weatherAcc -= 1; weatherSkipped = false; }
        else weatherSkipped = true;
        return weatherSkipped;
    }

    /** Last answer to {@link #weatherSkip}, without advancing the bank. */
    public static boolean weatherSkipping() {
        // Reads false once every view has ended, even if the last call skipped.
        return weatherSkipped && !VIEWS.isEmpty();
    }

    /** The interpolation partial for weather, paced by the camera rate. */
    public static float weatherPartial(float partial) {
        double r = cameraRate();
        return r >= 0.999 ? partial
                : (float) Math.max(0, Math.min(1, weatherAcc + partial * r));
    }

    /**
     * The rate a sound plays at: the slowest of the rate at the sound and the
     * rate other players' zones apply at the local player. A player with their
     * own zone hears sounds right at them at full rate.
     */
    public static double soundRate(double x, double y, double z, boolean relative) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return 1;
        View mine = mine();
        Vec3 at = relative ? p.position() : new Vec3(x, y, z);
        // A player with their own zone hears sounds within about 1.41 blocks of them (squared
        // distance under 2) unslowed. Relative sounds are placed at the player, so they always
        // pass this check.
        if (mine != null && at.distanceToSqr(p.position()) < 2.0) return 1;
        double r = rateAt(at);
        // Sounds are also slowed by other players' zones acting where the listener stands.
        for (View v : VIEWS) if (!v.mine()) r = Math.min(r, v.feltAt(p.position()));
        return r;
    }
}
