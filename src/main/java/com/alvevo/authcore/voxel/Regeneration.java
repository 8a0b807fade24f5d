/*
 * Runs timed regeneration of voxel bodies. start records one run per body ID in a concurrent map,
 * and tickAll advances every run on each call. For each run, the growth order is computed once: a
 * seed part, plus a delay for each part taken from its distance along LEGAMI. RegenSchedule is
 * then used to skip layers that are already full and to fill the current shell, flesh or bone
 * layer using row-based noise, after which the body is synced. When the schedule reaches DONE, the
 * blood is cleared and the run is removed; runs whose body no longer exists are dropped, and
 * cancel removes a run at any point.
 */
package com.alvevo.authcore.voxel;

import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelDamageManager;
import com.alvevo.authcore.voxel.common.VoxelDamageState;

import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

public final class Regeneration {
    /**
     * Keyed by body ID. tickAll rewrites and removes entries while iterating, which
     * ConcurrentHashMap's weakly consistent iterators allow.
     */
    private static final Map<UUID, Stato> IN_CORSO = new ConcurrentHashMap<>();

    /**
     * tick is the raw counter, which is multiplied by speed to get the schedule tick. skip is null
     * when no parts are excluded, and ordine stays null until the first tickAll computes it.
     */
    private record Stato(int tick, float speed, EnumSet<VoxelBodyPart> skip, Ordine ordine) {
    }

    /**
     * ritardo is indexed by part ordinal. bustoDalBasso reverses the torso's row order in rowOf.
     */
    private record Ordine(float[] ritardo, boolean bustoDalBasso) {
    }

    // Collegamenti tra le parti del corpo, con il peso della distanza tra le due.
    private static final Object[][] LEGAMI = {
            {VoxelBodyPart.HEAD, VoxelBodyPart.BODY, 1.5F},
            {VoxelBodyPart.BODY, VoxelBodyPart.RIGHT_ARM, 1.0F},
            {VoxelBodyPart.BODY, VoxelBodyPart.LEFT_ARM, 1.0F},
            {VoxelBodyPart.BODY, VoxelBodyPart.RIGHT_LEG, 1.0F},
            {VoxelBodyPart.BODY, VoxelBodyPart.LEFT_LEG, 1.0F},
            {VoxelBodyPart.RIGHT_LEG, VoxelBodyPart.LEFT_LEG, 1.0F}};
    /**
     * Delay per unit of distance: a part 2.5 away gets 0.5, capped at 0.9 in ordine.
     */
    private static final float PASSO = 0.2F;
    /**
     * If the head is less formed than this fraction, the seed moves off the head.
     */
    private static final float TESTA_C_E = 0.25F;

    private static Ordine ordine(VoxelDamageState state) {
        VoxelBodyPart seme = VoxelBodyPart.HEAD;
        // The seed becomes the part with the most voxels present. The strict > keeps the earliest
        // part in enum order on ties.
        if (quanto(state, VoxelBodyPart.HEAD) < TESTA_C_E) {
            int piu = -1;
            for (VoxelBodyPart part : VoxelBodyPart.values()) {
                int ci = state.shell(part).cardinality() + state.flesh(part).cardinality()
                        + state.skeleton(part).cardinality();
                if (ci > piu) {
                    piu = ci;
                    seme = part;
                }
            }
        }
        // Distanza minima (Dijkstra) dal seme lungo i legami; il ritardo di
        // ogni parte cresce con la sua distanza.
        float[] d = new float[VoxelBodyPart.values().length];
        // Every part starts unreached; a part not joined to the seed through LEGAMI keeps
        // MAX_VALUE and ends with the capped delay of 0.9.
        Arrays.fill(d, Float.MAX_VALUE);
        d[seme.ordinal()] = 0F;
        Set<VoxelBodyPart> fatti = EnumSet.noneOf(VoxelBodyPart.class);
        // Each pass settles the closest unsettled part and relaxes its links in both directions,
        // so the loop runs once per part.
        while (fatti.size() < d.length) {
            VoxelBodyPart ora = null;
            for (VoxelBodyPart part : VoxelBodyPart.values()) {
                if (!fatti.contains(part) && (ora == null || d[part.ordinal()] < d[ora.ordinal()])) {
                    ora = part;
                }
            }
            fatti.add(ora);
            for (Object[] l : LEGAMI) {
                VoxelBodyPart a = (VoxelBodyPart) l[0];
                VoxelBodyPart b = (VoxelBodyPart) l[1];
                VoxelBodyPart altro = a == ora ? b : (b == ora ? a : null);
                if (altro != null) {
                    d[altro.ordinal()] = Math.min(d[altro.ordinal()], d[ora.ordinal()] + (Float) l[2]);
                }
            }
        }
        float[] ritardo = new float[d.length];
        for (int i = 0; i < d.length; i++) {
            // With a HEAD seed, BODY at 1.5 gets 0.3 and each arm and leg at 2.5 gets 0.5. With a
            // RIGHT_LEG seed, LEFT_LEG and BODY get 0.2, the arms 0.4 and HEAD 0.5.
            ritardo[i] = Math.min(0.9F, d[i] * PASSO);
        }
        // A leg seed sets bustoDalBasso, which reverses the torso's row order in rowOf.
        boolean dalBasso = seme == VoxelBodyPart.RIGHT_LEG || seme == VoxelBodyPart.LEFT_LEG;
        return new Ordine(ritardo, dalBasso);
    }

    // Quanto è già formata una porzione, 0..1.
    private static float quanto(VoxelDamageState state, VoxelBodyPart part) {
        int ci = state.shell(part).cardinality() + state.flesh(part).cardinality()
                + state.skeleton(part).cardinality();
        int tutto = part.createFreshShellMask().cardinality() + part.createFreshFleshMask().cardinality()
                + part.skeletonMask().cardinality();
        // Counts present bits against all bits of the fresh masks. A part with empty masks counts
        // as fully formed, so a head with no target voxels keeps the seed on the head.
        return tutto <= 0 ? 1F : (float) ci / (float) tutto;
    }

    private Regeneration() {
    }

    public static void start(UUID bodyId, float speed) {
        start(bodyId, speed, null);
    }

    public static void start(UUID bodyId, float speed, EnumSet<VoxelBodyPart> skip) {
        // Replaces any run already under way for the ID and restarts from tick 0. A non-positive
        // speed becomes 1, and skip is copied, so later changes to the caller's set don't reach
        // the run.
        IN_CORSO.put(bodyId, new Stato(0, speed <= 0F ? 1F : speed,
                skip == null || skip.isEmpty() ? null : EnumSet.copyOf(skip), null));
    }

    public static boolean isRunning(UUID bodyId) {
        return IN_CORSO.containsKey(bodyId);
    }

    public static void cancel(UUID bodyId) {
        IN_CORSO.remove(bodyId);
    }

    public static Map<UUID, Integer> statusSnapshot() {
        Map<UUID, Integer> snapshot = new LinkedHashMap<>();
        for (Map.Entry<UUID, Stato> voce : IN_CORSO.entrySet()) {
            Stato stato = voce.getValue();
            // Reports the speed-scaled schedule tick: raw 10 at speed 1.5 gives 15.
            snapshot.put(voce.getKey(), Math.round(stato.tick() * stato.speed()));
        }
        return snapshot;
    }

    public static void tickAll(MinecraftServer server) {
        if (IN_CORSO.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, Stato> voce : IN_CORSO.entrySet()) {
            UUID id = voce.getKey();
            Stato stato = voce.getValue();
            if (!VoxelDamageManager.existsAsAnyId(server, id)) {
                IN_CORSO.remove(id);
                continue;
            }
            int tick = Math.round(stato.tick() * stato.speed());
            VoxelDamageState state = VoxelDamageManager.serverState(id);
            // The order is computed on the first tick and stored in the run's Stato below, so the
            // seed and delays stay fixed for the whole run even as the body fills in.
            Ordine ordine = stato.ordine() != null ? stato.ordine() : ordine(state);
            // Salta in avanti oltre gli strati già completi e riallinea il tick
            // grezzo alla velocità.
            int raw = stato.tick();
            int skipped = RegenSchedule.skipComplete(tick, layer -> layerComplete(state, layer));
            if (skipped != tick) {
                tick = skipped;
                // ceil keeps raw × speed at or past skipped; for example, skipped 40 at speed 3
                // gives raw 14, that is tick 42.
                raw = (int) Math.ceil(skipped / stato.speed());
            }
            // A speed above 1 can step over the last tick of one or more layers: each is finished first.
            RegenSchedule.Layer prima = RegenSchedule.layerAt(Math.round((raw - 1) * stato.speed()));
            while (prima != RegenSchedule.layerAt(tick) && prima != RegenSchedule.Layer.DONE) {
                avanza(state, RegenSchedule.startOf(RegenSchedule.next(prima)) - 1, stato.skip(), ordine);
                prima = RegenSchedule.next(prima);
            }
            // DONE is final: blood is cleared, the run is removed and the body synced once more,
            // with no further growth.
            if (RegenSchedule.layerAt(tick) == RegenSchedule.Layer.DONE) {
                state.clearBlood();
                IN_CORSO.remove(id);
                sync(server, id);
                continue;
            }
            avanza(state, tick, stato.skip(), ordine);
            sync(server, id);
            // setValue writes through to the map. Storing raw + 1 moves the schedule on by speed
            // at the next call.
            voce.setValue(new Stato(raw + 1, stato.speed(), stato.skip(), ordine));
        }
    }

    /**
     * Reverses the row order for the head always, and for the torso only in a leg-seeded run; rows
     * of other parts pass through unchanged.
     */
    private static int rowOf(VoxelBodyPart part, int y, boolean bustoDalBasso) {
        if (part == VoxelBodyPart.BODY && bustoDalBasso) {
            return part.sizeY() - 1 - y;
        }
        return part == VoxelBodyPart.HEAD ? part.sizeY() - 1 - y : y;
    }

    private static void avanza(VoxelDamageState state, int tick, EnumSet<VoxelBodyPart> skip, Ordine ordine) {
        // partProgressFrom turns this global progress into each part's own progress using its
        // delay, so parts farther from the seed start later. Parts with no progress yet are left
        // untouched.
        float p = RegenSchedule.progressAt(tick);
        RegenSchedule.Layer strato = RegenSchedule.layerAt(tick);
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            if (skip != null && skip.contains(part)) {
                continue;
            }
            float pp = RegenSchedule.partProgressFrom(p, ordine.ritardo()[part.ordinal()]);
            if (pp <= 0F) {
                continue;
            }
            RegenSchedule.Noise noise = i -> noiseFor(part, i, ordine.bustoDalBasso());
            switch (strato) {
                case SHELL -> RegenSchedule.fillTo(state.shell(part), part.createFreshShellMask(), pp, noise);
                case FLESH -> RegenSchedule.fillTo(state.flesh(part), part.createFreshFleshMask(), pp, noise);
                case BONE -> RegenSchedule.fillTo(state.skeleton(part), part.skeletonMask(), pp, noise);
                // DONE, or any other layer, fills nothing.
                default -> {
                }
            }
        }
    }

    // true quando lo strato è già pieno in tutte le parti; per gli altri strati sempre true.
    private static boolean layerComplete(VoxelDamageState state, RegenSchedule.Layer layer) {
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            BitSet target;
            BitSet current;
            switch (layer) {
                case SHELL -> {
                    target = part.createFreshShellMask();
                    current = state.shell(part);
                }
                case FLESH -> {
                    target = part.createFreshFleshMask();
                    current = state.flesh(part);
                }
                case BONE -> {
                    target = part.skeletonMask();
                    current = state.skeleton(part);
                }
                default -> {
                    return true;
                }
            }
            // Clones the target so that andNot leaves it intact. Bits in current that lie outside
            // the target never make a layer incomplete.
            BitSet missing = (BitSet) target.clone();
            missing.andNot(current);
            if (!missing.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static double noiseFor(VoxelBodyPart part, int index, boolean bustoDalBasso) {
        // The index is read with x varying fastest, so index / sizeX gives the row, wrapped by
        // sizeY. The row, after rowOf's flip, and a per-voxel hash feed frontLateness.
        int y = (index / part.sizeX()) % part.sizeY();
        return RegenSchedule.frontLateness(rowOf(part, y, bustoDalBasso), part.sizeY(),
                VoxelDamageState.normalizedHashFor(part, index));
    }

    private static void sync(MinecraftServer server, UUID id) {
        VoxelDamageManager.syncByAnyId(server, id);
    }
}
