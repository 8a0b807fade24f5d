package com.alvevo.authcore.toolkit;

/**
 * <b>Heading as a frame, not three angles</b>: an orientation model for a flying body that
 * can pitch past the vertical, where Euler angles fold at the poles.
 *
 * <p>The heading is an orthonormal frame that each step turns in its own coordinates
 * (pitch about its <b>right</b>, yaw about its <b>up</b>, roll about its <b>forward</b>):
 * every turn composes relative to where the body already points, so nothing locks at the
 * vertical. Degrees are the callers' unit; {@link #yaw}/{@link #pitch}/{@link #roll} read
 * the frame back as Euler angles, and {@link #forward}/{@link #up}/{@link #right} expose
 * the axes directly.
 *
 * <p>The {@link Stats} hold the tunables: max rates for pitch/yaw/roll, banking strength,
 * auto-level pitch/roll, roll resistance, smoothing and turn inertia.
 */
public final class FlightModel {

    /** The tunables, by field. */
    public static final class Stats {
        public double pitchRate = 2.4;        // deg/tick at stick 1.0
        public double yawRate   = 1.8;
        public double rollRate  = 3.4;
        public double banking   = 0.6;        // how strongly bank turns into yaw, and yaw into bank
        public double autoLevelPitch = 0.0;   // restoring pull toward flat per degree of pitch, no-input only
        public double autoLevelRoll  = 0.0;   // restoring pull toward upright per degree of roll, no-input only
        public double rollResistance = 0.0;   // roll response is divided by 1 + this
        public double smoothing = 0.15;       // input EMA retained per tick (0..1)
        public double turnInertia = 0.2;      // slows all turning as throttle rises
    }

    // forward, up and right: unit, mutually perpendicular.
    private final double[] f = {0, 0, 1}, u = {0, 1, 0}, r = {-1, 0, 0};
    // the smoothed deflections, and a drift counter to keep the frame orthonormal.
    private double sp, sy, sr;
    private int steps;

    public FlightModel() {}

    public FlightModel(double yaw, double pitch, double roll) {
        set(yaw, pitch, roll);
    }

    // ============================ pose ============================

    /** Resets the frame to the given yaw, pitch and roll in degrees and clears the smoothed
     *  inputs. The rest frame faces +z with up on +y and right on -x. */
    public void set(double yaw, double pitch, double roll) {
        // The frame is rebuilt from rest: f × u gives r = (-1, 0, 0).
        f[0] = 0; f[1] = 0; f[2] = 1;
        u[0] = 0; u[1] = 1; u[2] = 0;
        cross(f, u, r);
        // Yaw about world up comes first, then pitch about the yawed right, then roll about the
        // final forward. Any other order gives a different frame for the same angles.
        turnAbout(u, -Math.toRadians(yaw), f, r);     // heading
        turnAbout(r, -Math.toRadians(pitch), f, u);   // pitch
        turnAbout(f, Math.toRadians(roll), u, r);     // roll last: about the new forward
        sp = sy = sr = 0;
        steps = 0;
    }

    // ============================ step ============================

    /**
     * One tick of the sticks, fed in -1 to 1 and scaled by the stats.
     *
     * @param speedEnvelope turn authority, 0 at rest to 1 at full speed
     * @param throttle 0..1, drives turn inertia
     */
    public void step(double pitch, double yaw, double roll, double speedEnvelope,
                     double throttle, Stats st) {
        pitch = clamp(pitch);
        yaw = clamp(yaw);
        roll = clamp(roll);
        double env = clamp01(speedEnvelope);
        // For example, full throttle with turnInertia 0.2 gives 1/(1 + 0.6) = 0.625 of the normal
        // turn rate.
        double inertia = 1 / (1 + clamp01(throttle) * st.turnInertia * 3);

        // authority grows with speed; each axis keeps a different share at rest
        double pr = pitch * st.pitchRate * (0.3 + 0.7 * env) * inertia;
        // At rest, pitch keeps 30%, yaw 45% and roll 8% of its rate. All three reach 100% at full
        // speed.
        double yr = yaw * st.yawRate * (0.45 + 0.55 * env) * inertia;
        double rr = roll * st.rollRate * (0.08 + 0.92 * env) * inertia;

        // banking couples roll into yaw: the current bank angle adds yaw, so a bank
        // becomes a turn.
        double banked = Math.toRadians(roll());
        // The bank term is not scaled by inertia. For example, a 30° bank with banking 0.6,
        // yawRate 1.8 and env 1 adds 0.6 * 0.5 * 1.8 * 0.5 = 0.27 deg/tick.
        yr += st.banking * Math.sin(banked) * st.yawRate * (0.45 + 0.55 * env) * 0.5;
        // and yawing without roll input pulls a bank in.
        if (Math.abs(roll) < 1e-3) rr += st.banking * yaw * st.rollRate * 0.25 * env;
        // auto-level: without input, pull back toward level and upright.
        if (Math.abs(pitch) < 1e-3) pr += -pitch() * st.autoLevelPitch;
        // This uses the same no-roll-input test as the yaw-to-bank pull above, so both can add on
        // one tick.
        if (Math.abs(roll) < 1e-3) rr += -roll() * st.autoLevelRoll;
        // The division also scales the coupling and auto-level terms added above.
        if (st.rollResistance > 0) rr /= 1 + st.rollResistance;

        // Smoothing 0.15 gives blend 0.85, so 85% of the gap closes each tick. Smoothing 0 applies
        // the target at once, and smoothing 1 freezes the smoothed rates.
        double blend = 1 - clamp01(st.smoothing);     // EMA: each deflection eases in
        sp += (pr - sp) * blend;
        sy += (yr - sy) * blend;
        sr += (rr - sr) * blend;

        // each axis pivots in its OWN frame coordinates, so the turns compose relative to
        // where the body already points.
        turnAbout(r, -Math.toRadians(sp), f, u);
        // Each turn uses the axes as already moved by the turn before it, so the order pitch, yaw,
        // roll matters.
        turnAbout(u, -Math.toRadians(sy), f, r);
        turnAbout(f, Math.toRadians(sr), u, r);

        // Every 20 steps, accumulated rounding is folded out. set restarts this count.
        if (++steps >= 20) {
            steps = 0;
            orthonormalise();
        }
    }

    // ============================ readout ============================

    /** Heading, degrees, -180..180. */
    public double yaw() { return Math.toDegrees(Math.atan2(-f[0], f[2])); }

    /** Pitch, degrees, -90..90, positive with the nose down. */
    public double pitch() { return Math.toDegrees(Math.asin(clamp(-f[1]))); }

    /** Bank, degrees; meaningless (but finite) once pitched vertical. */
    public double roll() { return Math.toDegrees(Math.atan2(-r[1], u[1])); }

    /** Whether forward's horizontal length is below {@code eps}, i.e. it points nearly straight up or down. */
    public boolean nearVertical(double eps) { return Math.hypot(f[0], f[2]) < eps; }

    /** Copies of the unit body axes, in world coordinates. */
    public double[] right() { return r.clone(); }
    /**
     * Callers get copies, so they cannot bend the frame.
     */
    public double[] up() { return u.clone(); }
    public double[] forward() { return f.clone(); }

    // ============================ the lean ============================

    /**
     * The body's secondary motion: a sideways offset from bank and yaw rate, vertical and
     * forward offsets from pitch, and a tilt from yaw rate. Every output eases toward its
     * target by {@link #lerp} each tick, so it lags the input.
     */
    public static final class Lean {
        public double rollLean     = 0.25;   // sideways offset from bank
        public double yawLean      = -0.25;  // sideways offset from yaw rate
        public double pitchVertical = -0.2;  // vertical offset from pitch
        public double pitchForward  = -0.3;  // forward offset from pitch
        public double tiltPerYawSpeed = 2.0; // tilt degrees per degree/tick of yaw rate
        public double maxTilt = 12.0;
        public double maxLateral = 1.0;
        public double maxVertical = 0.8;
        public double maxForward = 1.0;
        public double lerp = 0.03;           // per-tick ease toward target

        private double tx, ty, tz, ttilt;    // targets
        private double x, y, z, tilt;        // eased outputs

        /** Sets the targets from the bank (degrees), pitch (degrees) and current yaw rate (degrees/tick). */
        public void update(double roll, double pitch, double yawSpeedDeg) {
            // the bank's share of the sideways offset grows up to 45 degrees
            double lean = Math.min(1, Math.abs(roll) / 45D);
            // The bank's share scales with |roll| up to 45°. For example, a 30° bank gives 0.5 *
            // 0.25 * 0.667 ≈ 0.083.
            tx = clamp(Math.sin(Math.toRadians(roll)) * rollLean * lean
                    + yawSpeedDeg * yawLean, -maxLateral, maxLateral);
            ty = clamp(Math.sin(Math.toRadians(pitch)) * pitchVertical, -maxVertical, maxVertical);
            tz = clamp(-Math.sin(Math.toRadians(pitch)) * pitchForward, -maxForward, maxForward);
            ttilt = clamp(yawSpeedDeg * tiltPerYawSpeed, -maxTilt, maxTilt);
        }

        public void tick() {
            // With lerp 0.03, about 3% of the remaining gap closes each tick.
            x += (tx - x) * lerp;
            y += (ty - y) * lerp;
            z += (tz - z) * lerp;
            tilt += (ttilt - tilt) * lerp;
        }

        /** Drops every offset and target back to zero. */
        public void reset() { tx = ty = tz = ttilt = x = y = z = tilt = 0; }

        public double x() { return x; }
        public double y() { return y; }
        public double z() { return z; }
        public double tiltDegrees() { return tilt; }
    }

    // ============================ vector math ============================

    /** Rotates {@code a} and {@code b} about the unit {@code axis} by {@code ang} radians (Rodrigues). */
    private static void turnAbout(double[] axis, double ang, double[] a, double[] b) {
        double[] k = axis.clone();          // a fixed copy of the axis while a and b turn
        rodrigues(a, k, ang);
        rodrigues(b, k, ang);
    }

    private static void rodrigues(double[] v, double[] k, double ang) {
        double c = Math.cos(ang), s = Math.sin(ang);
        double kx = k[0], ky = k[1], kz = k[2];
        // Rodrigues: v·cos + (k × v)·sin + k(k·v)(1 - cos). This holds only for a unit k.
        double kd = kx * v[0] + ky * v[1] + kz * v[2];
        double cx = ky * v[2] - kz * v[1];
        double cy = kz * v[0] - kx * v[2];
        double cz = kx * v[1] - ky * v[0];
        v[0] = v[0] * c + cx * s + kx * kd * (1 - c);
        v[1] = v[1] * c + cy * s + ky * kd * (1 - c);
        v[2] = v[2] * c + cz * s + kz * kd * (1 - c);
    }

    private static void cross(double[] a, double[] b, double[] out) {
        out[0] = a[1] * b[2] - a[2] * b[1];
        out[1] = a[2] * b[0] - a[0] * b[2];
        out[2] = a[0] * b[1] - a[1] * b[0];
    }

    /** Floating-point drift cleanup: fold the frame back to a true orthonormal basis. */
    private void orthonormalise() {
        normalise(f);
        // This removes u's component along f. r is then rebuilt as f × u, keeping the same
        // handedness as set.
        double d = f[0] * u[0] + f[1] * u[1] + f[2] * u[2];
        u[0] -= f[0] * d; u[1] -= f[1] * d; u[2] -= f[2] * d;
        normalise(u);
        cross(f, u, r);
        normalise(r);
    }

    private static void normalise(double[] v) {
        double n = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A near-zero vector is left as it is rather than divided by almost nothing.
        if (n < 1e-12) return;
        v[0] /= n; v[1] /= n; v[2] /= n;
    }

    /**
     * The clamp in pitch() keeps asin from returning NaN when drift pushes f[1] just past ±1.
     */
    private static double clamp(double v) { return v < -1 ? -1 : v > 1 ? 1 : v; }
    private static double clamp(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
    private static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
}
