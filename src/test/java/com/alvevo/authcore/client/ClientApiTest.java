/*
 * Calls the client helpers the way an addon would, by reflection through the game's class loader.
 * It covers camera placement, the GPU mesh flag, radial wheel picking, colour mixing, shader pack
 * degrade notes, AnimKit clip speed and arm aim on a player animation layer, and per-glyph text
 * waves. Each test sets up the game state it needs through commands, then checks the values the
 * helper returns.
 */
package com.alvevo.authcore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** The rest of the client API, tried as an addon calls it. */
class ClientApiTest extends GameTest {

  @Test
  void aCameraAnAddonPlacesIsKeptOutOfTheGroundAndWithinReach() throws Exception {
    game.run("/tp Steve 0.5 64 0.5");
    game.run("wait 1");
    // Steve stands at y 64 after the teleport, so y 62.5 lies below his feet.
    Object under = vec(0.5, 62.5, 4.5); // inside the ground
    Object safe = Reflect.call(game.type("com.alvevo.authcore.client.CameraSafe"), "secure", under, null);
    assertTrue((Double) Reflect.call(safe, "y") > 64, "out of the ground: " + safe);
    // Five hundred blocks out along x is far past reach, so secure must move the point back toward
    // the player.
    Object far = Reflect.call(game.type("com.alvevo.authcore.client.CameraSafe"), "secure", vec(500, 70, 0.5), null);
    assertTrue((Double) Reflect.call(far, "x") < 500, "pulled back within reach: " + far);
  }

  @Test
  void meshesWheelsColoursAndPacksAnswerAnAddon() throws Exception {
    // the mesh shader shipped and loaded, so meshes may draw on the GPU path
    assertEquals(true, Reflect.call(game.type("com.alvevo.authcore.client.GpuMesh"), "usable"));
    // a radial wheel of four: straight up is the first, straight right the second, the centre none
    Class<?> ring = game.type("com.alvevo.authcore.client.RadialRing");
    // Centre (100,100): (100,40) is 60 straight up, giving index 0; (160,100) is 60 to the right,
    // giving 1; (102,101) is about 2.2 from the centre, within the 10 passed last, giving -1.
    assertEquals(0, Reflect.call(ring, "pick", 4, 100.0, 40.0, 100, 100, 10));
    assertEquals(1, Reflect.call(ring, "pick", 4, 160.0, 100.0, 100, 100, 10));
    assertEquals(-1, Reflect.call(ring, "pick", 4, 102.0, 101.0, 100, 100, 10));
    // half black, half white is mid grey
    int grey = (Integer) Reflect.call(game.type("com.alvevo.authcore.client.PixelCanvas"), "mix", 0x000000, 0xFFFFFF, 0.5);
    // Black and white mixed at 0.5 give a green channel of 0x80, with 0x7F also accepted.
    assertEquals(0x80, grey >> 8 & 0xFF, 1);
    // no shader pack here; a function that degrades under one is told once
    Class<?> packs = game.type("com.alvevo.authcore.client.pack.PackCompat");
    assertEquals(false, Reflect.call(Reflect.call(packs, "bridge"), "inUse"));
    Reflect.call(packs, "degrade", "reauthtest:bloom", "drawn flat");
    // The same id degraded a second time adds no second note; only the first text is kept.
    Reflect.call(packs, "degrade", "reauthtest:bloom", "again");
    assertEquals(List.of("reauthtest:bloom: drawn flat"), Reflect.call(packs, "degradations"));
  }

  @Test
  void animKitStretchesAClipShiftsGearAimsAnArmAndFadesOnAPlayersLayer() throws Exception {
    game.run("join Alex");
    // Alex stands three blocks off so the client has his entity to animate.
    game.run("/tp Alex ~ ~ ~3");
    game.run("wait 1");
    Object level = game.get("client").getClass().getField("level").get(game.get("client"));
    Object alex = Reflect.call(level, "getEntity", (int) Reflect.call(Reflect.player(game, "Alex"), "getId"));
    Class<?> kit = game.type("com.alvevo.authcore.client.AnimKit");
    Object layer = game.type("dev.kosmx.playerAnim.api.layered.ModifierLayer").getConstructor().newInstance();
    Object gears = game.type("com.alvevo.authcore.client.AnimKit$Gears").getConstructor().newInstance();
    // The aim supplier returns a constant 90 degrees for the right arm.
    Object aim = Reflect.call(kit, "aim", (Supplier<Float>) () -> 90f, new String[] {"rightArm"});
    Reflect.call(layer, "addModifierLast", gears);
    Reflect.call(layer, "addModifierLast", aim);
    Reflect.call(Reflect.call(alex, "getAnimationStack"), "addAnimLayer", 1000, layer);
    Object clip = game.type("dev.kosmx.playerAnim.core.data.KeyframeAnimation$AnimationBuilder").getConstructor().newInstance();
    // With endTick and stopTick at 40, a clip played over 20 game ticks runs at speed 2.
    clip.getClass().getField("endTick").set(clip, 40);
    clip.getClass().getField("stopTick").set(clip, 40);
    // The gear is built from 5 and 0.5, and after tick 5 the layer's speed reads 0.5.
    Object gear = game.type("com.alvevo.authcore.client.AnimKit$Gear").getConstructor(float.class, float.class).newInstance(5f, 0.5f);
    Reflect.call(kit, "play", layer, gears, Reflect.call(clip, "build"), 20, List.of(gear));
    Field speed = gears.getClass().getSuperclass().getField("speed");
    assertEquals(2f, speed.getFloat(gears), "a 40-tick clip over 20 game ticks");
    game.run("wait 6");
    Object applier = Reflect.call(alex, "playerAnimator_getAnimation");
    Reflect.call(applier, "setTickDelta", 0f); // as the player's renderer does each frame
    assertEquals(0.5f, speed.getFloat(gears), "past its gear at tick 5");
    Class<?> vec3f = game.type("dev.kosmx.playerAnim.core.util.Vec3f");
    Object rotation = game.type("dev.kosmx.playerAnim.api.TransformType").getField("ROTATION").get(null);
    Object turn = Reflect.call(applier, "get3DTransform", "rightArm", rotation, vec3f.getField("ZERO").get(null));
    // Ninety degrees is π/2 radians on the right arm's X rotation.
    assertEquals((float) Math.PI / 2, (float) Reflect.call(turn, "getX"), 1e-5);
    // Once stop is called with 2, the layer reports itself inactive.
    Reflect.call(kit, "stop", layer, aim, 2);
    assertEquals(false, Reflect.call(layer, "isActive"));
    game.run("leave Alex");
  }

  @Test
  void textFxWavesTheGlyphsOfALineAnAddonDraws() throws Exception {
    Object client = game.get("client");
    Object buffers = Reflect.call(Reflect.call(client, "renderBuffers"), "bufferSource");
    Object graphics = game.type("net.minecraft.client.gui.GuiGraphics")
        .getConstructor(client.getClass(), buffers.getClass()).newInstance(client, buffers);
    Class<?> font = game.type("net.minecraft.client.gui.Font");
    // Called once and discarded, so the list read later holds only the glyphs of this line.
    Reflect.call(font, "takeDrawn");
    // "abc" is three glyphs of width 6, 18 in all, and centred on x 100 it starts at 91. The y
    // values are 50 + 4·sin(5) ≈ 46.2, 50 + 4·sin(6) ≈ 48.9 and 50 + 4·sin(7) ≈ 52.6, which round
    // to 46, 49 and 53.
    Reflect.call(game.type("com.alvevo.authcore.client.TextFx"), "drawCentered", graphics, client.getClass().getField("font").get(client),
        "abc", 100f, 50f, 0xFFFFFFFF, "wave a=2", 10f);
    // Each glyph on its own, 6 wide from 91; at 500 ms glyph i rises by sin(5 + i) * 4.
    assertEquals(List.of("91,46 a", "97,49 b", "103,53 c"), Reflect.call(font, "takeDrawn"));
  }

  /**
   * Builds a Vec3 through the game's loader, since the test cannot name the class directly.
   */
  private static Object vec(double x, double y, double z) throws Exception {
    return game.type("net.minecraft.world.phys.Vec3").getConstructor(double.class, double.class, double.class)
        .newInstance(x, y, z);
  }
}
