package com.alvevo.authcore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** The HUD and what bends the view, seen through the frame: the ability bar, the madness overlay, eyes, camera, chat, voices. */
class HudTest extends GameTest {
  @Test
  void theAbilityBarDrawsEachStyleAndCountsTheCooldownDown() throws Exception {
    game.run("/auth bind Steve reauthgreed:greed");
    game.run("key key.reauthcore.slot_1");
    String first = game.run("wait 1") + game.run("frame");
    assertTrue(first.matches("(?s).*\\[frame] \\d+,\\d+ Coin\\R\\[frame] \\d+,\\d+ \\d\\.\\d\\R.*"), first);
    Thread.sleep(300);
    String later = game.run("wait 1") + game.run("frame");
    assertTrue(seconds(later) < seconds(first), first + later);
    int[] list = Frames.drawn(later, "Grasp");
    menu("BAR_STYLE", "STRIP");
    int[] strip = Frames.drawn(game.run("wait 1") + game.run("frame"), "Grasp");
    assertNotEquals(list[0], strip[0]); // side by side, not one under the other
    menu("BAR_STYLE", "COMPACT");
    assertTrue((game.run("wait 1") + game.run("frame")).contains(" X"));
    menu("BAR_STYLE", "LIST");
    // the held move's key, held, is reported held to the server until it is let go
    assertTrue(game.run("key key.reauthcore.slot_2 3").contains("You hold on."));
    game.run("wait 1"); // the release reaches the server
    assertFalse(game.run("wait 3").contains("You hold on."));
    game.run("/auth unbind Steve");
  }

  @Test
  void theMadnessOverlaySpeaksByStageWhereNoLookReplacesItAndAgainForAPlayerBornAnew() throws Exception {
    game.run("/auth affinity 100 reauthgreed:greed");
    game.run("/auth bind Steve reauthgreed:greed");
    game.run("/auth madness Steve set 1000");
    // greed's own look replaces the generic overlay; with the looks off, the overlay speaks
    assertFalse(waitForSaying("MINE."));
    set("com.alvevo.authcore.client.fx.GraphicsConfig", "MADNESS_LOOKS", false);
    assertTrue(waitForSaying("MINE."));
    // the whispers setting off: nothing speaks
    set("com.alvevo.authcore.CoreConfig", "WHISPERS", false);
    assertFalse(waitForSaying("MINE."));
    set("com.alvevo.authcore.CoreConfig", "WHISPERS", true);
    // a death and a respawn bring a new local player, whose ticks count from 0 again
    game.run("wait 300");
    game.run("/kill");
    game.run("respawn");
    game.run("/auth bind Steve reauthgreed:greed");
    game.run("/auth madness Steve set 0");
    game.run("wait 130"); // at stage 0 the old sayings fade out
    assertFalse(waitForSaying("MINE."));
    game.run("/auth madness Steve set 1000");
    assertTrue(waitForSaying("MINE."));
    set("com.alvevo.authcore.client.fx.GraphicsConfig", "MADNESS_LOOKS", true);
    game.run("/auth unbind Steve");
  }

  @Test
  void theEyesPostChainLoadsAndTakesTheLevels() throws Exception {
    game.run("/authview eyes left full");
    game.run("wait 5");
    Object chain = Reflect.field(game.type("com.alvevo.authcore.client.EyeDamage"), "chain");
    assertNotNull(chain);
    assertEquals(false, Reflect.field(game.type("com.alvevo.authcore.client.EyeDamage"), "broken"));
    game.run("/authview eyes reset");
    game.run("wait 100");
    assertEquals(null, Reflect.field(game.type("com.alvevo.authcore.client.EyeDamage"), "chain"));
  }

  @Test
  void cameraFxShakesZoomsAndFreezesTheView() throws Exception {
    Class<?> fx = game.type("com.alvevo.authcore.client.CameraFx");
    Object renderer = field(game.get("client"), "gameRenderer");
    Object camera = Reflect.call(renderer, "getMainCamera");
    game.run("look 0 0");
    Reflect.call(fx, "zoom", 2f, 2, 0.5f, 4, -0.4f);
    game.run("wait 3");
    double zoomed = (Double) Reflect.call(renderer, "getFov", camera, 0f, true);
    assertTrue(zoomed < 69, "zoomed in: " + zoomed);
    game.run("wait 10");
    assertEquals(70.0, (Double) Reflect.call(renderer, "getFov", camera, 0f, true), 0.01);
    // a mode of the camera's own: its offset and field of view ease in over the wall clock, then back out
    Reflect.call(fx, "mode", 1f, -2f, 0f, 50f, 0.1f);
    for (int i = 0; i < 4; i++) {
      Thread.sleep(60);
      game.run("wait 1");
    }
    assertEquals(50.0, (Double) Reflect.call(renderer, "getFov", camera, 0f, true), 0.01);
    assertEquals(-2f, ((float[]) Reflect.call(fx, "offset"))[0], 0.001f);
    Reflect.call(fx, "clearMode");
    for (int i = 0; i < 4; i++) {
      Thread.sleep(60);
      game.run("wait 1");
    }
    assertEquals(false, Reflect.call(fx, "offsetActive"));
    // a freeze holds the frame for its beat
    Reflect.call(fx, "freeze", 3);
    game.run("wait 1");
    assertEquals(3, Reflect.field(fx, "freezeLeft"));
    game.run("wait 4");
    assertEquals(0, Reflect.field(fx, "freezeLeft"));
    Reflect.call(fx, "shake", 10, 4f);
    game.run("wait 2");
    assertNotEquals(0f, (Float) Reflect.call(camera, "getXRot"));
    game.run("wait 50"); // held, then it dies away
    assertEquals(0f, (Float) Reflect.call(camera, "getXRot"), 0.001f);
  }

  @Test
  void theFirstPersonEyeFollowsTheAnimatedPose() throws Exception {
    game.run("look 0 0");
    Object renderer = field(game.get("client"), "gameRenderer");
    Object camera = Reflect.call(renderer, "getMainCamera");
    game.run("wait 1");
    double still = (Double) Reflect.call(Reflect.call(camera, "getPosition"), "z");
    // an animation bends the torso forward a radian
    Class<?> type = game.type("dev.kosmx.playerAnim.api.layered.IAnimation");
    Object bow = java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      if (m.getName().equals("isActive")) return true;
      if (m.getName().equals("get3DTransform")) {
        return a[0].equals("torso") && a[1].toString().equals("ROTATION")
            ? a[3].getClass().getConstructor(float.class, float.class, float.class).newInstance(1f, 0f, 0f) : a[3];
      }
      return m.isDefault() ? java.lang.reflect.InvocationHandler.invokeDefault(p, m, a) : null;
    });
    Object stack = Reflect.call(field(game.get("client"), "player"), "getAnimationStack");
    Reflect.call(stack, "addAnimLayer", 1000, bow);
    game.run("wait 1");
    double bent = (Double) Reflect.call(Reflect.call(camera, "getPosition"), "z");
    assertEquals(6 * Math.sin(1) / 16, bent - still, 0.01); // the eye leans with the torso, along +z at yaw 0
    stack.getClass().getMethod("removeLayer", type).invoke(stack, bow);
  }

  @Test
  void quietChatMovesTheModsLinesAboveTheHotbarAndVoicesCanBeMuted() throws Exception {
    game.run("/auth bind Steve reauthgreed:greed");
    game.run("/auth cd reset Steve");
    set("com.alvevo.authcore.client.MenuConfig", "QUIET_CHAT", true);
    assertTrue((game.run("key key.reauthcore.slot_1") + game.run("wait 1")).contains("[actionbar] A coin changes hands."));
    set("com.alvevo.authcore.client.MenuConfig", "QUIET_CHAT", false);
    game.run("/auth cd reset Steve");
    assertTrue((game.run("key key.reauthcore.slot_1") + game.run("wait 1")).contains("[chat] A coin changes hands."));
    // a spoken line is muted with the setting, a plain sound is not
    Object sounds = Reflect.call(game.get("client"), "getSoundManager");
    set("com.alvevo.authcore.client.MenuConfig", "MUTE_VOICES", true);
    assertFalse(play(sounds, "reauthgreed:taunt"));
    assertTrue(play(sounds, "minecraft:block.chest.open"));
    set("com.alvevo.authcore.client.MenuConfig", "MUTE_VOICES", false);
    assertTrue(play(sounds, "reauthgreed:taunt"));
    game.run("/auth unbind Steve");
  }

  private static boolean play(Object sounds, String id) throws Exception {
    Object sound = Reflect.call(game.type("net.minecraft.sounds.SoundEvent"), "createVariableRangeEvent",
        Reflect.call(game.type("net.minecraft.resources.ResourceLocation"), "tryParse", id));
    Object instance = Reflect.call(game.type("net.minecraft.client.resources.sounds.SimpleSoundInstance"), "forUI", sound, 1f);
    Reflect.call(sounds, "play", instance);
    return (Boolean) Reflect.call(sounds, "isActive", instance);
  }

  /** Whether a saying with this text shows within 40 ticks. */
  private static boolean waitForSaying(String text) throws Exception {
    for (int i = 0; i < 40; i++) if ((game.run("wait 1") + game.run("frame")).contains(" " + text)) return true;
    return false;
  }

  /** The seconds of cooldown the bar shows. */
  private static float seconds(String frame) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[frame] \\d+,\\d+ (\\d\\.\\d)\\R").matcher(frame);
    assertTrue(m.find(), frame);
    return Float.parseFloat(m.group(1));
  }

  private static void menu(String field, String value) throws Exception {
    Class<?> menu = game.type("com.alvevo.authcore.client.MenuConfig");
    Object v = menu.getField(field).get(null);
    Object e = Enum.valueOf((Class) game.type("com.alvevo.authcore.client.MenuConfig$BarStyle"), value);
    Reflect.call(menu, "set", v, e);
  }

  private static void set(String type, String field, Object value) throws Exception {
    Reflect.call(game.type(type).getField(field).get(null), "set", value);
  }

  private static Object field(Object on, String name) throws Exception {
    return on.getClass().getField(name).get(on);
  }
}
