package com.alvevo.authcore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** The rest of the client API, tried as an addon calls it. */
class ClientApiTest extends GameTest {

  @Test
  void aCameraAnAddonPlacesIsKeptOutOfTheGroundAndWithinReach() throws Exception {
    game.run("/tp Steve 0.5 64 0.5");
    game.run("wait 1");
    Object under = vec(0.5, 62.5, 4.5); // inside the ground
    Object safe = Reflect.call(game.type("com.alvevo.authcore.client.CameraSafe"), "secure", under, null);
    assertTrue((Double) Reflect.call(safe, "y") > 64, "out of the ground: " + safe);
    Object far = Reflect.call(game.type("com.alvevo.authcore.client.CameraSafe"), "secure", vec(500, 70, 0.5), null);
    assertTrue((Double) Reflect.call(far, "x") < 500, "pulled back within reach: " + far);
  }

  @Test
  void meshesWheelsColoursAndPacksAnswerAnAddon() throws Exception {
    // the mesh shader shipped and loaded, so meshes may draw on the GPU path
    assertEquals(true, Reflect.call(game.type("com.alvevo.authcore.client.GpuMesh"), "usable"));
    // a radial wheel of four: straight up is the first, straight right the second, the centre none
    Class<?> ring = game.type("com.alvevo.authcore.client.RadialRing");
    assertEquals(0, Reflect.call(ring, "pick", 4, 100.0, 40.0, 100, 100, 10));
    assertEquals(1, Reflect.call(ring, "pick", 4, 160.0, 100.0, 100, 100, 10));
    assertEquals(-1, Reflect.call(ring, "pick", 4, 102.0, 101.0, 100, 100, 10));
    // half black, half white is mid grey
    int grey = (Integer) Reflect.call(game.type("com.alvevo.authcore.client.PixelCanvas"), "mix", 0x000000, 0xFFFFFF, 0.5);
    assertEquals(0x80, grey >> 8 & 0xFF, 1);
    // no shader pack here; a function that degrades under one is told once
    Class<?> packs = game.type("com.alvevo.authcore.client.pack.PackCompat");
    assertEquals(false, Reflect.call(Reflect.call(packs, "bridge"), "inUse"));
    Reflect.call(packs, "degrade", "reauthtest:bloom", "drawn flat");
    Reflect.call(packs, "degrade", "reauthtest:bloom", "again");
    assertEquals(List.of("reauthtest:bloom: drawn flat"), Reflect.call(packs, "degradations"));
  }

  private static Object vec(double x, double y, double z) throws Exception {
    return game.type("net.minecraft.world.phys.Vec3").getConstructor(double.class, double.class, double.class)
        .newInstance(x, y, z);
  }
}
