package com.alvevo.authcore.toolkit;

public final class ShockFront {

    private final double reach;
    private final double start;
    private final double span;
    private final double exponent;

    /**
     * @param reach    blocks at full expansion
     * @param start    tick the front leaves the centre
     * @param span     ticks taken to reach {@code reach}
     * @param exponent below 1 decelerates
     */
    public ShockFront(double reach, double start, double span, double exponent) {
        this.reach = Math.max(reach, 0.0);
        this.start = start;
        // Floored so a zero or negative span cannot divide by zero; such a front jumps to full
        // reach at start.
        this.span = Math.max(span, 1.0e-6);
        // A non-positive exponent falls back to 0.6, which keeps the curve increasing and timeAt
        // its inverse.
        this.exponent = exponent <= 0.0 ? 0.6 : exponent;
    }

    public ShockFront(double reach, double start, double span) {
        this(reach, start, span, 0.6);
    }

    public double radiusAt(double tick) {
        double k = (tick - start) / span;
        if (k <= 0.0) {
            return 0.0;
        }
        if (k >= 1.0) {
            return reach;
        }
        // With reach 10 and exponent 0.6, halfway through the span (k = 0.5) the radius is about
        // 6.6.
        return reach * Math.pow(k, exponent);
    }

    /** Inverse of {@link #radiusAt} — when the front reaches {@code targetRadius}. */
    public double timeAt(double targetRadius) {
        if (targetRadius <= 0.0) {
            return start;
        }
        // A front with no reach reports the end of its span for any positive radius.
        if (reach <= 0.0 || targetRadius >= reach) {
            return start + span;
        }
        // Radius 6.6 of reach 10 at exponent 0.6 gives k ≈ 0.5, back to the halfway tick.
        return start + span * Math.pow(targetRadius / reach, 1.0 / exponent);
    }

    /** {@code true} once the front has reached the distance {@code point} at {@code tick}. */
    public boolean passed(double point, double tick) {
        // A point at distance 0 or less counts as passed at any tick, even before start.
        return radiusAt(tick) >= point;
    }

    /** Radii {@code [inner, outer]} of the front at two ticks, for effects that want a ring rather than a disc. */
    public double[] ring(double fromTick, double toTick) {
        return new double[]{radiusAt(fromTick), radiusAt(toTick)};
    }
}
