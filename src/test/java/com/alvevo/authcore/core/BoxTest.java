/*
 * Puts an Authority Box in Steve's hand and uses it, sneaks with it or just holds it, checking the
 * chat it answers with. emptyHanded runs before each test, so every test starts with greed unbound
 * from Steve, its claim released, nothing in hand and any pending offer expired after 61 ticks.
 * Tests that change what others could see, the Return by Death flag and sneaking, undo it in a
 * finally block.
 */
package com.alvevo.authcore.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** The Authority Box in Steve's hand: offer then bind, the whisper, the first touch and every outcome. */
class BoxTest extends GameTest {
  private static final String GREED = "reauthgreed:greed";


  @BeforeAll
  static void setUp() throws Exception {
    game.run("join Alex");
  }

  @BeforeEach
  void emptyHanded() throws Exception {
    game.run("/auth unbind Steve");
    game.run("/auth claims release " + GREED);
    game.run("hold minecraft:air");
    game.run("wait 61"); // any open offer runs out
  }

  @Test
  void firstUseOffersSecondBindsAndTheCutsceneConcludesIt() throws Exception {
    game.run("/auth box " + GREED + " fit");
    // The first use at a fitting affinity only offers; nothing is bound yet.
    String offer = game.run("use");
    assertTrue(offer.contains("The box opens a crack. It fits you.") && offer.contains("Open it again to take what is inside."), offer);
    game.run("wait 61"); // the offer has run out: offered again
    assertTrue(game.run("use").contains("The box opens a crack."));
    // the mod's cutscene authority_box_fit plays first: the bind concludes at its end (140 ticks)
    assertFalse((game.run("use") + game.run("wait 1")).contains("Greed is yours now."));
    assertTrue((boolean) Reflect.call(game.type("com.alvevo.authcore.cinema.client.CinemaClient"), "active"));
    // 142 ticks cover the 140-tick cutscene with a small margin.
    assertTrue(game.run("wait 142").contains("Greed is yours now."));
    assertTrue(game.run("/auth info").contains("sin: §dreauthgreed:greed"));
    assertTrue(game.run("use").contains("[console] use: PASS")); // the box was used up
  }

  @Test
  void theCreativeTabHoldsTheBoxAloneAndTheKitsItemsAreStillGiven() throws Exception {
    Object tab = Reflect.call(Reflect.field(game.type("com.alvevo.authcore.ModItems"), "TAB"), "get");
    // The tab's display list, as text, must name the box and nothing else.
    assertEquals("[1 item.reauthcore.authority_box]", Reflect.call(tab, "getDisplayItems").toString());
    assertTrue(game.run("/give Steve reauthcore:chopsticks").contains("Gave 1 [Chopsticks] to Steve"));
  }

  @Test
  void outcomes() throws Exception {
    game.run("/auth box " + GREED + " unfit");
    game.run("use");
    game.run("use");
    // Two uses and then 143 ticks: the forced opening also concludes only after its cutscene.
    assertTrue(game.run("wait 143").contains("Greed forced its way in. You were not ready."));
    // A fresh box while greed already lives in Steve.
    game.run("/auth box " + GREED);
    assertTrue(game.run("use").contains("A sin already lives in you. The box stays shut."));
    game.run("/auth unbind Steve");
    game.run("/auth claims release " + GREED);
    // Alex now holds greed's claim, so Steve's box has nothing left to give.
    game.run("/auth bind Alex " + GREED);
    assertTrue(game.run("use").contains("The box is empty. Someone else already carries what it held."));
    game.run("/auth unbind Alex");
    game.run("hold minecraft:air");
    game.run("/auth box reauthgreed:charity");
    assertTrue(game.run("use").contains("The box refuses you."));
  }

  @Test
  void returnByDeathHolderFindsTheVirtueItWasGiven() throws Exception {
    // the holder flag is written by the Return by Death mod, not by the core
    persistent("Steve").getClass().getMethod("putBoolean", String.class, boolean.class)
        .invoke(persistent("Steve"), "RBD_IsHolder", true);
    try {
      game.run("/auth affinity 0 " + GREED);
      game.run("hold reauthcore:authority_box");
      assertTrue((game.run("use") + game.run("wait 1")).contains("The box held no sin, only Charity."));
      // Greed's claim is still taken, but by no player.
      assertTrue(game.run("/auth claims").contains("reauthgreed:greed: §dsomething that is not a player"));
    } finally {
      // Removed in finally so the flag cannot leak into later tests that read Steve's data.
      persistent("Steve").getClass().getMethod("remove", String.class).invoke(persistent("Steve"), "RBD_IsHolder");
    }
  }

  @Test
  void sneakingReadsTheBoxWithoutOpeningIt() throws Exception {
    game.run("/auth box " + GREED);
    game.run("sneak");
    try {
      // Each affinity value is paired with the whisper expected at that level.
      int[] values = {0, 15, 45, 70, 90};
      String[] says = {"The box is silent.", "A faint whisper", "The whisper is close now.", "The box is calling you.",
          "The box knows your name."};
      for (int i = 0; i < values.length; i++) {
        game.run("/auth affinity " + values[i] + " " + GREED);
        assertTrue(game.run("use").contains(says[i]), says[i]);
      }
    } finally {
      // Sneaking stops even on failure, so later uses open the box instead of reading it.
      game.run("sneak off");
    }
    assertTrue(game.run("/auth info").contains("sin: §7none"));
  }

  @Test
  void theFirstBoxHeldCountsAsTouched() throws Exception {
    Object steve = Play.player(game, "Steve");
    // Reset to 0 first, so the count after holding is exactly the one touch.
    Play.call(game, "com.alvevo.authcore.AuthData", "setBoxesTouched", steve, 0);
    game.run("hold reauthcore:authority_box");
    game.run("wait 5");
    assertEquals(1, Play.call(game, "com.alvevo.authcore.AuthData", "getBoxesTouched", steve)); // once, not per tick
  }

  private static Object persistent(String name) throws Exception {
    // The player's persistent data compound, where the holder flag lives.
    Object p = Play.player(game, name);
    return p.getClass().getMethod("getPersistentData").invoke(p);
  }
}
