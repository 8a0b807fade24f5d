/*
 * Checks the client's commands /authview eyes and /madnessview, and a madness look an addon
 * registers, by sending commands through the harness and matching the chat, title and frame lines
 * they return. State behind the commands is read by reflection: EyeDamage levels, MadnessLooks,
 * the private scene fields of a look, the camera and field of view, and OpenAL source, filter and
 * effect values. Tests that change GraphicsConfig's MADNESS_LOOKS or MADNESS_INTENSITY set them
 * back and turn the preview off before they end, since all tests share one running game.
 */
package com.alvevo.authcore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** The client's own commands, /authview eyes and /madnessview, and the madness looks they preview. */
class MadnessViewTest extends GameTest {

  @Test
  void authviewEyesSetsReadsAndHandsBackTheEyeDamage() throws Exception {
    // Each command changes only the eyes it names, so after both full and then right 0.25 the left
    // eye is still reported lost.
    assertTrue(game.run("/authview eyes left half").contains("[chat] [occhi] sinistro 50%, destro sano"));
    assertTrue(game.run("/authview eyes both full").contains("[chat] [occhi] sinistro perso, destro perso"));
    assertTrue(game.run("/authview eyes right 0.25").contains("[chat] [occhi] sinistro perso, destro 25%"));
    // The level eases toward its target over ticks rather than jumping, so after 20 ticks the left
    // eye is above 0.7 but not yet 1.
    game.run("wait 20");
    float left = (Float) call("EyeDamage", "left");
    assertTrue(left > 0.7f && left < 1f, "eased toward the target: " + left);
    String usage = "[chat] /authview eyes <left|right|both> <ok|half|full|0..1>";
    // An unknown side and an amount that is none of ok, half, full or a number both get the same
    // usage line back.
    assertTrue(game.run("/authview eyes nose half").contains(usage));
    assertTrue(game.run("/authview eyes left lots").contains(usage));
    assertTrue(game.run("/authview eyes info").contains("[chat] [occhi] "));
    // Reset hands the eyes back, and after 100 ticks the left level has eased all the way to 0.
    assertTrue(game.run("/authview eyes reset").contains("[chat] [occhi] tornano a seguire i voxel"));
    game.run("wait 100");
    assertEquals(0f, (Float) call("EyeDamage", "left"));
    // the same tree under the dev branch of /rezero
    assertTrue(game.run("/rezero core dev view eyes left ok").contains("[occhi] sinistro sano"));
  }

  @Test
  void madnessviewListsPreviewsToursAndFiresBeats() throws Exception {
    assertTrue(game.run("/madnessview list").contains("reauthgreed:greed - own look"));
    assertTrue(game.run("/madnessview scene").contains("nothing to play: no madness on screen"));
    // A preview takes an Authority id and a stage; greed's look is then fetched so its private
    // scene fields can be read after each beat.
    assertTrue(game.run("/madnessview reauthgreed:greed 3").contains("reauthgreed:greed at stage 3."));
    Object greed = look("reauthgreed:greed");
    // lapse starts a big scene, so big is true and sceneStart is set; beat fault then plays a
    // small scene in its fault form.
    game.run("/madnessview lapse");
    assertEquals(true, sceneField(greed, "big"));
    assertTrue((Integer) sceneField(greed, "sceneStart") >= 0);
    game.run("/madnessview beat fault"); // a small scene, forced to its fault version
    assertEquals(false, sceneField(greed, "big"));
    assertEquals(true, sceneField(greed, "fault"));
    assertTrue(game.run("/madnessview reauthgreed:nothing 1").contains("no such Authority installed: reauthgreed:nothing"));
    // Stage 5 is refused by the stage argument's bound of 3 before the command runs.
    assertTrue(game.run("/madnessview reauthgreed:greed 5").contains("Integer must not be more than 3"));
    game.run("/madnessview off");
    // The tour's output is read together with two ticks so its first title and step line are
    // included.
    String tour = game.run("/madnessview all") + game.run("wait 2");
    assertTrue(tour.contains(" steps of 10 s"), tour);
    assertTrue(tour.contains("[title] Greed") && tour.contains("reauthgreed:greed stage 1 - 1/"), tour);
    assertTrue(game.run("/madnessview off").contains("preview off, back to your own madness"));
    assertEquals(false, call("madness.MadnessLooks", "previewing"));
    // the madness looks setting off: nothing is on screen to play
    game.run("/madnessview reauthgreed:greed 2");
    setGraphics("MADNESS_LOOKS", false);
    assertTrue(game.run("/madnessview scene").contains("nothing to play"));
    setGraphics("MADNESS_LOOKS", true);
    game.run("/madnessview off");
  }

  @Test
  void aLookAnAddonRegistersReplacesTheGenericOverlayForItsSin() throws Exception {
    List<String> seen = new ArrayList<>();
    Class<?> type = game.type("com.alvevo.authcore.client.madness.MadnessLook");
    // The proxy stands in for an addon's MadnessLook: it logs beats and ticks with stage and
    // intensity into seen, draws "a look of charity", returns a camera offset of 4,0, a
    // field-of-view factor of 0.5 and a hand twitch of 0, builds an Audio from stage and
    // intensity, renames other players "someone", and leaves every other hook at its interface
    // default.
    Object look = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      if (m.getName().equals("beat")) seen.add("beat " + a[1]);
      if (m.getName().equals("tick")) seen.add("tick " + Reflect.call(a[0], "stage") + " " + Reflect.call(a[0], "intensity"));
      switch (m.getName()) {
        case "render" -> {
          Reflect.call(a[1], "drawString", Reflect.call(a[0], "font"), "a look of charity", 10, 10, -1);
          return null;
        }
        case "camera" -> {
          return new float[] {4f, 0f};
        }
        case "fov" -> {
          return 0.5f;
        }
        case "handTwitch" -> {
          seen.add("twitch");
          return 0f;
        }
        case "audio" -> {
          // by stage and intensity: an echo, duller and lower as the stage climbs
          int stage = (int) Reflect.call(a[0], "stage");
          float k = (float) Reflect.call(a[0], "intensity");
          // At stage 2 with intensity 0.5 this builds Audio(2, 0.4, 0.6, 1, 0.8); the sound's 1.5
          // times the last value gives the 1.2 read later, the third matches the filter's 0.6 and
          // the second the slot's 0.4, and at stage 1 the last becomes 0.9.
          return game.type("com.alvevo.authcore.client.madness.MadnessLook$Audio").getDeclaredConstructors()[0]
              .newInstance(2, 0.4f * stage * k, 1f - 0.2f * stage, 1f, 1f - 0.1f * stage);
        }
        case "nameTag" -> {
          return Reflect.call(game.type("net.minecraft.network.chat.Component"), "literal", "someone");
        }
        default -> {
          // every other hook keeps its default, as a look that leaves it alone does
          return m.isDefault() ? java.lang.reflect.InvocationHandler.invokeDefault(p, m, a) : null;
        }
      }
    });
    Object id = Reflect.call(game.type("net.minecraft.resources.ResourceLocation"), "tryParse", "reauthgreed:charity");
    // Once registered under reauthgreed:charity, the list reports an own look for it; the
    // intensity set to 0.5 next is what the look's tick later reports.
    call("madness.MadnessLooks", "register", id, look);
    assertTrue(game.run("/madnessview list").contains("reauthgreed:charity - own look"));
    setGraphics("MADNESS_INTENSITY", 0.5);
    game.run("/madnessview reauthgreed:charity 2");
    game.run("wait 1");
    game.run("/madnessview scene");
    // seen holding "tick 2 0.5" shows that the preview's stage and the intensity setting both
    // reach the look.
    assertTrue(seen.contains("tick 2 0.5"), seen.toString());
    assertTrue(seen.contains("beat scene"), seen.toString());
    // the frame: the look draws over the HUD, bends the camera and the field of view, moves the hand, renames others
    game.run("join Alex");
    game.run("look 0 10");
    String frame = game.run("wait 2") + game.run("frame");
    assertTrue(frame.contains(" a look of charity") && frame.contains(" someone") && !frame.contains(" Alex"), frame);
    assertTrue(seen.contains("twitch"));
    Object renderer = game.get("client").getClass().getField("gameRenderer").get(game.get("client"));
    Object camera = Reflect.call(renderer, "getMainCamera");
    // The pitch is the look command's 10 plus the look's 4, and the field of view is half of the
    // plain 70, from the factor 0.5.
    assertEquals(14f, (Float) Reflect.call(camera, "getXRot"), 0.001f);
    assertEquals(35.0, (Double) Reflect.call(renderer, "getFov", camera, 0f, true), 0.01);
    game.run("leave Alex");
    // the audio: a sound playing has its source bent as the look asks by stage, and let go with the looks off
    Object mc = game.get("client");
    Object sounds = Reflect.call(mc, "getSoundManager");
    Object click = Reflect.call(Reflect.field(game.type("net.minecraft.sounds.SoundEvents"), "UI_BUTTON_CLICK"), "value");
    Object sound = Reflect.call(game.type("net.minecraft.client.resources.sounds.SimpleSoundInstance"), "forUI", click, 1.5f);
    Reflect.call(sounds, "play", sound);
    // The sound's OpenAL source id comes from the sound manager so its values can be queried
    // directly; the 40 ticks give the look time to apply.
    int source = (int) Reflect.call(sounds, "source", sound);
    game.run("wait 40");
    assertEquals(1.2f, (float) al("AL10", "alGetSourcef", source, 4099), 0.001f); // 1.5 x 0.8 at stage 2
    int filter = (int) al("AL10", "alGetSourcei", source, 131077);
    int slot = (int) al("AL10", "alGetSourcei", source, 131078);
    assertTrue(filter != 0 && slot != 0);
    assertEquals(0.6f, (float) al("EXTEfx", "alGetFilterf", filter, 2), 0.001f);
    assertEquals(0.4f, (float) al("EXTEfx", "alGetAuxiliaryEffectSlotf", slot, 2), 0.001f);
    int effect = (int) al("EXTEfx", "alGetAuxiliaryEffectSloti", slot, 1);
    assertEquals(4, (int) al("EXTEfx", "alGetEffecti", effect, 32769), "an echo");
    // Dropping the preview to stage 1 changes the source value to 1.35, which is 1.5 times 0.9.
    game.run("/madnessview reauthgreed:charity 1");
    game.run("wait 40");
    assertEquals(1.35f, (float) al("AL10", "alGetSourcef", source, 4099), 0.001f);
    // With the looks off, after 120 ticks the source is back at its own 1.5, with no filter and
    // the slot's value at 0.
    setGraphics("MADNESS_LOOKS", false);
    game.run("wait 120");
    assertEquals(1.5f, (float) al("AL10", "alGetSourcef", source, 4099), 0.001f);
    assertEquals(0, (int) al("AL10", "alGetSourcei", source, 131077));
    assertEquals(0f, (float) al("EXTEfx", "alGetAuxiliaryEffectSlotf", slot, 2));
    setGraphics("MADNESS_LOOKS", true);
    Reflect.call(sounds, "stop", sound);
    game.run("/madnessview off");
    setGraphics("MADNESS_INTENSITY", 1.0);
  }

  /**
   * A static call on an org.lwjgl.openal class, used to read source, filter and effect values.
   */
  private static Object al(String type, String method, Object... args) throws Exception {
    return Reflect.call(game.type("org.lwjgl.openal." + type), method, args);
  }

  /**
   * Looks the Authority up by id in AuthorityRegistry and asks MadnessLooks for its look.
   */
  private static Object look(String id) throws Exception {
    Object sin = Reflect.call(game.type("com.alvevo.authcore.api.AuthorityRegistry"), "get",
        Reflect.call(game.type("net.minecraft.resources.ResourceLocation"), "tryParse", id));
    return call("madness.MadnessLooks", "of", sin);
  }

  /**
   * Walks from the look's class up through its superclasses, since getDeclaredField only sees a
   * class's own fields; the first match is read even if private.
   */
  private static Object sceneField(Object look, String name) throws Exception {
    for (Class<?> t = look.getClass(); t != null; t = t.getSuperclass()) {
      try {
        Field f = t.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(look);
      } catch (NoSuchFieldException e) {
        // look further up
      }
    }
    // Reached only when no class in the chain declares the field.
    throw new NoSuchFieldException(name);
  }

  /**
   * Sets a GraphicsConfig setting by calling set on its static field.
   */
  private static void setGraphics(String field, Object value) throws Exception {
    Reflect.call(game.type("com.alvevo.authcore.client.fx.GraphicsConfig").getField(field).get(null), "set", value);
  }

  private static Object call(String type, String method, Object... args) throws Exception {
    return Reflect.call(game.type("com.alvevo.authcore.client." + type), method, args);
  }
}
