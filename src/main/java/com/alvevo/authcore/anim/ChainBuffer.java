package com.alvevo.authcore.anim;

/**
 * Il ritardo della coda. Memorizza quanto il giocatore gira il corpo fra un
 * tick e l'altro e restituisce il ritardo in rotazione, che un renderer
 * applica gradualmente al posto della rotazione istantanea del corpo.
 * Integra ogni delta a se stessa, limita in {@code [-max, max]} e, dopo
 * {@code hold} tick senza rotazione, la riporta a zero a passi di
 * {@code decay} (convergenza senza oscillazione).
 *
 * <p>Indipendente da Minecraft: la coda è solo un algoritmo.
 */
public final class ChainBuffer {
    private final float max;
    private final float decay;
    private final float divisor;
    private final int hold;

    private float value;
    private float prev;
    private int held;

    /**
     * @param max       limite in gradi
     * @param holdTicks tick fermo prima di sgonfiare
     * @param decayDeg  gradi persi per tick una volta sgonfio
     * @param lag       divisore applicato a ogni delta di rotazione prima di
     *                  accumularlo (minimo {@code 0.01})
     */
    public ChainBuffer(float max, int holdTicks, float decayDeg, float lag) {
        this.max = max;
        this.hold = holdTicks;
        this.decay = decayDeg;
        // The floor keeps the division in tick finite when lag is zero or negative.
        this.divisor = Math.max(lag, 0.01F);
    }

    /**
     * Avanza di un tick.
     *
     * @param yaw     rotazione corrente del corpo (gradi)
     * @param lastYaw rotazione del tick precedente
     */
    public void tick(float yaw, float lastYaw) {
        // prev is taken before value changes, so angle() interpolates from the last tick's value
        // to this one.
        prev = value;
        // Wrapped to [-180, 180) so that crossing the ±180 seam counts as a small turn. For
        // example, lastYaw 179 and yaw -179 give -2.
        float delta = ((lastYaw - yaw) % 360.0F + 540.0F) % 360.0F - 180.0F;
        if (Math.abs(delta) > 0.01F) {
            value = Math.max(-max, Math.min(max, value + delta / divisor));
            held = 0;
        } else if (value != 0.0F && ++held > hold) {
            value = Math.abs(value) <= decay ? 0.0F : value - Math.signum(value) * decay;
        }
    }

    /** Rotazione della coda al tempo animato. */
    public float angle(float partialTick) {
        return prev + (value - prev) * partialTick;
    }

    /**
     * Quota di {@link #angle(float)} distribuita su {@code n} segmenti uguali
     * (per le vertebre: somma parziale a ogni segmento, punta piena in fondo).
     */
    public float segment(int n, float partialTick) {
        return angle(partialTick) / Math.max(n, 1);
    }

    /**
     * Quota di {@link #angle(float)} per il segmento {@code i} di {@code n},
     * con peso crescente linearmente verso la punta (da 1 a 2); la somma sui
     * segmenti dà l'angolo pieno.
     */
    public float wave(int i, int n, float partialTick) {
        if (n <= 1) return angle(partialTick);
        // Weights run from 1 at the base to 2 at the tip, and their mean is 1.5. Dividing by n*1.5
        // makes the n shares add up to angle(). With n=3 the weights 1, 1.5 and 2 are each divided
        // by 4.5.
        float w = 1.0F + (float) i / (n - 1);
        float sum = n * 1.5F;
        return angle(partialTick) * w / sum;
    }
}
