package com.alvevo.authcore.toolkit;

/**
 * Which hotbar slots the shade has taken.
 *
 * <p>The first {@code keep} slots stay put, and the rest are flipped to the
 * shade's own tools. A separate selection is tracked beside the vanilla one.
 */
public final class HotbarTakeover {

    public static final int SLOTS = 9;
    /** Total time for one slot to flip, in milliseconds. */
    public static final long FLIP_MS = 180;
    /** Offset between adjacent slots starting their flip. */
    public static final long STAGGER_MS = 18;

    private final int keep;

    private boolean on;
    private long switchedAt = Long.MIN_VALUE / 2; // so the rail starts settled, not mid-flip
    private int selected;
    /** The last selection on one of the player's own slots. */
    private int lastOwnSlot;

    public HotbarTakeover(int keep) {
        // keep is clamped to 0..8, so at least one slot is always taken.
        this.keep = Math.max(0, Math.min(SLOTS - 1, keep));
    }

    public int keep() { return keep; }
    public boolean on() { return on; }

    /** Flip the whole rail. Slots animate, the selection does not move. */
    public void toggle(long nowMs, int vanillaSelected) {
        on = !on;
        switchedAt = nowMs;
        if (on) {
            // The remembered own slot is clamped to the last kept slot. With keep 0 there are no
            // own slots, so the raw vanilla slot is kept.
            lastOwnSlot = Math.min(vanillaSelected, Math.max(0, keep - 1));
            selected = vanillaSelected;
            if (keep == 0) lastOwnSlot = vanillaSelected;
        } else {
            selected = vanillaSelected;
        }
    }

    /** True if {@code slot} is currently showing the shade's arsenal. */
    public boolean taken(int slot) { return on && slot >= keep && slot < SLOTS; }

    /** Select a slot; out-of-range slots are ignored. */
    public void select(int slot) {
        if (slot < 0 || slot >= SLOTS) return;
        selected = slot;
        // Only own slots update lastOwnSlot, which vanillaSelected() falls back to.
        if (!taken(slot)) lastOwnSlot = slot;
    }

    /** Move a notch, wrapping around the whole rail. */
    public void scroll(int steps) {
        // floorMod wraps negative steps: from slot 0, -1 gives 8.
        select(Math.floorMod(selected + steps, SLOTS));
    }

    public int selected() { return selected; }

    /** The vanilla slot to use: the last own slot while a taken slot is selected. */
    public int vanillaSelected() { return on && taken(selected) ? lastOwnSlot : selected; }

    /** Which of the shade's tools is in hand, or -1 if it is an ordinary slot. */
    public int selectedTaken() { return taken(selected) ? selected - keep : -1; }

    public int takenCount() { return SLOTS - keep; }

    /**
     * Flip progress for {@code slot} at {@code nowMs}, 0..1. Kept slots are
     * always 1; later slots start {@link #STAGGER_MS} after the previous one.
     */
    public float flip(int slot, long nowMs) {
        if (slot < keep) return 1f;
        // With keep 3, slot 8 starts 5 × 18 = 90 ms after the switch and settles at 270 ms.
        long start = switchedAt + (long) (slot - keep) * STAGGER_MS;
        return Smooth.clamp01((float) (nowMs - start) / (float) FLIP_MS);
    }

    /** Vertical squash for a slot: 1 flat against the frame, 0 edge-on. */
    public float slotScaleY(int slot, long nowMs) {
        // Before its stagger start, p clamps to 0, so the slot stays flat at scale 1.
        float p = flip(slot, nowMs);
        // 1 -> 0 -> 1 across the flip.
        return Math.abs(1f - 2f * Smooth.easeInOutCubic(p));
    }

    /** Which contents a slot should be drawn with this frame. */
    public boolean showsTaken(int slot, long nowMs) {
        if (slot < keep) return false;
        boolean past = flip(slot, nowMs) >= 0.5f;
        // Turning on, taken contents appear from halfway. Turning off, they stay until halfway.
        return on == past;
    }

    /** True while any slot is mid-flip. */
    public boolean animating(long nowMs) {
        // The last slot starts latest, so it is the last to settle.
        return flip(SLOTS - 1, nowMs) < 1f;
    }
}
