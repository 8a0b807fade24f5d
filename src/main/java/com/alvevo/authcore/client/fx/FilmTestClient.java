package com.alvevo.authcore.client.fx;

import com.alvevo.authcore.api.Film;

/// The self-test film, client half: a ring at the film's origin every
/// second, in a different colour on the last tick.
final class FilmTestClient extends Film {
    private final Film.Start start;

    FilmTestClient(Film.Start start) {
        super(100, start.speed());
        this.start = start;
    }

    @Override
    protected void step(int tick) {
        // Ticks 0, 20, 40 and so on each start a ring; only tick 100 takes the second colour.
        if (tick % 20 == 0) {
            CoreFx.ring(start.origin(), 4f,
                tick == 100 ? 0xFFD060 : 0x80C8FF, 1.0f, 20);
        }
    }
}
