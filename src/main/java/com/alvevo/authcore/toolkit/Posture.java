package com.alvevo.authcore.toolkit;

/**
 * Posture: a balance meter beside health.
 *
 * <p>This is a pure state machine, driven by ticks and fully deterministic.
 *
 * <ul>
 *   <li>{@link State#COMMON} — normal, regenerating once you stop being hit.
 *   <li>{@link State#EMPTY} — balance at zero, the next hit breaks.
 *   <li>{@link State#BREAK} — broken; hits do not drain balance.
 *   <li>{@link State#RECOVER} — refilling back to full.
 * </ul>
 */
public final class Posture {

    public enum State { EMPTY, COMMON, BREAK, RECOVER }

    private final double max;
    private final int regenDelay;
    private final double regenPerTick;
    private final int breakTicks;
    private final int recoverTicks;

    private double value;
    private State state = State.COMMON;
    private int sinceHit;
    private int inState;

    /**
     * @param max             full balance
     * @param regenDelayTicks ticks after a hit before balance returns
     * @param regenPerTick    balance recovered per tick while in {@link State#COMMON} or {@link State#EMPTY}
     * @param breakTicks      how long {@link State#BREAK} lasts before recovery
     * @param recoverTicks    ticks to climb from empty back to full
     */
    public Posture(double max, int regenDelayTicks, double regenPerTick,
                   int breakTicks, int recoverTicks) {
        this.max = max;
        this.regenDelay = regenDelayTicks;
        this.regenPerTick = regenPerTick;
        this.breakTicks = breakTicks;
        // At least 1, because recovery divides max by it.
        this.recoverTicks = Math.max(1, recoverTicks);
        this.value = max;
    }

    public State state() { return state; }
    public double value() { return value; }
    public double fraction() { return max <= 0 ? 0 : value / max; }

    /**
     * Apply a hostile strike of {@code cost}.
     *
     * @return true if balance was already exhausted when it landed — in which
     *         case the target has <em>broken</em>.
     */
    public boolean hit(double cost) {
        // Ignored hits do not reset the regen delay either.
        if (state == State.BREAK || state == State.RECOVER || cost <= 0) return false;
        sinceHit = 0;
        value -= cost;
        // The first hit to zero only empties. Breaking takes a further hit while EMPTY.
        if (value <= 0) {
            value = 0;
            if (state == State.EMPTY) {
                enter(State.BREAK);
                return true;
            }
            // Set directly rather than through enter(), so inState keeps counting.
            state = State.EMPTY;
        }
        return false;
    }

    /** Add balance back, beyond the natural trickle. */
    public void restore(double amount) {
        // This also works during RECOVER. Recovery still ends only when tick() sees full balance.
        if (state == State.BREAK) return;
        value = Math.min(max, value + amount);
        if (state == State.EMPTY && value > 0) state = State.COMMON;
    }

    /** Advance one game tick. */
    public void tick() {
        inState++;
        sinceHit++;
        switch (state) {
            case COMMON, EMPTY -> {
                // Regen begins once sinceHit exceeds the delay: with delay 20, the first refill is
                // the 21st tick after a hit.
                if (sinceHit > regenDelay && value < max) {
                    value = Math.min(max, value + regenPerTick);
                    if (state == State.EMPTY && value > 0) state = State.COMMON;
                }
            }
            case BREAK -> {
                // inState is reset by enter(), so the break lasts breakTicks ticks.
                if (inState >= breakTicks) enter(State.RECOVER);
            }
            case RECOVER -> {
                // A fixed max/recoverTicks per tick fills from zero in recoverTicks ticks: max 100
                // over 40 ticks adds 2.5.
                value = Math.min(max, value + max / recoverTicks);
                if (value >= max) enter(State.COMMON);
            }
        }
    }

    private void enter(State s) {
        state = s;
        inState = 0;
        if (s == State.COMMON) sinceHit = 0;
    }
}
