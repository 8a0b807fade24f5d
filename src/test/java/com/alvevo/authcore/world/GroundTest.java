/*
 * Starts its own game in a temporary folder instead of using the shared one, because a data pack
 * has to be written into the world before the server loads it. One test runs the ground lift
 * command; the other switches on entity voxel bodies, summons a zombie and a skeleton, and asks
 * VoxelBodies.has whether each belongs to the voxel_bodies tag the pack filled. The game is
 * started once for the class and stopped after all tests.
 */
package com.alvevo.authcore.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GameHarness;
import standin.Reflect;

/** The overworld's flat ground under a block job, and a world data pack's tag under the mod's tag check. */
class GroundTest {
  /**
   * Static so the one folder holds the world for both tests and for the single game started in
   * boot.
   */
  @TempDir
  static Path run;
  static GameHarness game;

  @BeforeAll
  static void boot() throws Exception {
    // The tag file sits under the world's datapacks folder, at the path the mod's voxel_bodies tag
    // is read from.
    Path tag = run.resolve("world/datapacks/try/data/reauthcore/tags/entity_types/voxel_bodies.json");
    Files.createDirectories(tag.getParent());
    // The pack adds only the zombie to the tag, leaving the skeleton out as the control.
    Files.writeString(tag, "{\"values\": [\"minecraft:zombie\"]}");
    // Started only after the pack is on disk, so the world loads it.
    game = GameHarness.start("Steve", run);
  }

  @AfterAll
  static void stop() throws Exception {
    game.stop();
  }

  @Test
  void liftTakesTheGroundUnderThePlayer() throws Exception {
    String out = game.run("/coreworld lift 3");
    // The reply states how many blocks went up and for how long.
    assertTrue(out.contains("20 blocks lifted for 160 ticks"), out);
  }

  @Test
  void aWorldDataPackPutsAnEntityTypeInTheVoxelBodiesTag() throws Exception {
    // Entity bodies must be on for VoxelBodies to be asked at all in this test.
    Object on = game.type("com.alvevo.authcore.CoreConfig").getField("VOXEL_ENTITY_BODIES").get(null);
    on.getClass().getMethod("set", Object.class).invoke(on, true);
    game.run("/summon minecraft:zombie ~2 ~ ~");
    game.run("/summon minecraft:skeleton ~-2 ~ ~");
    Class<?> bodies = game.type("com.alvevo.authcore.voxel.common.VoxelBodies");
    Map<String, Object> has = new TreeMap<>();
    // Each loaded entity is recorded under its simple class name; any other kind is ignored.
    for (Object e : (Collection<?>) Reflect.call(Reflect.call(game.get("server"), "overworld"), "entities")) {
      String type = e.getClass().getSimpleName();
      if (type.equals("Zombie") || type.equals("Skeleton")) has.put(type, Reflect.call(bodies, "has", e));
    }
    // Only the type named in the pack's tag is a voxel body.
    assertEquals(Map.of("Skeleton", false, "Zombie", true), has);
  }
}
