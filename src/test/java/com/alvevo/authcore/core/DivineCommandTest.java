/*
 * Exercises /divine through the console, both as the operator Steve and through "as Alex" for a
 * player without operator rights, checking the reply text. A player holds one protection at a
 * time, so most tests first remove Alex's to start from none. The only config toggle used is reset
 * in a finally block, so later tests see the default.
 */
package com.alvevo.authcore.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.GameTest;

/** /divine on the example addon's two protections, typed by the operator Steve or by Alex, who is not one. */
class DivineCommandTest extends GameTest {
  /**
   * These are the full lines /divine prints for each protection; the asserts match on them, so a
   * changed name, rarity or description breaks them.
   */
  private static final String WIND = "Wind Reading (Common) - You know where the wind goes.";
  private static final String COLD = "Cold Hands (Rare) - Fire does not take your hands.";


  @BeforeAll
  static void setUp() throws Exception {
    game.run("join Alex");
  }

  @Test
  void listAndSelf() throws Exception {
    String list = game.run("/divine list");
    // Each rarity shows its rough weight out of 100 and how many protections it holds.
    assertTrue(list.contains("Common ~82/100 (1): wind_reading"), list);
    assertTrue(list.contains("Rare ~18/100 (1): cold_hands"), list);
    // Cleared and then given, so the bare /divine shows exactly wind reading.
    game.run("/divine remove Steve");
    game.run("/divine give Steve reauthgreed:wind_reading");
    assertTrue(game.run("/divine").contains(WIND));
  }

  @Test
  void giveTakeRemove() throws Exception {
    game.run("/divine remove Alex");
    assertTrue(game.run("/divine give Alex reauthgreed:wind_reading").contains("Gave"));
    game.run("/divine give Alex reauthgreed:cold_hands");
    String info = game.run("/divine info Alex");
    assertTrue(info.contains(COLD) && !info.contains(WIND), info); // replaced, not stacked
    assertTrue(game.run("/divine give Alex reauthgreed:cold_hands").contains("Alex already holds that protection."));
    assertTrue(game.run("/divine give Alex nope:none").contains("Unknown divine protection: nope:none"));
    assertTrue(game.run("/divine take Alex reauthgreed:wind_reading").contains("Alex does not hold that protection."));
    assertTrue(game.run("/divine take Alex reauthgreed:cold_hands").contains("Took reauthgreed:cold_hands from Alex."));
    game.run("/divine give Alex reauthgreed:cold_hands");
    // The count reflects what was removed: Alex held only cold hands.
    assertTrue(game.run("/divine remove Alex").contains("Removed 1 protections from Alex."));
    assertTrue(game.run("/divine remove Alex").contains("Alex holds no divine protection."));
    assertTrue(game.run("/divine info Nobody").contains("No player was found"));
  }

  @Test
  void rerollAndBlessed() throws Exception {
    game.run("/divine remove Alex");
    String reroll = game.run("/divine reroll Alex");
    // A reroll is random, so either protection is accepted.
    assertTrue(reroll.contains("Rerolled the protections of Alex.") && (reroll.contains(WIND) || reroll.contains(COLD)), reroll);
    // A rolled protection does not show as a claim; only the Blessed One does, below.
    assertTrue(game.run("/divine claims").contains("No divine protection is claimed."));
    game.run("join Dan");
    game.run("/divine blessed Alex true");
    assertTrue(game.run("/divine claims").contains("reauthcore:blessed_one -> Alex"));
    assertTrue(game.run("/divine info Alex").contains("Blessed One"));
    // There is a single Blessed One: granting it to Dan takes it from Alex.
    assertTrue(game.run("/divine blessed Dan true").contains("Dan is now the Blessed One."));
    assertTrue(game.run("/divine claims").contains("reauthcore:blessed_one -> Dan"));
    assertFalse(game.run("/divine info Alex").contains("Blessed One"));
    assertTrue(game.run("/divine blessed Dan false").contains("Dan is no longer the Blessed One."));
    assertTrue(game.run("/divine claims").contains("No divine protection is claimed."));
  }

  @Test
  void bareDivineOpensToEveryoneByConfig() throws Exception {
    game.run("/divine remove Alex");
    game.run("/divine give Alex reauthgreed:wind_reading");
    // With the flag off, as by default, bare /divine is an unknown command to a non-operator.
    assertTrue(game.run("as Alex /divine").contains("[to Alex] Unknown command"));
    Play.config(game, "DIVINE_COMMAND_FOR_EVERYONE", true);
    try {
      assertTrue(game.run("as Alex /divine").contains("[to Alex] " + WIND));
      // Even with the flag on, the list subcommand stays closed to Alex.
      assertFalse(game.run("as Alex /divine list").contains("wind_reading"));
    } finally {
      // Reset in finally so later tests see the default.
      Play.config(game, "DIVINE_COMMAND_FOR_EVERYONE", false);
    }
  }
}
