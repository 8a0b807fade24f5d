package com.alvevo.authcore.toolkit;

import java.util.function.IntConsumer;

/**
 * Plays a clip of integer ticks at a fractional speed: each
 * {@link #advance} runs every tick that has come due, and {@link #time}
 * gives fractional clip time for sampling between them.
 *
 * <p>Engine-free.
 */
public final class FilmClock {
    private final int duration;
    private final float speed;
    private double time;
    private int next;

    public FilmClock(final int duration, final float speed) {
        this.duration = duration;
        // Speed is floored at 0.01, so time always moves forward and the clip ends.
        this.speed = Math.max(0.01f, speed);
    }

    /** @return whether there is anything left to show, after running the ticks due */
    public boolean advance(final IntConsumer step) {
        // Ticks up to floor(time) run before time advances, so the first call always runs tick 0.
        // At speed 0.5, ticks 0, 1, 2 run on calls 1, 3, 5.
        int until = Math.min((int) Math.floor(this.time), this.duration);

        while (this.next <= until) {
            step.accept(this.next++);
        }
        this.time += this.speed;

        // Ticks 0 through duration all run, which is duration + 1 steps in all.
        return this.next <= this.duration;
    }

    /** fractional clip time for sampling between the ticks that ran */
    public double time(final float partial) {
        // time minus speed is the clip time before the last advance. partial interpolates from
        // there.
        return Math.max(0, this.time - this.speed + partial * this.speed);
    }

    public float speed() {
        return this.speed;
    }

    public int duration() {
        return this.duration;
    }
}
