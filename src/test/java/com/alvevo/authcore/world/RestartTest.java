package com.alvevo.authcore.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GameHarness;
import standin.Reflect;

/** What the world keeps for the next start: the shaped test dimension, and lifts left in saved data. */
class RestartTest {
  @TempDir
  Path run;

  @Test
  void theShapedDimensionLoadsAtTheNextStartAndALeftLiftComesBack() throws Exception {
    GameHarness game = GameHarness.start("Steve", run);
    assertTrue(game.run("/coretest shaped go").contains("[chat] [coretest] no test dimension"));
    assertTrue(game.run("/coretest shaped install").contains("[coretest] pack written to this world."));
    // A lift still up when the world was last saved (as by an autosave before a crash).
    Object level = W.overworld(game);
    W.set(game, level, 5, 99, 5, "SAND");
    Reflect.call(game.type("com.alvevo.authcore.world.ReversibleBlocks"), "lift", level, W.pos(game, 5, 99, 5), 0);
    Reflect.call(game.get("server"), "saveEverything");

    game = GameHarness.start("Steve", run);
    try {
      game.run("wait 1");
      assertEquals("minecraft:sand", W.at(game, W.overworld(game), 5, 99, 5));
      assertTrue(game.run("/coretest shaped go").contains("[coretest] a flat checkerboard at y 60..63"));
      game.run("wait 1");
      Object shaped = Reflect.call(Reflect.player(game, "Steve"), "serverLevel");
      assertEquals("reauthcore:shaped_test", String.valueOf(Reflect.call(Reflect.call(shaped, "dimension"), "location")));
      assertEquals("minecraft:stone", W.at(game, shaped, 0, 60, 0));
      assertEquals("minecraft:quartz_block", W.at(game, shaped, 4, 63, 0));
      assertEquals("minecraft:air", W.at(game, shaped, 4, 64, 0));
      // A lift whose chunk is no longer loaded at shutdown (its player has left) waits for the chunk, even across a restart.
      Reflect.call(game.type("com.alvevo.authcore.world.ReversibleBlocks"), "lift", shaped, W.pos(game, 4, 63, 0), 0);
      Reflect.call(Reflect.player(game, "Steve"), "teleportTo", W.overworld(game), 0.5, 64.0, 0.5, 0f, 0f);
    } finally {
      game.stop();
    }
    game = GameHarness.start("Steve", run);
    try {
      game.run("/coretest shaped go");
      game.run("wait 1");
      assertEquals("minecraft:quartz_block", W.at(game, Reflect.call(Reflect.player(game, "Steve"), "serverLevel"), 4, 63, 0));
    } finally {
      game.stop();
    }
  }
}
