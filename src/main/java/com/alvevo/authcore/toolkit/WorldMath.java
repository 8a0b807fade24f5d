package com.alvevo.authcore.toolkit;

public final class WorldMath {

    private WorldMath() {
    }

    /**
     * 0→1 realm-separation envelope over progress {@code 0..1}: hold at zero, linear rise,
     * smoothstep to full, short hold, then smoothstep back to zero.
     */
    public static float separation(float progress) {
        float t = progress;
        if (t < 0.2F) {
            return 0.0F;                                                            // one shared world
        }
        if (t < 0.5F) {
            // Rises linearly to 0.15 at progress 0.5.
            return 0.15F * ((t - 0.2F) / 0.3F);                                     // first fractures
        }
        if (t < 0.8F) {
            float k = (t - 0.5F) / 0.3F;
            // Smoothstep from 0.15 to 1 by progress 0.8, continuous with the linear segment.
            return 0.15F + 0.85F * k * k * (3.0F - 2.0F * k);                       // accelerating separation
        }
        if (t < 0.84F) {
            return 1.0F;                                                            // full separation hold
        }
        float k = (t - 0.84F) / 0.16F;
        // Smoothstep from 1 at 0.84 down to 0 at progress 1.
        return 1.0F - (k * k * (3.0F - 2.0F * k));                                  // resist and recapture
    }

    /**
     * Reach clamp: returns {@code reach / distance} when {@code (dx,dz)} sits beyond {@code reach}
     * radius, else {@code 1} (point is already inside reach). Callers multiply their delta by the
     * result. Guards the zero-length case to {@code 1}.
     */
    public static double reachScale(double dx, double dz, double reach) {
        double d = Math.sqrt(dx * dx + dz * dz);
        // The small-distance guard avoids dividing by nearly zero when reach is zero or negative.
        // For (6, 8) with reach 5, d is 10 and the scale is 0.5.
        return (d <= reach || d < 1.0e-6) ? 1.0 : reach / d;
    }

    /** Packet count: ceil(total/perPacket). */
    public static int packets(int total, int perPacket) {
        // perPacket must be positive. For example, 10 items at 4 per packet gives 3.
        return total <= 0 ? 0 : (total + perPacket - 1) / perPacket;
    }

    /** Fade-in/out scale over progress {@code 0..1} with the given fade fractions. */
    public static float envelope(float progress01, float inFrac, float outFrac) {
        // Product of a fade-in ramp and a fade-out ramp, with fractions floored at 0.001 so they
        // never divide by zero. Progress 0.05 with inFrac 0.1 gives 0.5; callers keep progress
        // within 0..1, since values outside go negative.
        return Math.min(1F, progress01 / Math.max(inFrac, 0.001F)) * Math.min(1F, (1F - progress01) / Math.max(outFrac, 0.001F));
    }
}
