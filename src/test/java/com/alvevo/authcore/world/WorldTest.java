/*
 * Covers the world side of /coreworld and /coretest, the hit shake the client feels, and the
 * shapes of world.Zone. Tests talk to the shared running game: commands through game.run, entities
 * and blocks through reflection and the W helpers, and the client's effect state through static
 * fields of its fx classes, read in the same process. Each test moves the player to its own spot
 * first through at(), so the blocks, wards and lifts of one test stay out of the others' way.
 */
package com.alvevo.authcore.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** /coreworld and /coretest from the world side, hit feel, and world.Zone shapes. */
class WorldTest extends GameTest {

  /**
   * Teleports the player and hands it back for further calls.
   */
  private Object at(double x, double y, double z) throws Exception {
    Object player = Reflect.player(game, "Steve");
    Reflect.call(player, "teleportTo", x, y, z);
    return player;
  }

  private float trauma() throws Exception {
    // The client's current shake strength; 0 means no hit was felt.
    return (float) Reflect.field(game.type("com.alvevo.authcore.client.fx.CoreFx"), "trauma");
  }

  @Test
  void hitsOverFourAreFeltAndCoretestHitTellsTheWeight() throws Exception {
    at(0.5, 100, 0.5);
    // The hit effect plays with the cinematic renderer.
    Class<?> graphics = game.type("com.alvevo.authcore.client.fx.GraphicsConfig");
    // The hit shake is checked with the graphics mode set to cinematic.
    Reflect.call(Reflect.field(graphics, "MODE"), "set", Reflect.field(game.type(graphics.getName() + "$Mode"), "CINEMATIC"));
    game.run("/damage Steve 3");
    game.run("wait 1");
    // Three damage is at or under the threshold of 4, so nothing is felt.
    assertEquals(0f, trauma(), "a light hit is not felt");
    // Lets time pass before the next hit.
    game.run("wait 20");
    // As after a resource reload: the stand-in ships no shaders, so the effects renderer counts as broken once it loads.
    Reflect.call(game.type("com.alvevo.authcore.client.fx.CoreFx"), "reload");
    game.run("/damage Steve 10");
    game.run("wait 1");
    // Ten damage is over 4 and raises the shake.
    assertTrue(trauma() > 0, "a hit over 4 reaches the client's hit effect");
    Reflect.call(Reflect.player(game, "Steve"), "setHealth", 20f);
    // The one who dealt it feels it too, once in three ticks: two hits dealt in one tick are one shake.
    game.run("join Alex");
    game.run("join Bob");
    // Forty ticks for the two joined players to settle in before they are hit.
    game.run("wait 40");
    // Two hits dealt by the player in the same tick.
    game.run("/damage Alex 10 minecraft:generic by Steve");
    game.run("/damage Bob 10 minecraft:generic by Steve");
    game.run("wait 1");
    // A single shake stays under 0.25; a second one stacked in the same tick would count as two.
    assertTrue(trauma() > 0 && trauma() < 0.25f, "one shake: " + trauma());
    game.run("leave Alex");
    game.run("leave Bob");
    // Seventeen damage maps to weight 0.5; the trailing newline makes sure nothing follows on the
    // same line.
    assertTrue(game.run("/coretest hit 17").contains("[coretest] 17.0 damage = weight 0.5\n"));
    // Three damage maps to weight 0.0 and is reported as too light.
    assertTrue(game.run("/coretest hit 3").contains("[coretest] 3.0 damage = weight 0.0 (too light: nothing)"));
  }

  @Test
  void zoneShapesHoldWhatTheySay() throws Exception {
    Object level = W.overworld(game);
    Class<?> type = game.type("net.minecraft.world.entity.EntityType");
    // The zombie is built but never added to the level; Zone only needs its position and size.
    Object zombie = game.type("net.minecraft.world.entity.monster.Zombie")
        .getConstructor(type, game.type("net.minecraft.world.level.Level"))
        .newInstance(Reflect.field(type, "ZOMBIE"), level);
    // Feet at (0, 100, 0): the shapes below are placed relative to this point.
    Reflect.call(zombie, "setPos", 0.0, 100.0, 0.0);
    Class<?> zone = game.type("com.alvevo.authcore.world.Zone");
    // Centre 3 blocks away: radius 2.8 holds the zombie and 2.6 does not, so holds reaches past
    // the entity's feet point.
    Object near = Reflect.call(zone, "sphere", W.vec(game, 3, 100, 0), 2.8);
    // Inner radius 1 around the zombie leaves it in the hole; inner radius 0.4 no longer does.
    Object hole = Reflect.call(zone, "ring", W.vec(game, 0, 100, 0), 1.0, 3.0);
    assertEquals(true, Reflect.call(near, "holds", zombie));
    assertEquals(false, Reflect.call(Reflect.call(zone, "sphere", W.vec(game, 3, 100, 0), 2.6), "holds", zombie));
    assertEquals(false, Reflect.call(hole, "holds", zombie), "inside a ring's hole");
    assertEquals(true, Reflect.call(Reflect.call(zone, "ring", W.vec(game, 0, 100, 0), 0.4, 3.0), "holds", zombie));
    // A cylinder based at y 102 misses the zombie, while one based at y 101 holds it.
    assertEquals(false, Reflect.call(Reflect.call(zone, "cylinder", W.vec(game, 0, 102, 0), 1.0, 3.0), "holds", zombie));
    assertEquals(true, Reflect.call(Reflect.call(zone, "cylinder", W.vec(game, 0, 101, 0), 1.0, 3.0), "holds", zombie));
    // A beam along x at y 101, 2 blocks off in z: width 1.8 reaches the zombie, 1.6 does not.
    assertEquals(true, Reflect.call(Reflect.call(zone, "beam", W.vec(game, -5, 101, 2), W.vec(game, 5, 101, 2), 1.8),
        "holds", zombie));
    assertEquals(false, Reflect.call(Reflect.call(zone, "beam", W.vec(game, -5, 101, 2), W.vec(game, 5, 101, 2), 1.6),
        "holds", zombie));
    // near holds and hole does not, so or holds and and does not.
    assertEquals(true, Reflect.call(zone.getMethod("or", zone).invoke(near, hole), "holds", zombie));
    assertEquals(false, Reflect.call(zone.getMethod("and", zone).invoke(near, hole), "holds", zombie));
    Object column = Reflect.call(zone, "column", W.vec(game, 0, 0, 0), 1.0);
    // The column at the origin holds the zombie, so near with the column taken away does not.
    assertEquals(false, Reflect.call(zone.getMethod("not", zone).invoke(near, column), "holds", zombie));
  }

  @Test
  void aCarveTakesTheSphereAheadButLeavesTheWardAlone() throws Exception {
    Object level = W.overworld(game);
    at(40.5, 100, 0.5);
    // A row of stone at y 101 from z 3 to z 11 in front of the player.
    for (int z = 3; z <= 11; z++) W.set(game, level, 40, 101, z, "STONE");
    assertTrue(game.run("/coretest ward 5").contains("[coretest] dome radius 5 here for 10 s"));
    // The carve plans 7 blocks of this row.
    assertTrue(game.run("/coreworld carve 3").contains("[chat] 7 blocks planned"));
    game.run("wait 2");
    for (int z = 3; z <= 11; z++) {
      // z 3 and 4 are kept by the ward and z 11 is outside the sphere, so z 5 to 10 go: six
      // blocks.
      assertEquals(z <= 4 || z == 11 ? "minecraft:stone" : "minecraft:air", W.at(game, level, 40, 101, z), "z " + z);
    }
    // One removed block in four flies off as debris on the client: 6 removed, 2 sent.
    Class<?> debris = game.type("com.alvevo.authcore.client.fx.BlockDebrisFx");
    assertEquals(2, Reflect.call(debris, "count"));
    // A plate batch pops its blocks up and lets them fall back to where they started, tilted.
    Reflect.call(debris, "clear");
    Object here = W.vec(game, 40.5, 100, 0.5);
    Reflect.call(game.type("com.alvevo.authcore.world.FxNetwork"), "sendDebris", level, List.of(W.pos(game, 40, 99, 0)),
        List.of(W.state(game, "STONE")), here, 64.0, 4, here, 0f, 0f, 0f, 200, 0, false);
    game.run("wait 45");
    // The single cube sent above; y and landed are private, so they are opened by reflection.
    Object cube = ((List<?>) Reflect.field(debris, "CUBES")).get(0);
    var y = cube.getClass().getDeclaredField("y");
    var landed = cube.getClass().getDeclaredField("landed");
    y.setAccessible(true);
    landed.setAccessible(true);
    // After 45 ticks it has landed between y 99 and 99.5, at the block it was lifted from.
    assertTrue(landed.getBoolean(cube) && y.getDouble(cube) < 99.5 && y.getDouble(cube) > 99, "rests at " + y.get(cube));
  }

  @Test
  void aLiftRaisesShadowsAndTheBlocksComeBack() throws Exception {
    Object level = W.overworld(game);
    at(80.5, 100, 0.5);
    // A 5 by 5 plate of stone at y 99 around the player's feet.
    for (int x = 78; x <= 82; x++) for (int z = -2; z <= 2; z++) W.set(game, level, x, 99, z, "STONE");
    // Radius 2 for 20 ticks lifts 4 blocks, as the reply says.
    assertTrue(game.run("/coreworld lift 2 20").contains("[chat] 4 blocks lifted for 20 ticks"));
    assertEquals("minecraft:air", W.at(game, level, 82, 99, 0));
    // The block under the player's feet stays put.
    assertEquals("minecraft:stone", W.at(game, level, 80, 99, 0), "the middle stays under the feet");
    Class<?> lifted = game.type("com.alvevo.authcore.world.ReversibleBlocks");
    // ReversibleBlocks tracks the 4 lifted blocks until they come back.
    assertEquals(4, Reflect.call(lifted, "count", level));
    // Their shadows rise and turn, and the client sees them.
    game.run("wait 10");
    Class<?> display = game.type("net.minecraft.world.entity.Display");
    java.lang.reflect.Field shape = display.getDeclaredField("transformation");
    shape.setAccessible(true);
    int rising = 0;
    for (Object e : (Iterable<?>) Reflect.call(level, "entities")) {
      if (!display.isInstance(e)) continue;
      Object up = Reflect.call(shape.get(e), "getTranslation");
      if (up.getClass().getField("y").getFloat(up) > 1) rising++;
    }
    assertEquals(4, rising);
    // The client's own level holds the same 4 displays, which shows they were sent.
    Object mc = Reflect.call(game.type("net.minecraft.client.Minecraft"), "getInstance");
    long seen = 0;
    for (Object e : (Iterable<?>) Reflect.call(mc.getClass().getField("level").get(mc), "entities")) if (display.isInstance(e)) seen++;
    assertEquals(4, seen);
    // Forty-one ticks in all, past the 20-tick lift, so the stone is back and nothing is tracked.
    game.run("wait 31");
    assertEquals("minecraft:stone", W.at(game, level, 82, 99, 0));
    assertEquals(0, Reflect.call(lifted, "count", level));

    game.run("/coreworld lift 2");
    // restore brings the 4 blocks back at once, without waiting for the lift's time.
    assertTrue(game.run("/coreworld restore").contains("[chat] 4 blocks put back"));
    assertEquals("minecraft:stone", W.at(game, level, 78, 99, 0));

    // A tagged shadow this session did not spawn is refused.
    Class<?> type = game.type("net.minecraft.world.entity.EntityType");
    // A block display carrying the lift tag, made outside a lift.
    Object shadow = game.type("net.minecraft.world.entity.Display$BlockDisplay")
        .getConstructor(type, game.type("net.minecraft.world.level.Level"))
        .newInstance(Reflect.field(type, "BLOCK_DISPLAY"), level);
    Reflect.call(shadow, "addTag", "reauthcore_lifted");
    // addFreshEntity returns false: the level refuses it.
    assertFalse((boolean) Reflect.call(level, "addFreshEntity", shadow));
  }

  @Test
  void coretestBlastDoomAndFilmReportWhatHappened() throws Exception {
    at(120.5, 100, 0.5);
    // The reply of the blast command and of the 21 ticks that follow are read together, since the
    // blast goes off 1 second later.
    String out = game.run("/coretest blast") + game.run("wait 21");
    assertTrue(out.contains("[coretest] dome radius 5, blast in 1 s"), out);
    // The backreference \1 requires the health after the blast to equal the health before.
    assertTrue(out.matches("(?s).*\\[coretest\\] health ([0-9.]+) -> \\1 \\(should not change\\).*"), out);
    out = game.run("/coretest film 2") + game.run("wait 52");
    assertTrue(out.contains("[coretest] film at 2.0x"), out);
    // The film step count is exact: 101 film ticks in 51 game ticks.
    assertTrue(out.contains("[coretest] 101 film ticks stepped (must be 101) in 51 game ticks"), out);
    out = game.run("/coretest doom swallowed");
    assertTrue(out.contains("[coretest] doomed; your death is cancelled for 2 s"), out);
    // The cancelled death leaves the player at 1 health.
    assertEquals(1f, Reflect.call(Reflect.player(game, "Steve"), "getHealth"));
  }
}
