package com.alvevo.authcore.toolkit;

/**
 * What a connecting strike does to the player's view.
 *
 * <ul>
 *   <li><b>Hit-stop</b> holds the simulation for a few ticks.
 *   <li><b>Trauma</b> kicks the camera.
 *   <li><b>A FOV kick</b> offsets the view on contact and lets it spring back.
 * </ul>
 */
public final class Impact {

    public final Trauma trauma = new Trauma();

    private final Spring fov = new Spring(5f, 0.45f, 0f).set(0f);

    /** Ticks still to be held. Counted down by the simulation. */
    private int stopTicks;

    /** Queue a hit-stop and a kick sized by {@code weight} 0..1. */
    public void hit(float weight) {
        // A weight below 0.15 still shakes and kicks but never freezes. The freeze is 1 + 5w
        // rounded: 2 ticks at 0.15, 6 at 1.
        weight = Smooth.clamp01(weight);
        // never SHORTEN a freeze already in progress — the heavy hit's pause must
        // survive a quick jab landing a frame later
        if (weight >= 0.15f) stopTicks = Math.max(stopTicks, Math.round(1f + 5f * weight));
        trauma.add(0.15f + 0.65f * weight);
        // This sets the offset outright rather than adding, so a lighter hit replaces a deeper
        // kick.
        fov.set(-5f * weight);
    }

    /**
     * True while the simulation should be held; each call consumes one tick.
     *
     * <pre>{@code
     * if (!impact.frozen()) inner.tick();
     * }</pre>
     */
    public boolean frozen() {
        // Each call spends a tick, so call it exactly once per simulation tick.
        if (stopTicks <= 0) return false;
        stopTicks--;
        return true;
    }

    /** Advance one client frame. */
    public void update(float dt) {
        trauma.update(dt, 0.9f);
        fov.update(0f, dt);
    }

    /** Current FOV offset. */
    public float fovOffset() { return fov.get(); }

    public int stopTicksLeft() { return stopTicks; }
}
