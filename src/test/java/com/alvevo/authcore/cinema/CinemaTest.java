/*
 * Drives the /cinema command and the Cinema class through the game's own class loader, checking
 * server and client state after set numbers of ticks. One shared script, SCENE, exercises roles,
 * cues, invulnerability, pacify, skip, stop and resume after a rejoin; other tests write small
 * scripts for data packs, chained scenes and broken input. The keepInventory rule serves as a
 * clock: the script's command cues set it true at tick 5 and false at tick 50, so its value tells
 * which cues have fired. The last test registers a proxy handler for an interactive scene and
 * records every input and end reason it receives.
 */
package com.alvevo.authcore.cinema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GameHarness;
import standin.GameTest;
import standin.Reflect;

/** /cinema: a script in run/cinema/ played on both sides with its server cues, stop, skip, resume and mark; interactive scenes. */
class CinemaTest extends GameTest {
  /**
   * Sixty ticks at twenty per second is the 3.0 s the play reply reports, with one shot and seven
   * cues. The foe role is found by the script as the nearest zombie within 8 blocks. The friend
   * role has to be passed on the command line.
   */
  private static final String SCENE = """
      {"skippable":true,"invulnerable":true,"pacify":true,"length":60,
       "roles":{"foe":{"nearest":"minecraft:zombie","radius":8}},
       "shots":[{"dur":60,"fov":50,"from":{"pos":[0,2,-4]},"to":{"pos":[0,2,-4]}}],
       "cues":[{"at":0,"bars":{}},{"at":2,"text":"Ciao"},
        {"at":5,"event":{"id":"command","run":"gamerule keepInventory true"}},
        {"at":6,"pose":{"role":"friend","pose":"prone"}},
        {"at":7,"hide":{"role":"friend","dur":10}},{"at":7,"hide":{"role":"foe","dur":10}},
        {"at":50,"event":{"id":"command","run":"gamerule keepInventory false"}}]}""";

  /**
   * Runs once before the tests: it writes both scripts and joins Alex, who serves as the friend
   * role and as a visible second player.
   */
  @BeforeAll
  static void scripts() throws Exception {
    Path folder = Files.createDirectories(run.resolve("cinema"));
    Files.writeString(folder.resolve("scene.json"), SCENE);
    // A cue that has only a time and no action; playing it must fail with the error for cue 0.
    Files.writeString(folder.resolve("broken.json"), "{\"cues\":[{\"at\":1}]}");
    game.run("join Alex");
  }

  /**
   * Calls a static method of Cinema by reflection, since its class lives in the game's loader.
   */
  private static Object cinema(String method, Object... args) throws Exception {
    return Reflect.call(game.type("com.alvevo.authcore.cinema.Cinema"), method, args);
  }

  /**
   * The server's view of whether Steve is in a scene; clientActive gives the client's view, and
   * the tests check both to see that the two sides agree.
   */
  private static boolean playing() throws Exception {
    return (boolean) cinema("isPlaying", Reflect.player(game, "Steve"));
  }

  private static boolean clientActive() throws Exception {
    return (boolean) Reflect.call(game.type("com.alvevo.authcore.cinema.client.CinemaClient"), "active");
  }

  /**
   * Reads the keepInventory rule, which the script's command cues switch on and off.
   */
  private static Object rule() throws Exception {
    return Reflect.call(Reflect.call(game.get("server"), "getGameRules"), "getBoolean",
        Reflect.field(game.type("net.minecraft.world.level.GameRules"), "RULE_KEEPINVENTORY"));
  }

  @Test
  void playRunsTheCuesOnTimeAndEndsAfterTheLength() throws Exception {
    Object alex = Reflect.player(game, "Alex");
    int alexId = (int) Reflect.call(alex, "getId");
    // Three blocks away, inside the foe role's radius of 8, so the script can pick this zombie as
    // foe.
    game.run("/summon minecraft:zombie ~3 ~ ~");
    Object zombie = null;
    // Keeps the last Zombie in the overworld's entity list; the test summons only one.
    for (Object e : (Collection<?>) Reflect.call(Reflect.call(game.get("server"), "overworld"), "entities")) {
      if (e.getClass().getSimpleName().equals("Zombie")) zombie = e;
    }
    String reply = game.run("/cinema play scene friend Alex");
    // The counts come from SCENE: one shot, seven cues, and 60 ticks / 20 = 3.0 s.
    assertTrue(reply.contains("[Cinema] scene: 1 inquadrature, 7 eventi, 3.0 s"), reply);
    assertTrue(clientActive() && playing());
    assertTrue((boolean) Reflect.call(Reflect.player(game, "Steve"), "isInvulnerable"));
    // Eight ticks carry the scene past the tick 5 command, the tick 6 pose and the two tick 7 hide
    // cues.
    game.run("wait 8");
    assertTrue((boolean) Reflect.call(zombie, "isInvisible")); // the role the script found by itself
    // The target is set by hand so the next tick shows whether pacify clears it.
    Reflect.call(zombie, "setTarget", Reflect.player(game, "Steve"));
    game.run("wait 1");
    assertEquals(null, Reflect.call(zombie, "getTarget")); // pacify, on the scene's even ticks
    String frame = game.run("frame");
    assertTrue(frame.contains("Ciao"), frame);
    Object renderer = game.get("client").getClass().getField("gameRenderer").get(game.get("client"));
    Object camera = Reflect.call(renderer, "getMainCamera");
    assertTrue((boolean) Reflect.call(camera, "isDetached")); // the shot's camera, 2 up and 4 behind the eyes
    double eye = (double) Reflect.call(Reflect.player(game, "Steve"), "getEyeY");
    assertEquals(eye + 2, (double) Reflect.call(camera, "getPosition").getClass().getField("y")
        .get(Reflect.call(camera, "getPosition")), 1e-6);
    // The shot's fov of 50 replaces the player's own field of view.
    assertEquals(50.0, (double) Reflect.call(renderer, "getFov", camera, 0f, true), 1e-6);
    assertEquals(true, rule()); // the command cue ran as the viewer
    assertTrue((boolean) Reflect.call(game.type("com.alvevo.authcore.cinema.client.CinemaPoses"), "posed", alexId));
    assertTrue((boolean) Reflect.call(alex, "isInvisible"));
    // The hide cues last 10 ticks from tick 7, so Alex is visible again by about tick 21.
    game.run("wait 12");
    assertFalse((boolean) Reflect.call(alex, "isInvisible"));
    // This passes tick 60: the tick 50 cue has set the rule back to false, and the scene has ended
    // on both sides and lifted invulnerability and the pose.
    game.run("wait 45");
    assertFalse(playing() || clientActive());
    assertEquals(false, rule());
    assertFalse((boolean) Reflect.call(Reflect.player(game, "Steve"), "isInvulnerable"));
    assertFalse((boolean) Reflect.call(game.type("com.alvevo.authcore.cinema.client.CinemaPoses"), "posed", alexId));
    game.run("/kill @e[type=minecraft:zombie]");

    // More roles than the packet carries: the client still starts the scene at its first frame.
    Map<String, Object> many = new HashMap<>();
    // Seventy roles, all mapped to Alex, more than the start packet holds; the client's tick still
    // reads 1 one tick after play.
    for (int i = 0; i < 70; i++) many.put("extra" + i, alex);
    cinema("play", Reflect.player(game, "Steve"), "scene", many);
    game.run("wait 1");
    assertEquals(1, Reflect.field(game.type("com.alvevo.authcore.cinema.client.CinemaClient"), "tick"));
    game.run("/cinema stop");

    // An unknown id and the cue with no action each give a chat error instead of starting a scene.
    assertTrue(game.run("/cinema play nope").contains("[Cinema] nessuna cutscene \"nope\""));
    assertTrue(game.run("/cinema play broken").contains("[Cinema] evento 0: non so cosa fare"));
  }

  @Test
  void aScriptInAWorldDataPackPlaysByItsId() throws Exception {
    // A file at datapacks/<pack>/data/<namespace>/cinema/<name>.json plays as namespace:name, so
    // mypack:intro.
    Path file = run.resolve("world/datapacks/mine/data/mypack/cinema/intro.json");
    Files.createDirectories(file.getParent());
    Files.writeString(file, "{\"length\":20,\"shots\":[{\"dur\":20,\"from\":{\"pos\":[0,2,-4]},\"to\":{\"pos\":[0,2,-4]}}]}");
    String reply = game.run("/cinema play mypack:intro");
    // Twenty ticks give 1.0 s, and the script has no cues.
    assertTrue(reply.contains("[Cinema] mypack:intro: 1 inquadrature, 0 eventi, 1.0 s"), reply);
    game.run("/cinema stop");
  }

  @Test
  void aCueOnTheLastFrameThatStartsAnotherSceneLeavesThatScenePlaying() throws Exception {
    String shot = "\"shots\":[{\"dur\":20,\"from\":{\"pos\":[0,2,-4]},\"to\":{\"pos\":[0,2,-4]}}]";
    Files.writeString(run.resolve("cinema/next.json"), "{\"length\":20," + shot + "}");
    // chain lasts 4 ticks, and its cue at tick 4, the last frame, starts next. After 8 ticks chain
    // is over, so a scene still playing must be next, which lasts 20.
    Files.writeString(run.resolve("cinema/chain.json"), "{\"length\":4," + shot
        + ",\"cues\":[{\"at\":4,\"event\":{\"id\":\"command\",\"run\":\"cinema play next\"}}]}");
    game.run("/cinema play chain");
    game.run("wait 8");
    assertTrue(playing() && clientActive());
    game.run("/cinema stop");
  }

  @Test
  void stopAndSkip() throws Exception {
    game.run("/cinema play scene");
    game.run("wait 10");
    Object gui = game.get("client").getClass().getField("gui").get(game.get("client"));
    // A message set on the hotbar overlay while the scene runs; it must not show until the scene
    // stops.
    Reflect.call(gui, "setOverlayMessage", Reflect.call(game.type("net.minecraft.network.chat.Component"), "literal",
        "over the hotbar"), false);
    game.run("wait 1");
    assertFalse(game.run("frame").contains("over the hotbar")); // the script's lock hides the HUD
    assertTrue(game.run("use").contains("use: taken by the client")); // and holds the clicks
    double z = (double) Reflect.call(Reflect.player(game, "Steve"), "getZ");
    // Ten ticks of the forward key leave Z unchanged while the scene holds the input.
    game.run("key key.forward 10");
    assertEquals(z, (double) Reflect.call(Reflect.player(game, "Steve"), "getZ"), 1e-9); // and the movement keys
    game.run("/cinema stop");
    assertFalse(playing() || clientActive());
    game.run("key key.forward 10");
    assertTrue((double) Reflect.call(Reflect.player(game, "Steve"), "getZ") > z + 1); // facing south, a walk
    game.run("wait 1");
    assertTrue(game.run("frame").contains("over the hotbar"));
    // The scene was stopped near tick 11, before the tick 50 cue, so the rule keeps the true set
    // at tick 5.
    assertEquals(true, rule()); // the last command cue did not run

    game.run("/cinema play scene");
    game.run("wait 10");
    // Ten ticks in, the skip request leaves the scene playing.
    cinema("skip", Reflect.player(game, "Steve")); // too early: before tick 30
    assertTrue(playing());
    // Ten plus 25 puts the scene near tick 35, past the tick 30 that skipping needs.
    game.run("wait 25");
    game.run("press SPACE"); // the jump key: a fade to black, then Skip
    game.run("wait 10");
    assertFalse(playing() || clientActive());
    // The skip ran the tick 50 cue it had passed over, so the rule is false again.
    assertEquals(false, rule()); // skipping fired the remaining event
  }

  @Test
  void aSceneResumesWhenThePlayerRejoinsSoon() throws Exception {
    Object server = game.get("server");
    game.run("/cinema play scene");
    // Logging out at tick 20 and back in at once resumes the scene.
    game.run("wait 20");
    Reflect.call(server, "logout", Reflect.player(game, "Steve"));
    Reflect.call(server, "login", "Steve", true);
    assertTrue(playing());
    // Tick 20 plus 32 is 52, still under 60; ten more ticks pass the end.
    game.run("wait 32"); // it went on from tick 20, not from the start
    assertTrue(playing());
    game.run("wait 10");
    assertFalse(playing());

    game.run("/cinema play scene");
    // At tick 52 only 8 frames are left, so a rejoin does not resume.
    game.run("wait 52"); // ten frames or fewer left: not remembered
    Reflect.call(server, "logout", Reflect.player(game, "Steve"));
    Reflect.call(server, "login", "Steve", true);
    assertFalse(playing());

    game.run("/cinema play scene");
    game.run("wait 20");
    Reflect.call(server, "logout", Reflect.player(game, "Steve"));
    // After 601 ticks offline the scene is no longer kept for resuming.
    game.run("wait 601");
    Reflect.call(server, "login", "Steve", true);
    assertFalse(playing());
  }

  @Test
  void theServerStoppingForgetsTheScenesLeftToResume(@TempDir Path other) throws Exception {
    Files.writeString(Files.createDirectories(other.resolve("cinema")).resolve("scene.json"), SCENE);
    GameHarness own = GameHarness.start("Steve", other);
    own.run("/cinema play scene");
    own.run("wait 20");
    // The map is read by reference before the stop, so the check afterwards sees what the shutdown
    // left in it.
    Map<?, ?> resume = (Map<?, ?>) Reflect.field(own.type("com.alvevo.authcore.cinema.Cinema"), "RESUME");
    // Game.stop logs the player out, which remembers the scene, then stops the server.
    own.stop();
    assertTrue(resume.isEmpty());
  }

  @Test
  void markWritesAndReplacesANamedCamera() throws Exception {
    String reply = game.run("/cinema mark start");
    // Without a role, the mark is anchored to the world at the player's position.
    assertTrue(reply.contains("[Cinema] segno \"start\": {\"anchor\":\"world\",\"pos\":["), reply);
    Reflect.call(Reflect.player(game, "Steve"), "setYRot", 90f);
    assertTrue(game.run("/cinema mark start Alex").contains("\"look\":\"\\u003cruolo di Alex\\u003e\""));
    String marks = Files.readString(run.resolve("cinema/marks.json"));
    // The second mark replaced the first under the same name, so the world anchor is gone from
    // marks.json.
    assertTrue(marks.contains("\"start\": {") && marks.contains("ruolo di Alex") && !marks.contains("\"world\""), marks);
  }

  @Test
  void anInteractiveSceneTakesTheInputsAndEndsWithItsReason() throws Exception {
    List<String> seen = new ArrayList<>();
    Class<?> type = game.type("com.alvevo.authcore.cinema.Interactive$Handler");
    Object handler = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, m, a) -> seen.add(m.getName() + " " + a[1] + (a.length > 2 ? " " + a[2] : "")) ? null : null);
    Class<?> interactive = game.type("com.alvevo.authcore.cinema.Interactive");
    Class<?> client = game.type("com.alvevo.authcore.cinema.client.InteractiveClient");
    Object options = Reflect.call(game.get("client"), "m_91087_");
    options = options.getClass().getField("f_91066_").get(options);
    Object third = game.type("net.minecraft.client.CameraType").getField("THIRD_PERSON_BACK").get(null);
    // Third person is set first so the test can check that the scene switches to first person and
    // then restores this value.
    Reflect.call(options, "setCameraType", third);
    Reflect.call(interactive, "on", "test:game", handler);

    // Started with true, the scene ends when Steve is hurt; the second start below, with false,
    // survives damage.
    Reflect.call(interactive, "start", Reflect.player(game, "Steve"), "test:game", true);
    game.run("wait 1");
    assertTrue((boolean) Reflect.call(client, "active"));
    assertEquals("FIRST_PERSON", Reflect.call(options, "getCameraType").toString());
    game.run("key key.attack 2");
    game.run("key key.sneak");
    game.run("scroll 3.5");
    game.run("wait 1");
    // Two ticks of attack give a press and a release of button 0. Sneak reports as button 2, and a
    // 3.5 scroll arrives as one step of 1.0.
    assertEquals(List.of("button 0 true", "button 0 false", "button 2 true", "scroll 1.0", "button 2 false"), seen);
    game.run("/damage Steve 1");
    assertEquals("ended HURT", seen.get(seen.size() - 1));
    assertFalse((boolean) Reflect.call(client, "active"));
    assertEquals(third, Reflect.call(options, "getCameraType"));

    Reflect.call(interactive, "start", Reflect.player(game, "Steve"), "test:game", false);
    game.run("/damage Steve 1");
    // Started with false, the scene is still busy after damage.
    assertTrue((boolean) Reflect.call(interactive, "busy", Reflect.player(game, "Steve")));
    game.run("/kill Steve");
    // Death ends the scene even when damage would not.
    assertEquals("ended DIED", seen.get(seen.size() - 1));
    game.run("respawn");
    Reflect.call(interactive, "start", Reflect.player(game, "Steve"), "test:game", false);
    Object server = game.get("server");
    // Logging out ends the scene with LEFT; Steve logs back in for the tests that follow.
    Reflect.call(server, "logout", Reflect.player(game, "Steve"));
    assertEquals("ended LEFT", seen.get(seen.size() - 1));
    Reflect.call(server, "login", "Steve", true);
  }
}
