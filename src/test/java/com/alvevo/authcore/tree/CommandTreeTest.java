package com.alvevo.authcore.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GameHarness;

/** /rezero: the copy of the registered commands that CommandTree builds when commands register. */
class CommandTreeTest {

  @TempDir
  static Path run;
  static GameHarness game;

  @BeforeAll
  static void boot() throws Exception {
    game = GameHarness.start("Steve", run);
  }

  @AfterAll
  static void stop() throws Exception {
    game.stop();
  }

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
    assertTrue(game.run("/rezero core give Steve reauthexample:greed").contains("§5Bound reauthexample:greed to Steve"));
    assertTrue(game.run("/auth info").contains("sin: §dreauthexample:greed"));
    // A copied argument keeps its type and range.
    assertTrue(game.run("/rezero core slots Steve 9").contains("Integer must not be more than 7, found 9"));
  }
}
