/*
 * Checks that starting the client with the cinema.preview property set plays the named script as a
 * preview. The script at run/cinema/preview.json has its setup command run, a frame captured every
 * five scene ticks, and the client is then shut down. The test checks each stage through the
 * server's game rule, the client's running flag, the preview class's shot count and the screenshot
 * folder.
 */
package com.alvevo.authcore.cinema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** The client started with -Dcinema.preview=<id>: the preview setup, the scene, a frame every few ticks, then it quits. */
class CinemaPreviewTest extends GameTest {
  static {
    // Set in a static initializer so the property is in place when the class loads, ahead of every
    // JUnit lifecycle method; the value is the script id that matches preview.json below.
    System.setProperty("cinema.preview", "preview");
  }

  @AfterAll
  static void clear() {
    // System properties are shared by the whole JVM, so it is cleared here to keep later test
    // classes from starting in preview mode.
    System.clearProperty("cinema.preview");
  }

  @Test
  void thePreviewRunsItsSetupPlaysTheSceneAndQuits() throws Exception {
    Files.createDirectories(run.resolve("cinema"));
    // A length of 20 with every 5 gives four captures, at ticks 0, 5, 10 and 15; the single setup
    // command is what flips keepInventory.
    Files.writeString(run.resolve("cinema/preview.json"), """
        {"length":20,"preview":{"every":5,"setup":["gamerule keepInventory true"]},
         "shots":[{"dur":20,"from":{"pos":[0,2,-4]}}]}""");
    Class<?> preview = game.type("com.alvevo.authcore.cinema.client.CinemaPreview");
    game.run("wait 86"); // 80 ticks to settle, then the setup command
    Object rules = Reflect.call(game.get("server"), "getGameRules");
    assertEquals(true, Reflect.call(rules, "getBoolean",
        Reflect.field(game.type("net.minecraft.world.level.GameRules"), "RULE_KEEPINVENTORY")));
    // The client is still running after the setup, so the preview has not quit early.
    assertTrue((boolean) Reflect.call(game.get("client"), "isRunning"));
    game.run("wait 50");
    assertEquals(4, Reflect.field(preview, "shots")); // frames at scene ticks 0, 5, 10 and 15
    // The last capture's name carries its scene tick padded to three digits: tick 15 gives _015.
    assertTrue(Files.isRegularFile(run.resolve("screenshots/cinema_preview_015.png")));
    // After 136 ticks in all, the twenty-tick scene is over and the client has stopped.
    assertFalse((boolean) Reflect.call(game.get("client"), "isRunning"));
  }
}
