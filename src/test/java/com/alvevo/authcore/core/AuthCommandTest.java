/*
 * Types each /auth subcommand at the console and checks the text it answers with, colour codes
 * included, so a change to a message's wording or formatting breaks these asserts. Alex joins once
 * before all tests, and server state outlives each test: affinities, binds, the greed claim, slots
 * and madness carry on. That is why the cooldown test unbinds Steve and releases the claim before
 * it ends. Commands that name no player act on Steve, who types them.
 */
package com.alvevo.authcore.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.GameTest;

/** /auth, typed at the console by the operator Steve, on the example addon's greed and charity. */
class AuthCommandTest extends GameTest {
  private static final String GREED = "reauthgreed:greed";


  @BeforeAll
  static void setUp() throws Exception {
    game.run("join Alex");
  }

  @Test
  void listAndInfo() throws Exception {
    String list = game.run("/auth list");
    assertTrue(list.contains("reauthgreed:greed §8(threshold 60, 1 madness/use)"), list);
    assertTrue(list.contains("reauthgreed:charity"), list);
    // This sets 40 of greed's threshold of 60 on Alex, which info reads back as 40/60.
    game.run("/auth affinity 40 " + GREED + " Alex");
    String info = game.run("/auth info Alex");
    assertTrue(info.contains("§5Alex§7 - sin: §7none§7, madness: §d0§7 (stage 0)"), info);
    assertTrue(info.contains("reauthgreed:greed: §f40§7/60"), info);
    // An unknown name is refused by the player argument itself, before any /auth logic runs.
    assertTrue(game.run("/auth info Nobody").contains("No player was found"));
  }

  @Test
  void bindUnbindAndClaims() throws Exception {
    assertTrue(game.run("/auth bind Alex " + GREED).contains("Bound reauthgreed:greed to Alex"));
    assertTrue(game.run("/auth info Alex").contains("sin: §dreauthgreed:greed"));
    // A second bind of the same sin is refused, not repeated.
    assertTrue(game.run("/auth bind Alex " + GREED).contains("§cAlex already carries reauthgreed:greed"));
    assertTrue(game.run("/auth claims").contains("reauthgreed:greed: §dAlex"));
    assertTrue(game.run("/auth unbind Alex " + GREED).contains("reauthgreed:greed has left Alex."));
    assertTrue(game.run("/auth claims").contains("reauthgreed:greed: §8still out there"));
    assertTrue(game.run("/auth unbind Alex " + GREED).contains("§cAlex does not carry reauthgreed:greed"));
    // Even after the unbind has freed the claim, release still answers that the sin is out there
    // again.
    assertTrue(game.run("/auth claims release " + GREED).contains("reauthgreed:greed is out there again."));
    assertTrue(game.run("/auth claims").contains("reauthgreed:greed: §8still out there"));
    game.run("/auth bind Alex reauthgreed:charity");
    game.run("/auth bind Alex " + GREED);
    // With no sin named, unbind removes whatever Alex carries, and greed's claim is freed along
    // with it.
    assertTrue(game.run("/auth unbind Alex").contains("The sin has left Alex."));
    assertTrue(game.run("/auth claims").contains("reauthgreed:greed: §8still out there"));
    assertTrue(game.run("/auth info Alex").contains("sin: §7none"));
    assertTrue(game.run("/auth bind Alex nope:none").contains("§cNo such Authority: nope:none"));
  }

  @Test
  void blessedTargetIsRefusedWithTheRealCause() throws Exception {
    game.run("join Bea");
    // Blessing Bea first makes both binds fail with that cause, and no "Bound" line may leak into
    // the reply.
    game.run("/divine blessed Bea true");
    for (String id : new String[] {GREED, "reauthgreed:charity"}) {
      String bind = game.run("/auth bind Bea " + id);
      assertTrue(bind.contains("§cBea is blessed: no Authority takes root"), bind);
      assertFalse(bind.contains("Bound"), bind);
    }
  }

  @Test
  void compatAndAffinity() throws Exception {
    game.run("/auth affinity 0 " + GREED + " Alex");
    // compat compares the given score with greed's threshold: 30 is under 60, so the threshold is
    // not met.
    assertTrue(game.run("/auth compat Alex " + GREED + " 30").contains("reauthgreed:greed -> §f30§7/100 §8(threshold 60 - §cnot met"));
    // 101 is past the argument's upper bound of 100, so the command parser refuses it before /auth
    // sees it.
    assertTrue(game.run("/auth compat Alex " + GREED + " 101").contains("Integer must not be more than 100, found 101"));
    // No player is given, so the affinity goes to Steve, the one typing.
    assertTrue(game.run("/auth affinity 70 " + GREED).contains("reauthgreed:greed = §f70§7/100 §8(threshold 60 - §acleared§8) for Steve"));
    // the player comes after the sin
    assertTrue(game.run("/auth affinity 65 " + GREED + " Alex").contains("= §f65§7/100 §8(threshold 60 - §acleared§8) for Alex"));
    assertTrue(game.run("/auth affinity 65 nope:none").contains("§cNo such Authority: nope:none"));
  }

  @Test
  void boxAndSlots() throws Exception {
    // Affinity 0 is under the threshold of 60, so the box will open by force; info then shows 0/60
    // for Steve.
    assertTrue(game.run("/auth box " + GREED + " unfit").contains("A box of reauthgreed:greed for Steve §8(affinity at 0: it will open by force)"));
    assertTrue(game.run("/auth info").contains("reauthgreed:greed: §f0§7/60"));
    assertTrue(game.run("/auth box nope:none").contains("§cNo such Authority: nope:none"));
    assertTrue(game.run("/auth slots Alex 5").contains("Alex now carries 5 moves."));
    // Seven is the most slots the argument accepts.
    assertTrue(game.run("/auth slots Alex 8").contains("Integer must not be more than 7, found 8"));
  }

  @Test
  void cooldownsResetAndFreeUse() throws Exception {
    game.run("/auth bind Steve " + GREED);
    // With the sin bound and affinity at 100, the first slot answers with the coin line whenever
    // it is allowed to act.
    game.run("/auth affinity 100 " + GREED);
    assertTrue(coin());
    assertFalse(coin()); // cooling down
    assertTrue(game.run("/auth cd reset").contains("Cooldowns reset for Steve"));
    assertTrue(coin());
    // Cooldowns stay off until the player relogs, so two uses in a row both pass.
    assertTrue(game.run("/auth cd off Steve move").contains("No cooldowns until relog for Steve"));
    assertTrue(coin());
    assertTrue(coin());
    assertTrue(game.run("/auth cd on").contains("Back to normal: cooldowns and gauges for Steve"));
    // Left unchecked: this use starts a fresh cooldown, which the next press must run into.
    coin();
    assertFalse(coin());
    // Unbinding and releasing the claim leave greed free for the other tests.
    game.run("/auth unbind Steve");
    game.run("/auth claims release " + GREED);
  }

  /** Presses the first slot key; the server handles it on the next tick. */
  private static boolean coin() throws Exception {
    // The key press's own reply and the next tick's reply are searched together.
    return (game.run("key key.reauthcore.slot_1") + game.run("wait 1")).contains("A coin changes hands.");
  }

  @Test
  void madness() throws Exception {
    // Adding 10 stays at stage 0, while setting 250 reaches stage 2.
    assertTrue(game.run("/auth madness Alex 10").contains("Madness: §d10 §7(stage 0)"));
    assertTrue(game.run("/auth madness Alex set 250").contains("Madness of Alex: §d250 §7(stage 2)"));
    assertTrue(game.run("/auth madness Alex").contains("Madness of Alex: §d250 §7(stage 2)"));
    assertTrue(game.run("/auth madness Alex clear").contains("Madness of Alex cleared."));
    assertTrue(game.run("/auth madness Alex").contains("§d0 §7(stage 0)"));
  }
}
