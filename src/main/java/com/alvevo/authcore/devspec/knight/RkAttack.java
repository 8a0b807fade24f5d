package com.alvevo.authcore.devspec.knight;

/**
 * One attack turn on the board. {@link RkBoard#step} calls {@link #step} once a frame; the
 * subclass gets the frame number in {@link #tick}, starting at 0.
 */
public abstract class RkAttack {
    /** Frames stepped so far; tick sees the value before the increment. */
    protected int t;

    public void step(RkBoard b) {
        tick(b, t);
        t++;
    }

    protected abstract void tick(RkBoard b, int t);

    /** Length of the turn in frames. */
    public abstract int length();

    /** Invincibility after a hit, in seconds (the client turns it into 30 Hz frames). */
    public float invSeconds() { return 1f; }

    /** Called once after the attack is put on the board. */
    public void setup(RkBoard b) {}

    public boolean done(RkBoard b) { return t >= length(); }

    /** Drawn under the bullets. */
    public void draw(RkBoard b, RkGfx g) {}

    /** Drawn over the bullets. */
    public void drawOver(RkBoard b, RkGfx g) {}
}
