package com.alvevo.authcore.cinema;

/**
 * Matematica della cinepresa: curve di easing, spline, angoli e rumore. Tutto statico, senza stato,
 * con la convenzione di Minecraft per gli angoli (yaw 0 guarda verso +Z, pitch positivo in basso).
 */
public final class CinemaMath {
    private CinemaMath() {
    }

    /**
     * Easing by name: linear, or in/out/inOut + Sine, Quad or Cubic (e.g. "inOutSine"). t is
     * clamped to 0..1, so a ratio past the end reads as the end. An unknown name eases like the
     * script default, inOutSine.
     */
    public static double ease(String name, double t) {
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        if (name == null) name = "inOutSine";
        return switch (name) {
            case "linear" -> t;
            case "inSine" -> 1 - Math.cos(t * Math.PI / 2);
            case "outSine" -> Math.sin(t * Math.PI / 2);
            case "inQuad" -> t * t;
            case "outQuad" -> 1 - (1 - t) * (1 - t);
            case "inOutQuad" -> t < 0.5 ? 2 * t * t : 1 - Math.pow(-2 * t + 2, 2) / 2;
            case "inCubic" -> t * t * t;
            case "outCubic" -> 1 - Math.pow(1 - t, 3);
            case "inOutCubic" -> t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;
            default -> -(Math.cos(Math.PI * t) - 1) / 2;
        };
    }

    /**
     * A signed bend of t in 0..1, with curve(0) = 0 and curve(1) = 1. Bias 0 is linear; a positive
     * bias starts fast and settles (1 - (1-t)^p), a negative one starts slow (t^p), with
     * p = 1 + 2|bias|. The zoom defaults 0.5 in and -0.4 out give p = 2 and p = 1.8.
     */
    public static double curve(double t, float bias) {
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        double p = 1 + 2 * Math.abs(bias);
        return bias >= 0 ? 1 - Math.pow(1 - t, p) : Math.pow(t, p);
    }

    /**
     * Turns an offset local to a yaw (right, up, forward) into a world offset {x, y, z}. Forward is
     * (-sin yaw, 0, cos yaw) and right is its right-hand side, (-cos yaw, 0, -sin yaw).
     */
    public static double[] local(float yaw, double right, double up, double fwd) {
        double r = Math.toRadians(yaw);
        double sin = Math.sin(r), cos = Math.cos(r);
        return new double[]{-sin * fwd - cos * right, up, cos * fwd - sin * right};
    }

    /**
     * Uniform Catmull-Rom spline through every point, first to last, with t over the whole path:
     * with n points each of the n-1 spans takes an equal share of t. The end points are repeated
     * for the outer tangents.
     */
    public static double[] catmull(double[][] pts, double t) {
        int n = pts.length;
        if (n == 1) return pts[0].clone();
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        double f = t * (n - 1);
        int i = Math.min((int) Math.floor(f), n - 2);
        double u = f - i;
        double[] p0 = pts[Math.max(0, i - 1)], p1 = pts[i], p2 = pts[i + 1], p3 = pts[Math.min(n - 1, i + 2)];
        double u2 = u * u, u3 = u2 * u;
        double[] out = new double[p1.length];
        for (int k = 0; k < out.length; k++) {
            out[k] = 0.5 * (2 * p1[k]
                    + (-p0[k] + p2[k]) * u
                    + (2 * p0[k] - 5 * p1[k] + 4 * p2[k] - p3[k]) * u2
                    + (-p0[k] + 3 * p1[k] - 3 * p2[k] + p3[k]) * u3);
        }
        return out;
    }

    /** Lerp of an angle in degrees along the shorter arc. */
    public static float lerpAngle(float a, float b, double k) {
        return (float) (a + wrap(b - a) * k);
    }

    public static double lerp(double a, double b, double k) {
        return a + (b - a) * k;
    }

    /**
     * Chases target from cur over dtTicks: each tick closes 1/div of the gap, and when max > 0 no
     * tick moves more than max degrees. dt may be fractional; the result is the same however the
     * time is split.
     */
    public static double follow(double cur, double target, float div, float max, double dtTicks) {
        double gap = target - cur;
        double step = gap * (1 - Math.pow(1 - 1.0 / div, dtTicks));
        if (max > 0) {
            double cap = max * dtTicks;
            step = Math.max(-cap, Math.min(cap, step));
        }
        return cur + step;
    }

    /** The angle plus or minus whole turns that lies nearest ref, so a chase never goes the long way. */
    public static float unwrap(float ref, float angle) {
        return angle + 360f * Math.round((ref - angle) / 360f);
    }

    /**
     * Smooth noise in [-1, 1]: random values at whole t, blended with smoothstep. The same t and
     * seed always give the same value; a different seed gives an unrelated track.
     */
    public static double shake(double t, int seed) {
        long i = (long) Math.floor(t);
        double u = t - i;
        u = u * u * (3 - 2 * u);
        double a = noise(i, seed), b = noise(i + 1, seed);
        return a + (b - a) * u;
    }

    /** Yaw and pitch, in degrees, that look from (fx,fy,fz) to (tx,ty,tz). */
    public static float[] lookAt(double fx, double fy, double fz, double tx, double ty, double tz) {
        double dx = tx - fx, dy = ty - fy, dz = tz - fz;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        return new float[]{yaw, pitch};
    }

    /** Degrees folded into [-180, 180). */
    private static double wrap(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** A hash of (i, seed) mapped to [-1, 1]. */
    private static double noise(long i, int seed) {
        long h = i * 0x9E3779B97F4A7C15L + seed * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return ((h >>> 11) * 0x1.0p-53) * 2 - 1;
    }
}
