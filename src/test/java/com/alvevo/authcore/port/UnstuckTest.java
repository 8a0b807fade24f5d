/*
 * Drives the unstuck feature through the game harness and reflection. One case sets Steve's health
 * to NaN and expects it back at 20 after twenty ticks. The other checks that a second self
 * /unstuck is refused, that the operator form through /auth reports the invisibility it puts
 * right, and that logging out empties the LAST_SELF cooldown map.
 */
package com.alvevo.authcore.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** Unstuck: the health watchdog on the player tick, /unstuck and /auth unstuck, the cooldown dropped at logout. */
class UnstuckTest extends GameTest {


  @Test
  void watchdogPutsANonNumberHealthRight() throws Exception {
    Object player = Reflect.player(game, "Steve");
    Reflect.call(player, "setHealth", Float.NaN);
    game.run("wait 20");
    assertEquals(20f, Reflect.call(player, "getHealth"));
  }

  @Test
  void unstuckOnSelfHasACooldownTheOperatorsFormAndLogoutDoNot() throws Exception {
    String first = game.run("/unstuck");
    assertTrue(first.contains("[chat] §5Unstuck: nothing the core could see was wrong."), first);
    assertTrue(game.run("/unstuck").contains("[chat] §cUnstuck: once every 30 seconds."));
    // The operator's form, here through /auth, puts right what it finds.
    Reflect.call(Reflect.player(game, "Steve"), "setInvisible", true);
    String other = game.run("/auth unstuck Steve");
    assertTrue(other.contains("[chat] §5Unstuck: invisibility."), other);

    // One entry is expected here because only Steve ran his own /unstuck; the operator form adds
    // none.
    Map<?, ?> last = (Map<?, ?>) Reflect.field(game.type("com.alvevo.authcore.Unstuck"), "LAST_SELF");
    assertEquals(1, last.size());
    Object server = game.get("server");
    Reflect.call(server, "logout", Reflect.player(game, "Steve"));
    assertTrue(last.isEmpty());
    // Steve is logged back in so the player the harness started with exists again.
    Reflect.call(server, "login", "Steve", true);
  }
}
