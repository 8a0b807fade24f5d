package com.alvevo.authcore.cinema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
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
    // The ward alone keeps the frame busy and is drawn by the world shader's pass.
    programs().remove("world");
    game.run("wait 1");
    assertTrue(programs().containsKey("world"), "" + programs());
    game.run("/coretest film 1");
    game.run("wait 1");
    assertEquals(1, playing()); // the film's client half: a ring at tick 0
    game.run("wait 110");

    game.run("/rezero core dev world carve 3");
    game.run("wait 20");
    assertTrue((int) Reflect.call(game.type("com.alvevo.authcore.client.fx.BlockDebrisFx"), "count") > 0);
  }

  @Test
  void addonsUseTheEffectApi() throws Exception {
    idle();
    Object client = game.get("client");
    Object player = client.getClass().getField("player").get(client);
    Object eye = Reflect.call(player, "getEyePosition");
    // Auras and tints: both layers sit on the player renderers, and a held aura is drawn by the frame.
    Object skin = ((Map<?, ?>) Reflect.call(Reflect.call(client, "getEntityRenderDispatcher"), "getSkinMap")).get("default");
    var field = game.type("net.minecraft.client.renderer.entity.LivingEntityRenderer").getDeclaredField("layers");
    field.setAccessible(true);
    String layers = field.get(skin).toString();
    assertTrue(layers.contains("Aura$Layer") && layers.contains("BodyTint$Layer"), layers);
    Reflect.call(fx(), "aura", player, 0xFF0000, 1f, 0.5f);
    assertTrue(((Map<?, ?>) Reflect.field(game.type("com.alvevo.authcore.client.fx.Aura"), "GLOWS"))
        .containsKey(Reflect.call(player, "getId")));

    // A point light: drawn by the frame in the shared dynamic_lights pass.
    Reflect.call(game.type("com.alvevo.authcore.client.fx.DynamicLights"), "add", "lamp", eye, 0xFFAA00, 1f, 8f, 5f);
    // The opaque depth, asked for: the next frame copies it.
    Class<?> depth = game.type("com.alvevo.authcore.client.fx.OpaqueDepthCapture");
    Reflect.call(depth, "request");
    // An addon's own pass: its uniforms are written when the frame draws it.
    boolean[] bound = {false};
    Class<?> effect = game.type("com.alvevo.authcore.client.fx.CoreFx$Effect");
    Object pass = game.type("com.alvevo.authcore.client.fx.PostPass").getConstructors()[0]
        .newInstance("fog", (java.util.function.Consumer<Object>) u -> bound[0] = true);
    Object held = Proxy.newProxyInstance(effect.getClassLoader(), new Class<?>[] {effect},
        (proxy, m, a) -> ((List<Object>) a[2]).add(pass) ? null : null);
    assertTrue((boolean) Reflect.call(fx(), "play", 40, held));
    game.run("wait 1");
    assertTrue(programs().containsKey("dynamic_lights"), "" + programs());
    assertTrue(bound[0]);
    assertTrue((int) Reflect.call(depth, "texture") > 0);

    // A HUD drawn at one size for every GUI scale: 720 virtual lines inside begin/end.
    Object buffers = Reflect.call(Reflect.call(client, "renderBuffers"), "bufferSource");
    Object g = game.type("net.minecraft.client.gui.GuiGraphics").getConstructors()[0].newInstance(client, buffers);
    Class<?> hud = game.type("com.alvevo.authcore.client.fx.FixedHud");
    int width = (int) Reflect.call(g, "guiWidth"), height = (int) Reflect.call(g, "guiHeight");
    Reflect.call(hud, "begin", g);
    assertEquals(720, Reflect.call(hud, "height", g));
    assertEquals((int) Math.ceil(width * 720f / height), Reflect.call(hud, "width", g));
    Reflect.call(hud, "end", g);
    assertEquals(width, Reflect.call(hud, "width", g));

    // A ground sheet under the player lifts it.
    Object feet = Reflect.call(player, "position");
    Object shape = Reflect.call(game.type("com.alvevo.authcore.toolkit.SheetShape").getConstructor().newInstance(), "bump", 1f, 3f);
    assertTrue((boolean) Reflect.call(fx(), "sheetSnap", "bump", feet, (double) Reflect.call(player, "getY"), shape, 1f, 20, false));
    game.run("wait 5");
    assertTrue((float) Reflect.call(fx(), "sheetLift", player, 0f) != 0f);

    // A script's fx cues play through CoreFx.cue; a colour that does not read is left at its default.
    idle();
    Files.createDirectories(run.resolve("cinema"));
    Files.writeString(run.resolve("cinema/fx.json"), "{\"cues\":[{\"at\":0,\"fx\":{\"kind\":\"pillar\",\"ticks\":100}},"
        + "{\"at\":0,\"fx\":{\"kind\":\"basic\",\"block\":\"glitch\",\"color2\":\"nope\",\"ticks\":100}}]}");
    game.run("/cinema play fx");
    game.run("wait 1");
    assertEquals(2, playing());
  }
}
