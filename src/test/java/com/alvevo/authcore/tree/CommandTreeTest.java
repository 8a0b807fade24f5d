package com.alvevo.authcore.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.GameTest;

/** /rezero: the copy of the registered commands that CommandTree builds when commands register. */
class CommandTreeTest extends GameTest {


  @Test
  void helpListsWhatTheOperatorMayUse() throws Exception {
    String help = game.run("/rezero help");
    // The copy of /auth, its first twelve words, then the copy of /divine.
    assertTrue(help.contains("§7  /rezero core §8info | claims | list | give | take | compat | affinity | box"
        + " | slots | cooldowns | free | madness ...\n§7  /rezero redivine §8"), help);
    assertEquals(help, game.run("/rezero"));
  }

  @Test
  void copiedPathRunsTheOriginalCommand() throws Exception {
    // /rezero core give is /auth bind, arguments and all (the sin is the example addon's).
    assertTrue(game.run("/rezero core give Steve reauthgreed:greed").contains("§5Bound reauthgreed:greed to Steve"));
    assertTrue(game.run("/auth info").contains("sin: §dreauthgreed:greed"));
    // A copied argument keeps its type and range.
    assertTrue(game.run("/rezero core slots Steve 9").contains("Integer must not be more than 7, found 9"));
  }
}
