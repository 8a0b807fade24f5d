/*
 * Drives the client's sliced-body and sigil code through reflection, the way an addon would call
 * it, and watches what the running game's ticks do to it. The body tests share the static BODIES
 * list of SlicedBodies, and the last one also uses CRUSHED. Each body test waits until BODIES is
 * empty again, so a later test's exact piece counts see only its own pieces. Zombies come from
 * summonZombie, which picks the newest one the client knows. plainDraws counts how often the
 * renderer draws a given entity, so a test can check that a cut or crushed mob stops being drawn.
 */
package com.alvevo.authcore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** Sliced bodies and sigils, tried as an addon calls them, ticked and drawn by the game's frames. */
class SlicesAndSigilsTest extends GameTest {

  @Test
  void aSigilWritesItselfChargesFadesAndDies() throws Exception {
    Class<?> sigils = game.type("com.alvevo.authcore.client.sigil.Sigils");
    Object def = rl("reauthtest:ring");
    // Two layers show that the whole ring definition was loaded before any sigil is shown from it.
    assertEquals(2, ((List<?>) Reflect.call(Reflect.call(game.type("com.alvevo.authcore.client.sigil.SigilDef"), "get", def),
        "layers")).size());
    Object anchor = Reflect.call(game.type("com.alvevo.authcore.client.sigil.Sigil$Anchor"), "fixed",
        vec(0.5, 66, 2.5), vec(0, 0, -1));
    // The returned object is the live sigil, whose public charge and reveal fields the test reads
    // and writes directly.
    Object sigil = Reflect.call(sigils, "show", def, anchor, 1.5, 0xC02020, 0xFFFFFF, 1.0);
    sigil.getClass().getField("charge").set(sigil, 0.2);
    frames(2);
    // After two ticks of 50 ms the writing has begun but not finished, so reveal lies strictly
    // between 0 and 1.
    double early = (Double) sigil.getClass().getField("reveal").get(sigil);
    assertTrue(early > 0 && early < 1, "writing: " + early);
    // Bounded at 60 ticks, about three seconds of sleep, so a reveal that never reaches 1 ends the
    // loop and fails the next assertion instead of hanging.
    for (int i = 0; i < 60 && (Double) sigil.getClass().getField("reveal").get(sigil) < 1; i++) frames(1);
    assertEquals(1.0, (Double) sigil.getClass().getField("reveal").get(sigil)); // written out in its second
    sigil.getClass().getField("charge").set(sigil, 1.0);
    Reflect.call(sigil, "kill");
    frames(8); // fades over its 0.35 s, then the tick drops it
    // Eight ticks of 50 ms make 400 ms, past the 0.35 s fade, so the sigil must be gone from the
    // live list.
    assertFalse(((List<?>) Reflect.call(sigils, "live")).contains(sigil));
  }

  @Test
  void aShedPartFallsInPiecesAndTheyWasteAway() throws Exception {
    Object zombie = summonZombie();
    // a part an addon captured: a tetrahedron, cut through the middle by one plane
    Object part = game.type("com.alvevo.authcore.client.slice.Slicer$Piece").getConstructor().newInstance();
    // Three corners at y 0.2 and an apex at y 1.6, so a plane between those heights splits the
    // shape into an upper and a lower piece.
    float[][] p = {{-0.3f, 0.2f, -0.3f}, {0.3f, 0.2f, -0.3f}, {0, 0.2f, 0.3f}, {0, 1.6f, 0}};
    // Each face lists three corner indices into p.
    int[][] faces = {{0, 2, 1}, {0, 1, 3}, {1, 2, 3}, {2, 0, 3}};
    Object skin = Reflect.call(game.type("net.minecraft.client.renderer.RenderType"), "entityCutoutNoCull",
        rl("minecraft:textures/entity/zombie/zombie.png"));
    for (int[] f : faces) {
      // One triangle takes 36 floats, 12 per vertex: the corner's position in the first three,
      // slots 5 to 8 and slot 10 set to 1, and the rest left at 0.
      float[] tri = new float[36];
      for (int k = 0; k < 3; k++) {
        System.arraycopy(p[f[k]], 0, tri, k * 12, 3);
        tri[k * 12 + 5] = tri[k * 12 + 6] = tri[k * 12 + 7] = tri[k * 12 + 8] = 1f;
        tri[k * 12 + 10] = 1f;
      }
      Reflect.call(part, "add", skin, tri);
    }
    Object statue = Reflect.field(game.type("com.alvevo.authcore.client.slice.Insides"), "STATUE");
    // The plane array's last three floats sit at the zombie's x and z, 0.9 above the summon height
    // of 64.
    Reflect.call(game.type("com.alvevo.authcore.client.slice.SlicedBodies"), "shed", zombie, part,
        List.of(new float[] {0, 1, 0, 0.5f, 64.9f, 3.5f}), 3, 0.2f, 10, statue, 4);
    List<?> bodies = (List<?>) Reflect.field(game.type("com.alvevo.authcore.client.slice.SlicedBodies"), "BODIES");
    assertEquals(2, bodies.size()); // above and below the plane
    // The highest piece's y before any tick is the baseline for the fall check.
    double y = top(bodies);
    game.run("wait 12");
    assertTrue(top(bodies) < y - 0.2, "the upper piece falls once its hold is over: " + y + " then " + top(bodies));
    game.run("wait 80");
    // Eighty more ticks are enough for both pieces to waste away and leave the list.
    assertTrue(bodies.isEmpty());
  }

  @Test
  void aCutZombieFallsInPiecesOfItsModelAndHides() throws Exception {
    Object zombie = summonZombie();
    // Registered before the cut, so the tick that follows proves the counter sees this zombie's
    // ordinary draws; without that, the zero checked later would prove nothing.
    int[] drawn = plainDraws(zombie);
    game.run("wait 1");
    assertTrue(drawn[0] > 0);

    Class<?> slices = game.type("com.alvevo.authcore.client.slice.SlicedBodies");
    // cut across the waist, as an addon calls it
    assertEquals(true, Reflect.call(slices, "cut", zombie, List.of(new float[] {0, 1, 0, 0.5f, 65f, 3.5f}), 3, 0.2f, 30));
    List<?> bodies = (List<?>) Reflect.field(slices, "BODIES");
    // CAP is the layer key for cut faces, and every piece must carry it plus exactly one other
    // layer, the zombie's skin.
    Object capKey = Reflect.field(game.type("com.alvevo.authcore.client.slice.Slicer"), "CAP");
    int triangles = 0;
    for (Object b : bodies) {
      Object piece = field(b, "piece");
      Map<?, ?> layers = (Map<?, ?>) piece.getClass().getField("layers").get(piece);
      assertTrue(layers.containsKey(capKey) && layers.size() == 2, "the zombie's skin and the cut face: " + layers.keySet());
      triangles += (Integer) Reflect.call(piece, "triangles");
    }
    assertTrue(bodies.size() >= 2 && triangles > 72, bodies.size() + " pieces of " + triangles + " triangles");
    double y = top(bodies);
    // Cleared here so that only draws after the cut count toward the zero checked below.
    drawn[0] = 0;
    game.run("wait 20");
    assertTrue(top(bodies) < y - 0.5, "the upper piece falls to the ground once its hold is over: " + y + " then " + top(bodies));
    assertEquals(0, drawn[0], "the cut zombie is drawn no more");
    game.run("wait 100");
    assertTrue(bodies.isEmpty());
  }

  @Test
  void aPiercedZombieLosesItsPlugAndAWrungOneIsCrushedTillItBursts() throws Exception {
    Class<?> slices = game.type("com.alvevo.authcore.client.slice.SlicedBodies");
    List<?> bodies = (List<?>) Reflect.field(slices, "BODIES");
    Object pierced = summonZombie();
    // a shaft through the chest, along +z: the plug flies out that way, the rest tips over
    assertEquals(true, Reflect.call(slices, "pierce", pierced, vec(0.5, 65.2, 3.5), vec(0, 0, 1), 0.2f, 10));
    assertEquals(2, bodies.size());
    // The plug is taken to be the first body in the list.
    Object plug = bodies.get(0);
    double z = (Double) field(plug, "z");
    game.run("wait 5");
    // The plug must travel more than half a block along +z within five ticks.
    assertTrue((Double) field(plug, "z") > z + 0.5, "the plug flies along the shaft");

    Object wrung = summonZombie();
    int[] drawn = plainDraws(wrung);
    Reflect.call(slices, "wring", wrung, new float[] {0, 90, 90, 90, 90, 90}, 40);
    game.run("wait 2");
    assertEquals(true, Reflect.call(slices, "wringing", wrung));
    assertEquals(0, drawn[0], "drawn wrung from its captured model, in place of the plain draw");
    // Crushing takes over from wringing: it adds one entry to CRUSHED and ends the wring.
    assertEquals(true, Reflect.call(slices, "crush", wrung, 1f, 1f, 6, 10, true));
    List<?> crushed = (List<?>) Reflect.field(slices, "CRUSHED");
    assertEquals(1, crushed.size());
    assertEquals(false, Reflect.call(slices, "wringing", wrung));
    // A copy is taken because BODIES keeps changing; any body missing from it after eight ticks is
    // a piece of the burst.
    List<Object> before = new java.util.ArrayList<>(bodies);
    game.run("wait 8");
    assertTrue(crushed.isEmpty() && bodies.stream().anyMatch(b -> !before.contains(b)), "burst into loose pieces");
    assertEquals(0, drawn[0], "the crushed zombie is drawn no more");
    game.run("wait 120");
    assertTrue(bodies.isEmpty());
  }

  /** Counts the plain draws of an entity into the frame (its renderer's RenderLivingEvent.Post; a slicer's capture
   *  of the mesh is not a draw). */
  private static int[] plainDraws(Object entity) throws Exception {
    // An array, so the lambda can raise a count that the caller still holds.
    int[] drawn = {0};
    // The false argument asks not to receive cancelled events. Draws into a buffer whose class
    // name ends in SlicedBodies$Capture are not counted.
    Reflect.call(Reflect.field(game.type("net.minecraftforge.common.MinecraftForge"), "EVENT_BUS"), "addListener",
        Reflect.field(game.type("net.minecraftforge.eventbus.api.EventPriority"), "LOWEST"), false,
        game.type("net.minecraftforge.client.event.RenderLivingEvent$Post"),
        (java.util.function.Consumer<Object>) ev -> drawn[0] += callQuiet(ev, "getEntity") == entity
            && !callQuiet(ev, "getMultiBufferSource").getClass().getName().endsWith("SlicedBodies$Capture") ? 1 : 0);
    return drawn;
  }

  /** The newest zombie, summoned at 0.5 64 3.5, as the client sees it. */
  private static Object summonZombie() throws Exception {
    game.run("/summon minecraft:zombie 0.5 64 3.5");
    // One tick lets the client receive the new zombie.
    game.run("wait 1");
    Object zombie = null;
    Object level = game.get("client").getClass().getField("level").get(game.get("client"));
    for (Object e : (Iterable<?>) Reflect.call(level, "entitiesForRendering")) {
      // The highest entity id wins, so an older zombie left by an earlier test is passed over.
      if (e.getClass().getSimpleName().equals("Zombie")
          && (zombie == null || (Integer) Reflect.call(e, "getId") > (Integer) Reflect.call(zombie, "getId"))) {
        zombie = e;
      }
    }
    return zombie;
  }

  /**
   * Rethrows unchecked, since the Consumer lambda in plainDraws cannot throw checked exceptions.
   */
  private static Object callQuiet(Object on, String name) {
    try {
      return Reflect.call(on, name);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static double top(List<?> bodies) throws Exception {
    // Starts at negative infinity, which an empty list returns unchanged, so any piece's y
    // replaces it.
    double y = Double.NEGATIVE_INFINITY;
    for (Object b : bodies) y = Math.max(y, (Double) field(b, "y"));
    return y;
  }

  private static Object field(Object on, String name) throws Exception {
    // getDeclaredField looks only at the runtime class itself, not its superclasses, and
    // setAccessible opens private fields.
    java.lang.reflect.Field f = on.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(on);
  }

  /**
   * Unlike a bare wait, each tick is followed by 50 ms of real sleep, which the sigil's writing
   * and fade, timed in seconds, rely on.
   */
  private static void frames(int n) throws Exception {
    for (int i = 0; i < n; i++) {
      game.run("wait 1");
      Thread.sleep(50);
    }
  }

  private static Object rl(String id) throws Exception {
    return Reflect.call(game.type("net.minecraft.resources.ResourceLocation"), "tryParse", id);
  }

  private static Object vec(double x, double y, double z) throws Exception {
    return game.type("net.minecraft.world.phys.Vec3").getConstructor(double.class, double.class, double.class)
        .newInstance(x, y, z);
  }
}
