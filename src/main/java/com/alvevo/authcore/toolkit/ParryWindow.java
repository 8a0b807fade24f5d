package com.alvevo.authcore.toolkit;

import java.util.ArrayDeque;

/**
 * The parry window, and what it costs to spam it.
 *
 * <p>A press opens a window of ticks in which an incoming hit counts as a
 * parry. Pressing too often narrows the window for a while, down to a floor
 * rather than zero.
 */
public final class ParryWindow {

    private final int baseWindow;
    private final int minWindow;
    private final int detectTicks;
    private final int pressesToPenalise;
    private final double penaltyFactor;
    private final int penaltyTicks;

    /** Recent press times, for measuring the spam rate. */
    private final ArrayDeque<Integer> presses = new ArrayDeque<>();
    /**
     * Sentinels start far in the past, so an unused instance is neither parrying nor penalised.
     */
    private int lastPress = Integer.MIN_VALUE / 2;
    private int penalisedUntil = Integer.MIN_VALUE / 2;

    /**
     * @param baseWindow        ticks after a press inside which a hit is parried
     * @param minWindow         the narrowest the window gets under spam
     * @param detectTicks       the span over which presses are counted as spam
     * @param pressesToPenalise how many presses in {@code detectTicks} trip the penalty
     * @param penaltyFactor     multiplier on {@code baseWindow} while penalised
     * @param penaltyTicks      how long a penalty lasts once triggered
     */
    public ParryWindow(int baseWindow, int minWindow, int detectTicks,
                       int pressesToPenalise, double penaltyFactor, int penaltyTicks) {
        this.baseWindow = baseWindow;
        // The penalised window can never be wider than the normal one.
        this.minWindow = Math.min(minWindow, baseWindow);
        this.detectTicks = detectTicks;
        // At least two presses are needed, so a single press never penalises itself.
        this.pressesToPenalise = Math.max(2, pressesToPenalise);
        this.penaltyFactor = penaltyFactor;
        this.penaltyTicks = penaltyTicks;
    }

    /**
     * Record a press and return the window it buys.
     *
     * <p>Every press counts toward the spam penalty.
     */
    public int press(int tick) {
        presses.addLast(tick);
        while (!presses.isEmpty() && tick - presses.peekFirst() > detectTicks) presses.removeFirst();
        // Each press at or over the count restarts the penalty from now, so continued spam keeps
        // it going.
        if (presses.size() >= pressesToPenalise) penalisedUntil = tick + penaltyTicks;
        lastPress = tick;
        // The returned window already includes any penalty this press triggered.
        return window(tick);
    }

    /** The current acceptance window at {@code tick}. */
    public int window(int tick) {
        if (tick > penalisedUntil) return baseWindow;
        // With base 8 and factor 0.5 this gives 4, unless minWindow is higher.
        return Math.max(minWindow, (int) Math.round(baseWindow * penaltyFactor));
    }

    /** True if the last press was recent enough for a hit at {@code tick} to be parried. */
    public boolean isParry(int tick) {
        int age = tick - lastPress;
        // The window is taken at the press tick, so a later penalty does not shrink it. Ages
        // 0..window-1 count.
        return age >= 0 && age < window(lastPress);
    }

    public void reset() {
        presses.clear();
        lastPress = Integer.MIN_VALUE / 2;
        penalisedUntil = Integer.MIN_VALUE / 2;
    }
}
