package com.alvevo.authcore.voxel;

import java.util.BitSet;
import java.util.function.Predicate;

/**
 * Il cronoprogramma della rigenerazione: un ciclo di {@value #TOTAL_TICKS} tick con tre strati
 * sequenziali.
 *
 * <ul>
 *   <li><b>Ossa</b>, ticks {@code [0, 8)};</li>
 *   <li><b>Carne</b>, ticks {@code [8, 21)};</li>
 *   <li><b>Guscio</b>, ticks {@code [21, 48)}.</li>
 * </ul>
 *
 * Dentro uno strato i voxel si accendono secondo un {@link Noise} per-voxel; le parti partono
 * scaglionate ({@link #PART_STAGGER}).
 */
public final class RegenSchedule {

    /** Tick per lo strato delle ossa. */
    public static final int BONE_TICKS = 8;
    /** Tick per lo strato della carne. */
    public static final int FLESH_TICKS = 13;
    /** Tick per lo strato del guscio. */
    public static final int SHELL_TICKS = 27;
    /** La durata complessiva del ciclo: 8 + 13 + 27. */
    public static final int TOTAL_TICKS = BONE_TICKS + FLESH_TICKS + SHELL_TICKS;

    /** Ritardo di partenza di ogni parte, come frazione dello strato, per posizione d'ordine. */
    public static final float PART_STAGGER = 0.1F;
    /** Ampiezza della variazione del fronte, in voxel. */
    public static final double FRONT_JITTER_VOXELS = 2.0;

    /** Lo strato in lavorazione a un dato tick. */
    public enum Layer { BONE, FLESH, SHELL, DONE }

    /** Rumore per-voxel usato come soglia di accensione. */
    @FunctionalInterface
    public interface Noise {
        double at(int voxel);
    }

    private RegenSchedule() {}

    /** Lo strato attivo a {@code tick}: prima del ciclo le ossa, dopo il ciclo {@code DONE}. */
    public static Layer layerAt(int tick) {
        // Out-of-range ticks are clamped: negative gives BONE, 48 or more gives DONE.
        if (tick < 0 || tick >= TOTAL_TICKS) return tick < 0 ? Layer.BONE : Layer.DONE;
        if (tick < BONE_TICKS) return Layer.BONE;
        if (tick < BONE_TICKS + FLESH_TICKS) return Layer.FLESH;
        return Layer.SHELL;
    }

    /** L'avanzamento dentro lo strato attivo a {@code tick}, fino a {@code 1} all'ultimo tick. */
    public static float progressAt(int tick) {
        return switch (layerAt(tick)) {
            // The +1 makes the last tick of a layer reach exactly 1. For example, tick 7 gives
            // 8/8, and tick 8 starts flesh at 1/13.
            case BONE -> (tick + 1) / (float) BONE_TICKS;
            case FLESH -> (tick - BONE_TICKS + 1) / (float) FLESH_TICKS;
            case SHELL -> (tick - BONE_TICKS - FLESH_TICKS + 1) / (float) SHELL_TICKS;
            case DONE -> 1.0F;
        };
    }

    /**
     * Accende in {@code current} i bit di {@code target} il cui rumore è sotto {@code progress};
     * quelli già accesi restano. A {@code 1} li accende tutti.
     *
     * @return quanti bit sono stati accesi
     */
    public static int fillTo(BitSet current, BitSet target, float progress, Noise noise) {
        // At full progress the noise is skipped; the cardinality difference counts only the newly
        // set bits.
        if (progress >= 1.0F) {
            int prima = current.cardinality();
            current.or(target);
            return current.cardinality() - prima;
        }
        int accesi = 0;
        for (int i = target.nextSetBit(0); i >= 0; i = target.nextSetBit(i + 1)) {
            // The comparison is strict, so noise equal to progress stays off. Bits outside target
            // are never set, and bits of current outside target are left alone.
            if (!current.get(i) && noise.at(i) < progress) {
                current.set(i);
                accesi++;
            }
        }
        return accesi;
    }

    /** L'avanzamento di una parte, partita in ritardo secondo il suo ordine. */
    public static float partProgress(float layerProgress, int partOrder) {
        return partProgressFrom(layerProgress, partOrder * PART_STAGGER);
    }

    /**
     * L'avanzamento di una parte che parte alla quota {@code start} dello strato e finisce con
     * esso, limitato a {@code [0, 1]}.
     */
    public static float partProgressFrom(float layerProgress, float start) {
        // A start of 1 or more keeps the part at 0 until the layer completes, then jumps it to 1.
        // For example, a start of 0.3 at layer progress 0.65 gives 0.5.
        if (start >= 1.0F) return layerProgress >= 1.0F ? 1.0F : 0.0F;
        return Math.min(1.0F, Math.max(0.0F, (layerProgress - start) / (1.0F - start)));
    }

    /** Il ritardo relativo di una riga nel fronte, con una variazione data da {@code hash}, in {@code [0, 1]}. */
    public static double frontLateness(int row, int rows, double hash) {
        // A hash in [0, 1] moves the row by up to one row either way. For example, row 2 of 8 with
        // hash 0.5 gives 2.5/8, or 0.3125.
        double jitter = (hash - 0.5) * 2.0;
        return Math.min(1.0, Math.max(0.0, (row + 0.5 + jitter) / rows));
    }

    /** Il primo tick dello strato. */
    public static int startOf(Layer layer) {
        return switch (layer) {
            case BONE -> 0;
            case FLESH -> BONE_TICKS;
            case SHELL -> BONE_TICKS + FLESH_TICKS;
            case DONE -> TOTAL_TICKS;
        };
    }

    /** Lo strato che segue. */
    public static Layer next(Layer layer) {
        return switch (layer) {
            case BONE -> Layer.FLESH;
            case FLESH -> Layer.SHELL;
            case SHELL, DONE -> Layer.DONE;
        };
    }

    /**
     * A partire da {@code tick}, salta all'inizio dello strato successivo finché lo strato
     * corrente risulta già completo.
     */
    public static int skipComplete(int tick, Predicate<Layer> complete) {
        Layer layer = layerAt(tick);
        // Each step jumps to the next layer's start, so the loop ends by tick 48 at most. The
        // predicate is never tested with DONE.
        while (layer != Layer.DONE && complete.test(layer)) {
            tick = startOf(next(layer));
            layer = layerAt(tick);
        }
        return tick;
    }
}
