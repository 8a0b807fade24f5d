package com.alvevo.authcore.cinema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** /cinema: a script in run/cinema/ played on both sides with its server cues, stop, skip, resume and mark. */
class CinemaTest extends GameTest {
  private static final String SCENE = """
      {"skippable":true,"invulnerable":true,"length":60,
       "shots":[{"dur":60,"from":{"pos":[0,2,-4]},"to":{"pos":[2,2,-4]}}],
       "cues":[{"at":0,"bars":{}},{"at":2,"text":"Ciao"},
        {"at":5,"event":{"id":"command","run":"gamerule keepInventory true"}},
        {"at":6,"pose":{"role":"friend","pose":"prone"}},
        {"at":7,"hide":{"role":"friend","dur":10}},
        {"at":50,"event":{"id":"command","run":"gamerule keepInventory false"}}]}""";

  @BeforeAll
  static void scripts() throws Exception {
    Path folder = Files.createDirectories(run.resolve("cinema"));
    Files.writeString(folder.resolve("scene.json"), SCENE);
    Files.writeString(folder.resolve("broken.json"), "{\"cues\":[{\"at\":1}]}");
    game.run("join Alex");
  }

  private static Object cinema(String method, Object... args) throws Exception {
    return Reflect.call(game.type("com.alvevo.authcore.cinema.Cinema"), method, args);
  }

  private static boolean playing() throws Exception {
    return (boolean) cinema("isPlaying", Reflect.player(game, "Steve"));
  }

  private static boolean clientActive() throws Exception {
    return (boolean) Reflect.call(game.type("com.alvevo.authcore.cinema.client.CinemaClient"), "active");
  }

  private static Object rule() throws Exception {
    return Reflect.call(Reflect.call(game.get("server"), "getGameRules"), "getBoolean",
        Reflect.field(game.type("net.minecraft.world.level.GameRules"), "RULE_KEEPINVENTORY"));
  }

  @Test
  void playRunsTheCuesOnTimeAndEndsAfterTheLength() throws Exception {
    Object alex = Reflect.player(game, "Alex");
    int alexId = (int) Reflect.call(alex, "getId");
    String reply = game.run("/cinema play scene friend Alex");
    assertTrue(reply.contains("[Cinema] scene: 1 inquadrature, 6 eventi, 3.0 s"), reply);
    assertTrue(clientActive() && playing());
    assertTrue((boolean) Reflect.call(Reflect.player(game, "Steve"), "isInvulnerable"));
    game.run("wait 8");
    assertEquals(true, rule()); // the command cue ran as the viewer
    assertTrue((boolean) Reflect.call(game.type("com.alvevo.authcore.cinema.client.CinemaPoses"), "posed", alexId));
    assertTrue((boolean) Reflect.call(alex, "isInvisible"));
    game.run("wait 12");
    assertFalse((boolean) Reflect.call(alex, "isInvisible"));
    game.run("wait 45");
    assertFalse(playing() || clientActive());
    assertEquals(false, rule());
    assertFalse((boolean) Reflect.call(Reflect.player(game, "Steve"), "isInvulnerable"));
    assertFalse((boolean) Reflect.call(game.type("com.alvevo.authcore.cinema.client.CinemaPoses"), "posed", alexId));

    assertTrue(game.run("/cinema play nope").contains("[Cinema] nessuna cutscene \"nope\""));
    assertTrue(game.run("/cinema play broken").contains("[Cinema] evento 0: non so cosa fare"));
  }

  @Test
  void stopAndSkip() throws Exception {
    game.run("/cinema play scene");
    game.run("wait 10");
    game.run("/cinema stop");
    assertFalse(playing() || clientActive());
    assertEquals(true, rule()); // the last command cue did not run

    game.run("/cinema play scene");
    game.run("wait 10");
    cinema("skip", Reflect.player(game, "Steve")); // too early: before tick 30
    assertTrue(playing());
    game.run("wait 25");
    cinema("skip", Reflect.player(game, "Steve"));
    game.run("wait 1");
    assertFalse(playing() || clientActive());
    assertEquals(false, rule()); // skipping fired the remaining event
  }

  @Test
  void aSceneResumesWhenThePlayerRejoinsSoon() throws Exception {
    Object server = game.get("server");
    game.run("/cinema play scene");
    game.run("wait 20");
    Reflect.call(server, "logout", Reflect.player(game, "Steve"));
    Reflect.call(server, "login", "Steve", true);
    assertTrue(playing());
    game.run("wait 32"); // it went on from tick 20, not from the start
    assertTrue(playing());
    game.run("wait 10");
    assertFalse(playing());

    game.run("/cinema play scene");
    game.run("wait 20");
    Reflect.call(server, "logout", Reflect.player(game, "Steve"));
    game.run("wait 601");
    Reflect.call(server, "login", "Steve", true);
    assertFalse(playing());
  }

  @Test
  void markWritesAndReplacesANamedCamera() throws Exception {
    String reply = game.run("/cinema mark start");
    assertTrue(reply.contains("[Cinema] segno \"start\": {\"anchor\":\"world\",\"pos\":["), reply);
    Reflect.call(Reflect.player(game, "Steve"), "setYRot", 90f);
    assertTrue(game.run("/cinema mark start Alex").contains("\"look\":\"\\u003cruolo di Alex\\u003e\""));
    String marks = Files.readString(run.resolve("cinema/marks.json"));
    assertTrue(marks.contains("\"start\": {") && marks.contains("ruolo di Alex") && !marks.contains("\"world\""), marks);
  }
}
