package com.alvevo.authcore.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** The events an addon listens to, each posted when its moment comes. */
class EventsTest extends GameTest {

  @Test
  void eachEventIsPostedAtItsMoment() throws Exception {
    Class<?> heard = game.type("com.alvevo.authcore.api.Heard");
    Reflect.call(heard, "listen");
    List<?> events = (List<?>) Reflect.field(heard, "EVENTS");
    game.run("/auth bind Steve reauthgreed:greed");
    game.run("key key.reauthcore.slot_1");
    game.run("wait 1");
    game.run("/auth cd reset Steve");
    game.run("/unstuck");
    game.run("/auth madness Steve 60");
    game.run("/auth madness Steve 1000");
    game.run("/auth madness Steve 1000");
    // 60 lands doubled by the unfit wielder's strain: stage 2, then 3, then no crossing.
    assertEquals(List.of("used reauthgreed:coin of reauthgreed:greed", "reset Steve", "unstuck Steve", "stage 2",
        "stage 3"), events);
    events.clear();

    // Compatibility raised to the top plants greed's witch seed in a player who holds no sin.
    game.run("join Alex");
    String shifted = game.run("/auth compat Alex reauthgreed:greed 100");
    assertEquals(List.of("witch echidna reauthgreed:greed"), events, shifted);
    assertTrue(Reflect.call(game.type("com.alvevo.authcore.Witches"), "seed", Reflect.player(game, "Alex")) != null);
    events.clear();
    Object steve = Reflect.player(game, "Steve");

    // At stage 3 a lapse is rolled, one chance in 50 each time.
    Object greed = Reflect.call(game.type("com.alvevo.authcore.AuthData"), "getSin", steve);
    for (int i = 0; i < 1000 && events.isEmpty(); i++) {
      Reflect.call(game.type("com.alvevo.authcore.Madness"), "rollLapse", steve, 1000, greed);
    }
    assertEquals(List.of("lapse reauthgreed:greed"), events);
  }
}
