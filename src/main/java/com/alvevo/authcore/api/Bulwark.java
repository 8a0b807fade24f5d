package com.alvevo.authcore.api;

import com.alvevo.authcore.toolkit.WardShape;
import com.alvevo.authcore.world.FxNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.level.ExplosionEvent;

/** BULWARK — wards that answer announced threats with a shape.
 *  A ward that answers holds its shape around its centre for a
 *  while; points inside a held shape are spared by explosions and
 *  by any caller that asks {@link #shelters}. */
@EventBusSubscriber(modid = "reauthcore")
public final class Bulwark {

    private Bulwark() {}

    /** Threat shapes, as wards reach them by geometry.
     *  COLUMN: horizontal circle at {@code at}, radius {@code radius}.
     *  BOLT:   distance to the line through {@code at} along {@code dir}.
     *  BLAST:  sphere at {@code at}, radius {@code radius}.
     *  FALLING: horizontal circle at {@code at}.
     *  CUT:    horizontal circle at {@code at}. */
    public enum Kind { COLUMN, BOLT, BLAST, FALLING, CUT }

    /** A threat announced by {@code source}. {@code lead} is the
     *  ticks before it lands and {@code duration} how long it lasts;
     *  an answering ward holds its shape for
     *  lead + duration + 10 ticks. */
    public record Threat(
            String source, Kind kind,
            Vec3 at, Vec3 dir,
            double radius,
            int lead,
            int duration
    ) {}

    /** Answers a threat — return the shape to hold, or null to
     *  leave the threat unanswered. */
    @FunctionalInterface
    public interface Listener {
        @Nullable WardShape threat(Ward ward, Threat threat);
    }

    /** A ward: {@code centre} is read live; {@code senseRadius} is
     *  how far it perceives; the listener answers threats. */
    public record Ward(UUID owner, String namespace,
                       Supplier<Vec3> centre, double senseRadius,
                       Listener listener) {}

    /**
     * Wards per dimension in a plain map, changed by raise and lower with no locking, so callers
     * stay on the server thread.
     */
    private static final Map<ResourceKey<Level>, List<Ward>>
            WARDS = new HashMap<>();
    /**
     * The centre is copied when the ward answers, so a hold stays put even if the ward's live
     * centre moves later. The shape is tested with the point as an offset from that centre.
     */
    private record Hold(Vec3 centre, WardShape shape, long until) {
        boolean covers(Vec3 p) {
            return shape.holds(p.x - centre.x,
                    p.y - centre.y, p.z - centre.z);
        }
    }
    private static final Map<ResourceKey<Level>, List<Hold>>
            HOLDS = new HashMap<>();

    /** Raise a ward in the level. */
    public static Ward raise(ServerLevel level, UUID owner,
                             String namespace,
                             Supplier<Vec3> centre, double senseRadius,
                             Listener listener) {
        Ward ward = new Ward(owner, namespace, centre,
                senseRadius, listener);
        WARDS.computeIfAbsent(level.dimension(),
                k -> new ArrayList<>()).add(ward);
        return ward;
    }

    /**
     * Removes the first ward equal to the given one; record equality compares all components.
     * Lowering a ward never raised does nothing.
     */
    public static void lower(ServerLevel level, Ward ward) {
        List<Ward> wards = WARDS.get(level.dimension());
        if (wards != null) wards.remove(ward);
    }

    /** Offer a threat to every ward of the level that can reach it,
     *  except wards of the threat's own namespace. Each answered
     *  shape is held for {@code lead + duration + 10} ticks and
     *  sent to clients as a "ward" effect. */
    public static void warn(ServerLevel level, Threat threat) {
        List<Ward> wards = WARDS.get(level.dimension());
        if (wards == null) return;
        // Iterating a copy lets a listener raise or lower wards during the warning without a
        // ConcurrentModificationException.
        for (Ward ward : List.copyOf(wards)) {
            // A ward never answers a threat whose source string equals its own namespace.
            if (ward.namespace.equals(threat.source)) continue;
            if (!reaches(ward, threat)) continue;

            WardShape answer = ward.listener.threat(ward, threat);
            if (answer == null) continue;

            // For example, lead 20 and duration 40 give a hold of 70 ticks.
            int total = threat.lead + threat.duration + 10;
            // Read once, so the hold and the client effect use the same point.
            Vec3 c = ward.centre.get();
            hold(level, c, answer, total);
            FxNetwork.sendNamed(level, "ward", c, 512.0,
                    answer.kind(), (float) answer.a(), (float) answer.b(),
                    (float) answer.c(), (float) answer.d(), total);
        }
    }

    /** Hold a shape around a point for the given ticks. */
    public static void hold(ServerLevel level, Vec3 centre,
                            WardShape shape, int ticks) {
        HOLDS.computeIfAbsent(level.dimension(),
                k -> new ArrayList<>())
                .add(new Hold(centre, shape,
                        level.getGameTime() + ticks));
    }

    /** Is this point inside a live hold? Expired holds are dropped. */
    public static boolean shelters(ServerLevel level, Vec3 p) {
        List<Hold> holds = HOLDS.get(level.dimension());
        if (holds == null || holds.isEmpty()) return false;
        long now = level.getGameTime();
        // A hold survives through its until tick and ends on the next one. Expired holds are only
        // pruned here, when someone asks.
        holds.removeIf(h -> h.until < now);
        for (Hold h : holds) if (h.covers(p)) return true;
        return false;
    }

    /** Coordinate form of {@link #shelters}. */
    public static boolean spares(ServerLevel level,
                                 double x, double y, double z) {
        return shelters(level, new Vec3(x, y, z));
    }

    /** Explosions leave sheltered entities and block centres alone. */
    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        // This only skips levels that never had a hold. An emptied list still leaves its key, and
        // then shelters returns early.
        if (HOLDS.isEmpty()) return;
        e.getAffectedEntities().removeIf(who ->
                shelters(level, who.position()));
        // Each block is tested at its centre, for example block 3,64,-2 at 3.5,64.5,-1.5.
        e.getAffectedBlocks().removeIf(p -> spares(level,
                p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5));
    }

    /**
     * A ward reaches a threat when its sense radius plus the threat radius covers the distance.
     * Sense 8 and threat 3 reach anything within 11.
     */
    private static boolean reaches(Ward ward, Threat t) {
        Vec3 c = ward.centre.get();
        double r = ward.senseRadius + t.radius;
        return switch (t.kind) {
            // Perpendicular distance from the ward centre to the threat's line, measured in full
            // 3D.
            case BOLT -> WardShape.toLine(c.x, c.y, c.z,
                    t.at.x, t.at.y, t.at.z,
                    t.dir.x, t.dir.y, t.dir.z) <= r;
            case BLAST -> c.distanceTo(t.at) <= r;
            // COLUMN, FALLING, CUT: horizontal circle at `at`
            default -> Math.hypot(c.x - t.at.x,
                    c.z - t.at.z) <= r;
        };
    }
}
