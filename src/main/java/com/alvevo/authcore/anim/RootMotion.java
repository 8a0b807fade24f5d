package com.alvevo.authcore.anim;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Muove la radice del personaggio lungo una {@link MoveWarp.Path}, dal tick
 * server. Finché la corsa è attiva la velocità orizzontale viene riscritta a
 * ogni tick, a fine tick, per portare l'entità nel punto voluto della
 * traiettoria; la velocità verticale resta quella corrente.
 */
@Mod.EventBusSubscriber(modid = "reauthcore")
public final class RootMotion {
    private static final class Run {
        final net.minecraft.world.entity.Entity entity;
        final MoveWarp.Path path;
        final java.util.function.Supplier<Vec3> target;
        final float radius;
        final float cap;
        final int trackTicks;

        /**
         * Path distances are measured from origin along dir. dir starts as the facing derived from
         * yaw and is replaced while tracking.
         */
        final Vec3 origin;
        Vec3 dir;
        float scale = 1.0F;
        int t;

        Run(net.minecraft.world.entity.Entity e, MoveWarp.Path p,
            java.util.function.Supplier<Vec3> target, float radius, float cap, int trackTicks) {
            this.entity = e;
            this.path = p;
            this.target = target;
            this.radius = radius;
            this.cap = cap;
            this.trackTicks = trackTicks;
            origin = e.m_20182_();
            double yaw = Math.toRadians(e.m_146908_());
            dir = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        }
    }

    private static final Map<UUID, Run> RUNS = new ConcurrentHashMap<>();

    private RootMotion() {}

    /**
     * Avvia la corsa. Per i primi {@code trackTicks} tick dal via la direzione
     * segue il bersaglio e la lunghezza si adatta alla sua distanza; dopo
     * restano fisse.
     */
    public static void start(net.minecraft.world.entity.Entity e, MoveWarp.Path path,
                             java.util.function.Supplier<Vec3> target, float radius, float cap,
                             int trackTicks) {
        // Keyed by entity UUID, so a new start for the same entity replaces the run already in
        // progress.
        RUNS.put(e.m_20148_(), new Run(e, path, target, radius, cap, trackTicks));
    }

    public static void cancel(net.minecraft.world.entity.Entity e) {
        RUNS.remove(e.m_20148_());
    }

    public static boolean active(net.minecraft.world.entity.Entity e) {
        return RUNS.containsKey(e.m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent ev) {
        // Only the END phase is handled, so each run advances once per server tick.
        if (ev.phase != TickEvent.Phase.END || RUNS.isEmpty()) return;
        Iterator<Run> it = RUNS.values().iterator();
        while (it.hasNext()) {
            Run r = it.next();
            // Runs that fail either entity check are removed through the iterator, which the
            // concurrent map allows during iteration.
            if (!r.entity.m_6084_() || r.entity.m_213877_()) {
                it.remove();
                continue;
            }
            // tracking: durante i primi tick direzione e scala seguono il bersaglio
            Vec3 tp = r.target == null ? null : r.target.get();
            // Tracking measures from origin, not the current position, so the path still starts
            // where the run began. A null supplier or a null target keeps the last dir and scale.
            if (tp != null && r.t < r.trackTicks) {
                Vec3 flat = new Vec3(tp.f_82479_ - r.origin.f_82479_, 0.0, tp.f_82481_ - r.origin.f_82481_);
                double d = flat.m_82553_();
                // A target almost straight above or below origin would give a zero-length
                // direction, so the previous dir and scale are kept.
                if (d > 0.001) {
                    r.dir = flat.m_82490_(1.0 / d);
                    r.scale = MoveWarp.scale(r.path.length(), (float) d, r.radius, r.cap);
                }
            }
            // t advances before sampling, so the first tick aims at path.at(1).
            r.t++;
            Vec3 want = r.origin.m_82549_(r.dir.m_82490_(r.path.at(r.t) * r.scale));
            Vec3 now = r.entity.m_20182_();
            // velocità orizzontale che porta dalla posizione attuale a quella voluta
            Vec3 v = r.entity.m_20184_();
            // The horizontal velocity is the whole remaining gap to the wanted point, so any
            // shortfall on one tick is made up on the next. Vertical velocity passes through
            // unchanged.
            r.entity.m_20334_(want.f_82479_ - now.f_82479_, v.f_82480_, want.f_82481_ - now.f_82481_);
            r.entity.f_19864_ = true;
            // The run ends once the tick count reaches the path's last key time.
            if (r.t >= r.path.duration()) it.remove();
        }
    }
}
