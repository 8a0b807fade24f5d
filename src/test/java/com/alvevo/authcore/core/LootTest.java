/*
 * Starts a separate game for each test on a temporary run directory and reads chest loot tables
 * from the server's loot data by reflection. table looks up a minecraft chest table by its path,
 * and pools lists that table's pool names in order. One test checks which chests carry each box
 * pool and rolls one table many times, counting what it gives. The other test writes a config file
 * before the start that turns box loot off, then checks that the box pools are absent.
 */
package com.alvevo.authcore.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GameHarness;

/** The vanilla chest tables the server loads at its start, with the box pools BoxLoot and LootInjection add. */
class LootTest {
  /**
   * JUnit gives each test a new directory, so the config written in one test never reaches the
   * other.
   */
  @TempDir
  Path run;

  @Test
  void boxPoolsJoinTheChestsAndAChestHoldsOneBox() throws Exception {
    GameHarness game = GameHarness.start("Steve", run);
    try {
      // The end city treasure carries both pools in this order. The dungeon carries only the plain
      // box, the desert pyramid only the authority box, and the armorer chest neither.
      assertEquals(List.of("reauthcore_box", "reauthcore_authority_box"), pools(game, "chests/end_city_treasure"));
      assertEquals(List.of("reauthcore_box"), pools(game, "chests/simple_dungeon"));
      assertEquals(List.of("reauthcore_authority_box"), pools(game, "chests/desert_pyramid"));
      assertEquals(List.of(), pools(game, "chests/village/village_armorer"));
      // one chest spot, rolled many times over both pools: it gives its box once
      Object level = game.get("server").getClass().getMethod("overworld").invoke(game.get("server"));
      // A fixed seed of 7 makes the 3000 rolls repeat identically on every run, so an exact count
      // can be asserted.
      Object random = game.type("net.minecraft.util.RandomSource").getMethod("create", long.class).invoke(null, 7L);
      Object origin = game.type("net.minecraft.world.phys.Vec3").getConstructor(double.class, double.class, double.class)
          .newInstance(10.5, 64.0, -3.5);
      Object table = table(game, "chests/end_city_treasure");
      int boxes = 0;
      for (int i = 0; i < 3000; i++) {
        // Each roll gets a new context on the one shared random source, so the rolls differ while
        // the seed fixes the whole sequence.
        Object ctx = game.type("net.minecraft.world.level.storage.loot.LootContext")
            .getConstructors()[0].newInstance(level, random);
        // The same ORIGIN position is set on each roll.
        ctx.getClass().getMethod("with", game.type("net.minecraft.world.level.storage.loot.parameters.LootContextParam"),
            Object.class).invoke(ctx, game.type("net.minecraft.world.level.storage.loot.parameters.LootContextParams")
            .getField("ORIGIN").get(null), origin);
        boxes += ((List<?>) table.getClass().getMethod("getRandomItems", ctx.getClass()).invoke(table, ctx)).size();
      }
      // The sum counts every item the table returned over all 3000 rolls, and it must come to
      // exactly 1.
      assertEquals(1, boxes);
    } finally {
      game.stop();
    }
  }

  @Test
  void boxesInLootOffKeepsEveryBoxPoolOut() throws Exception {
    Files.createDirectories(run.resolve("config"));
    // The file is written before the game starts, so boxesInLoot = false is already set when the
    // chest tables are loaded at the start.
    Files.writeString(run.resolve("config/reauthcore-common.toml"), "[authority]\nboxesInLoot = false\n");
    GameHarness game = GameHarness.start("Steve", run);
    try {
      for (String chest : new String[] {"end_city_treasure", "simple_dungeon", "desert_pyramid"}) {
        assertEquals(List.of(), pools(game, "chests/" + chest), chest);
      }
    } finally {
      game.stop();
    }
  }

  private static Object table(GameHarness game, String path) throws Exception {
    // The path is prefixed with the minecraft namespace, so chests/simple_dungeon becomes
    // minecraft:chests/simple_dungeon before that table is fetched from the server's loot data.
    Object data = game.get("server").getClass().getMethod("getLootData").invoke(game.get("server"));
    Object id = game.type("net.minecraft.resources.ResourceLocation").getConstructor(String.class).newInstance("minecraft:" + path);
    return data.getClass().getMethod("getLootTable", id.getClass()).invoke(data, id);
  }

  private static List<String> pools(GameHarness game, String path) throws Exception {
    List<String> names = new ArrayList<>();
    Object table = table(game, path);
    // Names are added in the table's pool order, so the list comparisons in the tests also check
    // that order.
    for (Object pool : (List<?>) table.getClass().getMethod("pools").invoke(table)) {
      names.add((String) pool.getClass().getMethod("getName").invoke(pool));
    }
    return names;
  }
}
