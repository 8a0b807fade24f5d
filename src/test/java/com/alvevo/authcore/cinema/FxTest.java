package com.alvevo.authcore.cinema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** /corefx in every form with [graphics] mode CINEMATIC, each effect drawn by the frame through the fx mixins; the effect messages. */
class FxTest extends GameTest {
  private static final List<String> FORMS = List.of("flash", "burn", "shake", "aberration", "zoom", "desaturate",
      "vignette", "bloom", "grade", "freeze", "rewind", "pillar", "ring", "circle", "dome", "vortex", "frost", "shroud",
      "impact 7", "basic glitch", "game parry", "limbus clash pride", "rezero el_huma");

  private static Class<?> fx() throws Exception {
    return game.type("com.alvevo.authcore.client.fx.CoreFx");
  }

  private static void mode(String mode) throws Exception {
    Class<?> config = game.type("com.alvevo.authcore.client.fx.GraphicsConfig");
    Object value = config.getField("MODE").get(null);
    Object wanted = game.type("com.alvevo.authcore.client.fx.GraphicsConfig$Mode").getField(mode).get(null);
    value.getClass().getMethod("set", Object.class).invoke(value, wanted);
  }

  /** Nothing plays: the timed and held effects and the trauma are dropped. */
  private static void idle() throws Exception {
    ((Collection<?>) Reflect.field(fx(), "TIMED")).clear();
    ((Map<?, ?>) Reflect.field(fx(), "HELD")).clear();
    var trauma = fx().getDeclaredField("trauma");
    trauma.setAccessible(true);
    trauma.setFloat(null, 0f);
  }

  @BeforeEach
  void cinematic() throws Exception {
    mode("CINEMATIC");
  }

  @Test
  void everyFormStartsItsEffectAndTheFrameDrawsIt() throws Exception {
    assertTrue(game.run("/corefx status").contains("[corefx] mode CINEMATIC, cinematic true, world effects true"));
    Map<?, ?> programs = programs();
    for (String form : FORMS) {
      idle();
      String reply = game.run("/corefx " + form);
      assertFalse(reply.contains("[corefx]"), form + ": " + reply);
      assertTrue((boolean) Reflect.call(fx(), "busy"), form);
      int built = programs.size();
      game.run("wait 1");
      Object screen = Reflect.field(fx(), "SCREEN");
      assertTrue(!(boolean) Reflect.call(screen, "idle") || programs.size() > built, form);
    }
    // The frame ran through LevelRendererFxMixin: the camera of the frame was taken, the passes were built.
    Object renderer = game.get("client").getClass().getField("gameRenderer").get(game.get("client"));
    assertEquals(Reflect.call(Reflect.call(renderer, "getMainCamera"), "getPosition"), Reflect.field(fx(), "camera"));
    assertTrue(programs.keySet().containsAll(List.of("composite", "world", "swirl", "frost", "fog", "basic")), "" + programs);

    assertTrue(game.run("/corefx basic nope").contains("[corefx] unknown block"));
    assertTrue(game.run("/corefx game nope").contains("[corefx] unknown effect nope"));
    assertTrue(game.run("/corefx limbus nope").contains("[corefx] unknown effect nope"));
    assertTrue(game.run("/corefx rezero nope").contains("[corefx] unknown spell nope"));
  }

  @Test
  void classicGraphicsRefuseTheCinematicEffects() throws Exception {
    mode("CLASSIC");
    assertTrue(game.run("/corefx flash").contains("[corefx] classic graphics: the cinematic effect does not play"));
    assertTrue(game.run("/corefx game parry").contains("[corefx] classic graphics"));
  }

  private static Map<?, ?> programs() throws Exception {
    Object renderer = Reflect.field(fx(), "RENDERER");
    var f = renderer.getClass().getDeclaredField("programs");
    f.setAccessible(true);
    return (Map<?, ?>) f.get(renderer);
  }

  private static int playing() throws Exception {
    return ((Collection<?>) Reflect.field(fx(), "TIMED")).size() + ((Map<?, ?>) Reflect.field(fx(), "HELD")).size();
  }

  private static float trauma() throws Exception {
    return (float) Reflect.field(fx(), "trauma");
  }

  @Test
  void effectMessagesFromTheServerReachTheirClientParts() throws Exception {
    idle();
    assertTrue(game.run("/coretest hit 17").contains("[coretest] 17.0 damage = weight 0.5"));
    assertTrue(trauma() > 0 && playing() == 2); // CoreFx.hit: shake, freeze and aberration, no zoom under 0.6
    idle();
    game.run("/damage Steve 3");
    assertEquals(0f, trauma()); // HitFeel: 4 damage or less sends nothing
    game.run("/damage Steve 10");
    assertTrue(trauma() > 0);
    idle();

    game.run("/coretest ward");
    assertEquals(1, ((Collection<?>) Reflect.field(game.type("com.alvevo.authcore.client.fx.BulwarkView"), "WARDS")).size());
    assertEquals(1, playing()); // the gravity wave
    idle();
    game.run("/coretest film 1");
    game.run("wait 1");
    assertEquals(1, playing()); // the film's client half: a ring at tick 0
    game.run("wait 110");

    game.run("/rezero core dev world carve 3");
    game.run("wait 20");
    assertTrue((int) Reflect.call(game.type("com.alvevo.authcore.client.fx.BlockDebrisFx"), "count") > 0);
  }
}
