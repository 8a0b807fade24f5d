/*
 * Each test starts the game with the player Steve on the per-test run directory, acts through it,
 * and stops it in a finally block so that a failing assertion still shuts the game down. Game
 * classes are reached by name through game.type and reflection instead of being compiled against.
 */
package com.alvevo.authcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GameHarness;

/** The start: the mod loads in the stand-in game, its configs and mixins take effect, typed commands run. */
class StartTest {

  /**
   * JUnit creates one directory per test; the config test starts the game twice on it, so the file
   * written by the first start is the one the second start reads.
   */
  @TempDir
  Path run;

  @Test
  void typedCommandRunsAsThePlayer() throws Exception {
    GameHarness game = GameHarness.start("Steve", run);
    try {
      // The expected text keeps its § formatting codes, so the check runs against the raw
      // formatted output of the command.
      assertTrue(game.run("/auth info").contains("§5Steve§7 - sin: §7none§7, madness: §d0§7 (stage 0)"));
    } finally {
      game.stop();
    }
  }

  @Test
  void configIsWrittenThenReadBack() throws Exception {
    // Starting and stopping at once is enough to write the default config file to disk.
    GameHarness.start("Steve", run).stop();
    Path file = run.resolve("config/reauthcore-common.toml");
    String toml = Files.readString(file);
    assertTrue(toml.contains("multipleAuthority = false"));
    // Only this one setting is flipped in the file before the second start, so the true read below
    // can only come from the file.
    Files.writeString(file, toml.replace("multipleAuthority = false", "multipleAuthority = true"));

    GameHarness game = GameHarness.start("Steve", run);
    try {
      // The static field is read with get(null), and the config value it holds is then read
      // through its own get method.
      Object value = game.type("com.alvevo.authcore.CoreConfig").getField("MULTIPLE_AUTHORITY").get(null);
      assertEquals(true, value.getClass().getMethod("get").invoke(value));
    } finally {
      game.stop();
    }
  }

  @Test
  void silenceMixinMutesTheModsKeys() throws Exception {
    GameHarness game = GameHarness.start("Steve", run);
    try {
      Class<?> keys = game.type("net.minecraft.client.KeyMapping");
      Class<?> input = game.type("com.mojang.blaze3d.platform.InputConstants");
      Class<?> key = game.type("com.mojang.blaze3d.platform.InputConstants$Key");
      // Silence starts unbound; the player binds it to N in Controls.
      Object silence = keys.getMethod("byName", String.class).invoke(null, "key.reauthcore.silence");
      keys.getMethod("setKey", key).invoke(silence, input.getMethod("getKey", int.class, int.class).invoke(null, 78, 0));
      Object slot = keys.getMethod("byName", String.class).invoke(null, "key.reauthcore.slot_1");
      // The slot key is pressed directly, and the next line shows it reads as down before any
      // muting, so the later false comes from the silence and not from an unpressed key.
      keys.getMethod("setDown", boolean.class).invoke(slot, true);
      assertEquals(true, keys.getMethod("isDown").invoke(slot));
      assertTrue(game.run("key key.reauthcore.silence").contains("The voices fall silent."));
      // KeyMappingSilenceMixin answers isDown for a muted key.
      assertFalse((Boolean) keys.getMethod("isDown").invoke(slot));
    } finally {
      game.stop();
    }
  }
}
