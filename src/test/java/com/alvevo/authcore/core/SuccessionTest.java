/*
 * Kills Steve while he carries greed, under several settings, and checks the chat lines, each
 * player's info and the claims list afterwards. Alex joins once for the whole class. Before each
 * test Alex is unbound, the greed claim is released, his affinity is set to 0 and greed is bound
 * to Steve, so every test starts from the same state in the shared game. Tests that change a game
 * rule, a config value or Alex's data put it back in finally.
 */
package com.alvevo.authcore.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.GameTest;

/** Steve dies carrying greed, with Alex beside him: where it goes, and who is told. */
class SuccessionTest extends GameTest {
  private static final String GREED = "reauthgreed:greed";


  @BeforeAll
  static void setUp() throws Exception {
    game.run("join Alex");
  }

  @BeforeEach
  void steveCarriesGreed() throws Exception {
    game.run("/auth unbind Alex");
    game.run("/auth claims release " + GREED);
    game.run("/auth affinity 0 " + GREED + " Alex");
    game.run("/auth bind Steve " + GREED);
  }

  @Test
  void theFittestHeirInheritsAndHoldsTheClaim() throws Exception {
    // Affinity 80 makes Alex a fit heir; at the 0 set before each test he is not.
    game.run("/auth affinity 80 " + GREED + " Alex");
    String death = game.run("/kill");
    // One death prints both the private line to Alex and the public chat line.
    assertTrue(death.contains("[to Alex] Greed has chosen you.") && death.contains("[chat] Greed has passed on to another."), death);
    game.run("respawn");
    assertTrue(game.run("/auth info Alex").contains("sin: §dreauthgreed:greed"));
    // The info line for Steve himself must now show no sin.
    assertTrue(game.run("/auth info").contains("sin: §7none"));
    assertTrue(game.run("/auth claims").contains("reauthgreed:greed: §dAlex"));
    // the victim's client was resynced: it no longer shows the sin
    assertFalse((Boolean) Play.call(game, "com.alvevo.authcore.client.ClientMadness", "hasSin"));
  }

  @Test
  void aReturnByDeathKillerTakesTheVirtue() throws Exception {
    Object alex = Play.player(game, "Alex");
    Object data = alex.getClass().getMethod("getPersistentData").invoke(alex);
    // The flag is removed in finally, so later tests see Alex unmarked.
    data.getClass().getMethod("putBoolean", String.class, boolean.class).invoke(data, "RBD_IsHolder", true); // Return by Death's flag
    try {
      // Alex kills Steve with a 100-damage player attack. Alex, who carries the flag, is told he
      // took Charity, and afterwards the greed claim is held by no player.
      String death = game.run("/damage Steve 100 minecraft:player_attack by Alex");
      assertTrue(death.contains("[to Alex] You took Charity from the fallen."), death);
      game.run("respawn");
      assertTrue(game.run("/auth claims").contains("reauthgreed:greed: §dsomething that is not a player"));
    } finally {
      data.getClass().getMethod("remove", String.class).invoke(data, "RBD_IsHolder");
    }
  }

  @Test
  void withNobodyFitItIsLost() throws Exception {
    // Alex still has affinity 0 here, so there is no heir, and greed leaves Steve with its claim
    // unheld.
    assertTrue(game.run("/kill").contains("[chat] Greed has left you."));
    game.run("respawn");
    assertTrue(game.run("/auth info Alex").contains("sin: §7none"));
    assertTrue(game.run("/auth claims").contains("reauthgreed:greed: §8still out there"));
  }

  @Test
  void keepAuthorityKeepsItThroughTheRespawn() throws Exception {
    game.run("/auth affinity 80 " + GREED + " Alex");
    // With keepAuthority on, Alex's affinity of 80 does not make him heir, and greed stays with
    // Steve through the respawn.
    game.run("/gamerule keepAuthority true");
    try {
      assertFalse(game.run("/kill").contains("Greed has chosen you."));
      game.run("respawn");
      assertTrue(game.run("/auth info").contains("sin: §dreauthgreed:greed"));
    } finally {
      game.run("/gamerule keepAuthority false");
      // The rule is reset and Steve unbound in finally, whether or not the asserts passed.
      game.run("/auth unbind Steve");
    }
  }

  @Test
  void withSuccessionOffItGoesBackIntoTheWorld() throws Exception {
    game.run("/auth affinity 80 " + GREED + " Alex");
    // With SUCCESSION off, the death drops greed even with a fit heir nearby; finally turns it
    // back on.
    Play.config(game, "SUCCESSION", false);
    try {
      String death = game.run("/kill");
      assertTrue(death.contains("[chat] Greed has left you.") && !death.contains("chosen you"), death);
      game.run("respawn");
      assertTrue(game.run("/auth info").contains("sin: §7none"));
      assertTrue(game.run("/auth claims").contains("reauthgreed:greed: §8still out there"));
    } finally {
      Play.config(game, "SUCCESSION", true);
    }
  }
}
