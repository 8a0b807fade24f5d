package com.alvevo.authcore.anim;

/**
 * Miscelazione tra il posare il modello in yaw del busto e quello in
 * {@code allY}. Più il pitch è verticale più il peso su {@code allY} cresce,
 * fino a posare tutto in {@code allY} a ±90.
 */
public final class AimBlend {

    private AimBlend() {}

    /** Peso [0,1] verso {@code allY}: 0 a pitch 0, 1 da ±90 in su. */
    public static float weight(float pitchDeg) {
        // Linear in |pitch|, so 45 degrees gives 0.5, and anything beyond ±90 clamps to 1.
        return Math.min(Math.abs(pitchDeg) / 90.0F, 1.0F);
    }

    /** Interpolazione componente per componente tra due pose. */
    public static float[] blend(float[] base, float[] other, float w) {
        if (base.length != other.length) {
            throw new IllegalArgumentException("pose di lunghezza diversa");
        }
        float[] out = new float[base.length];
        for (int i = 0; i < out.length; i++) {
            // w is not clamped here: 0 returns base, 1 returns other, and values outside [0,1]
            // extrapolate.
            out[i] = base[i] + (other[i] - base[i]) * w;
        }
        return out;
    }

    /**
     * Controrotazione Y di thigh (sx, dx): la differenza fra mirino e busto,
     * ridotta in [-180, 180) gradi, con segni opposti per le due gambe.
     *
     * @param bodyYaw  yaw del busto
     * @param headYaw  yaw del mirino
     * @param pitchDeg pitch del mirino: la controrotazione cala linearmente
     *                 fino a zero a ±90
     */
    public static float[] counterYaw(float bodyYaw, float headYaw, float pitchDeg) {
        float w = (90.0F - Math.min(Math.abs(pitchDeg), 90.0F)) / 90.0F;
        // Adding 540 before the second modulo keeps the result non-negative for any difference.
        // For example, head 350 and body 10 give 340, which becomes -20.
        float signed = ((headYaw - bodyYaw) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return new float[]{-signed * w, signed * w};
    }
}
