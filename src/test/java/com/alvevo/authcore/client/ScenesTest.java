package com.alvevo.authcore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** The client's scenes: the death scene over the death menu and its preview, as the frame draws them. */
class ScenesTest extends GameTest {
  private static final String DEATH = "com.alvevo.authcore.client.death.DeathScene";

  @Test
  void theDeathSceneDrawsOverTheDeathMenuAndMendsAfterRespawn() throws Exception {
    setGraphics("DEATH_SCENE", "glass");
    setGraphics("DEATH_STILL", true); // the stiller scene waits less
    game.run("/kill");
    String frame = frames(20);
    assertTrue(frame.contains("screen net.minecraft.client.gui.screens.DeathScreen"), frame);
    assertTrue(frame.contains(" deathScreen.title") && frame.contains(" deathScreen.score: 0"), frame);
    int[] respawn = Frames.drawn(frame, "deathScreen.respawn");
    assertEquals("GLASS", Reflect.field(game.type(DEATH), "style").toString());
    game.run("click " + (respawn[0] + 4) + " " + (respawn[1] + 3));
    game.run("wait 1");
    assertNull(Frames.screen(game));
    assertTrue((Boolean) Reflect.call(game.type(DEATH), "isActive")); // it plays on over the world
    frames(50);
    assertEquals(false, Reflect.call(game.type(DEATH), "isActive"));
    // dying in another dimension: the scene is kept over the level-loading screen of the way back
    Object steve = Reflect.player(game, "Steve");
    Object server = game.get("server");
    Object nether = Reflect.call(server, "getLevel", Reflect.field(game.type("net.minecraft.world.level.Level"), "NETHER"));
    Reflect.call(steve, "teleportTo", nether, 0.5, 64.0, 0.5, 0f, 0f);
    game.run("wait 2"); // through the portal, and its loading screen closes
    game.run("/kill");
    frame = frames(20);
    game.run("click " + (respawn[0] + 4) + " " + (respawn[1] + 3));
    frame = game.run("wait 1") + game.run("frame");
    assertEquals("ReceivingLevelScreen", Frames.screen(game).getClass().getSimpleName());
    assertTrue(frame.contains("ReceivingLevelScreen"), frame);
    assertTrue((Boolean) Reflect.call(game.type(DEATH), "isActive"));
    frames(3);
    assertNull(Frames.screen(game));
    assertTrue((Boolean) Reflect.call(game.type(DEATH), "isActive"));
    frames(50);
    // a style an addon forces wins over the setting
    Reflect.call(game.type(DEATH), "setStyle", Reflect.call(game.type(DEATH), "byId", "Seal"));
    game.run("/kill");
    frames(1);
    assertEquals("SEAL", Reflect.field(game.type(DEATH), "style").toString());
    game.run("respawn");
    Reflect.call(game.type(DEATH), "setStyle", new Object[] {null});
  }

  @Test
  void aPreviewPlaysAStyleWithoutDyingAndItsButtonsWork() throws Exception {
    Class<?> death = game.type(DEATH);
    Reflect.call(death, "palette", 0x101010, 0x202040, 0xC0A0FF, 0xFFFFFF);
    assertEquals(0xC0 / 255f, ((float[][]) Reflect.field(death, "PALETTE"))[2][0]);
    Reflect.call(death, "preview", Reflect.call(death, "byId", "burn"));
    String frame = frames(20);
    assertTrue(frame.contains("screen com.alvevo.authcore.client.death.DeathPreview"), frame);
    assertTrue(frame.contains(" deathScreen.title") && !frame.contains("deathScreen.score"), frame);
    int[] next = Frames.drawn(frame, "Next: seal");
    game.run("click " + (next[0] + 4) + " " + (next[1] + 3));
    assertEquals("SEAL", Reflect.field(death, "style").toString());
    int[] respawn = Frames.drawn(frames(20), "deathScreen.respawn");
    game.run("click " + (respawn[0] + 4) + " " + (respawn[1] + 3));
    assertNull(Frames.screen(game));
    assertTrue((Float) Reflect.field(death, "since") >= 0f);
  }

  @Test
  void theBoxSceneFollowsItsSignalsSpillsMiasmaAndShowsItsWitch() throws Exception {
    game.run("hold minecraft:air");
    game.run("/auth box reauthgreed:greed unfit");
    game.run("use");
    game.run("use"); // opened by force: the unfit scene plays
    Class<?> box = game.type("com.alvevo.authcore.client.box.BoxScene");
    assertEquals("ECHIDNA", Reflect.field(box, "witch"));
    Object client = game.get("client");
    Object particles = client.getClass().getField("particleEngine").get(client);
    String frame = "";
    for (int i = 0; i < 120 && !frame.contains("WITCH OF GREED"); i++) frame = game.run("wait 1") + game.run("frame");
    assertTrue(Integer.parseInt((String) Reflect.call(particles, "countParticles")) > 0); // the miasma
    assertTrue(Reflect.field(box, "base") != null); // the box in hand, from its mesh
    // no witch art: her name, large, with a red shadow that jumps from tick to tick while unfit
    int[] shadow = Frames.drawn(frame, "ECHIDNA");
    int[] next = Frames.drawn(game.run("wait 1") + game.run("frame"), "ECHIDNA");
    assertTrue(shadow[0] != next[0], shadow[0] + " then " + next[0]);
    game.run("wait 80");
    assertEquals(false, Reflect.field(box, "running"));
  }

  /** Runs n ticks, each with its frame, 50 ms apart as the game's clock has them; returns the last frame. */
  private static String frames(int n) throws Exception {
    for (int i = 0; i < n; i++) {
      game.run("wait 1");
      Thread.sleep(50);
    }
    return game.run("frame");
  }

  private static void setGraphics(String field, Object value) throws Exception {
    Reflect.call(game.type("com.alvevo.authcore.client.fx.GraphicsConfig").getField(field).get(null), "set", value);
  }
}
