package com.alvevo.authcore.anim;

/**
 * Velocità e tracking dei dash, geometria senza Minecraft. Le animazioni
 * d'azione hanno distanza fissa: scalando il tratto di traslazione si
 * adatta alla distanza effettiva dal bersaglio.
 */
public final class MoveWarp {
    private MoveWarp() {}

    /**
     * Scala per coprire la distanza meno un residuo di contatto, limitata a
     * {@code maxScale}.
     *
     * @param authored   lunghezza authored del tratto di traslazione, metri
     * @param distance   distanza prevista al contatto
     * @param contactGap residuo di allineamento oltre il punto di contatto
     */
    public static float scale(float authored, float distance, float contactGap, float maxScale) {
        // A near-zero authored length would divide by almost zero, so 1 leaves the path unscaled.
        if (authored <= 1.0E-4F) return 1.0F;
        // Clamped at zero so that a target already within contactGap gives scale 0 instead of a
        // backwards move. For example, distance 5, gap 1 and authored 2 give 2, which maxScale may
        // then cap.
        float want = Math.max(distance - contactGap, 0.0F);
        return Math.min(want / authored, maxScale);
    }

    /** Posizione del bersaglio proiettata avanti nel tempo (lineare). */
    public static double predict(double position, double velocityPerTick, int ticksAhead) {
        return position + velocityPerTick * ticksAhead;
    }

    /**
     * Traiettoria della radice: per ogni tempo di animazione la distanza
     * percorsa sul piano di moto, dalla partenza. I tempi delle chiavi devono
     * essere non decrescenti.
     */
    public static final class Path {
        private final float[] time;
        private final float[] dist;

        public Path(float[] time, float[] dist) {
            if (time.length != dist.length || time.length < 2) {
                throw new IllegalArgumentException("servono almeno 2 chiavi, stessa lunghezza");
            }
            for (int i = 1; i < time.length; i++) {
                if (time[i] < time[i - 1]) {
                    throw new IllegalArgumentException("tempi non crescenti alla chiave " + i);
                }
            }
            // Copied so that later edits to the caller's arrays cannot undo the ordering checked
            // above.
            this.time = time.clone();
            this.dist = dist.clone();
        }

        public float length() {
            return dist[dist.length - 1];
        }

        public float duration() {
            return time[time.length - 1];
        }

        /** Distanza coperta al tempo {@code t}, interpolata e limitata all'estremo. */
        public float at(float t) {
            if (t <= time[0]) return dist[0];
            for (int i = 1; i < time.length; i++) {
                if (t <= time[i]) {
                    float span = time[i] - time[i - 1];
                    // Two keys at the same time form a step, and the later key's distance wins.
                    if (span <= 0.0F) return dist[i];
                    return dist[i - 1] + (dist[i] - dist[i - 1]) * (t - time[i - 1]) / span;
                }
            }
            // Past the last key, the distance holds at its final value.
            return length();
        }
    }
}
