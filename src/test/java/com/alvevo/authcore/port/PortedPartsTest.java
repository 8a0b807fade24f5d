/*
 * Tests several separate features against the shared game, each through static entry points called
 * by reflection: a fire-damage multiplier and its client notice, four server-to-client messages,
 * an inventory free-slot lookup that skips a reserved slot, and a loot table whose box is limited
 * to one per chest position. The message test sends everything first and waits one tick, then
 * reads each client-side receiver.
 */
package com.alvevo.authcore.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/**
 * The smaller version-B parts as they joined: wrathful flames, the new server-to-client messages, the reserved
 * slot, one box per chest.
 */
class PortedPartsTest extends GameTest {


  @Test
  void wrathfulFlamesDoubleFireDamageOnTheMarkedAndTellTheClient() throws Exception {
    Object player = Reflect.player(game, "Steve");
    Class<?> flames = game.type("com.alvevo.authcore.api.WrathfulFlames");
    // Marks Steve with the flames at level 5 before any fire damage.
    Reflect.call(flames, "ignite", player, 5);
    Object onFire = Reflect.call(Reflect.call(player, "damageSources"), "onFire");
    Reflect.call(player, "hurt", onFire, 1.5f);
    // 1.5 fire damage doubled to 3 takes full health 20 down to 17.
    assertEquals(17f, Reflect.call(player, "getHealth"));
    // One tick lets the client notice arrive; SEEN is keyed by entity id.
    game.run("wait 1");
    Map<?, ?> seen = (Map<?, ?>) Reflect.field(flames, "SEEN");
    assertTrue(seen.containsKey(Reflect.call(player, "getId")), seen.toString());
  }

  @Test
  void theNewServerToClientMessagesReachTheirReceivers() throws Exception {
    Object player = Reflect.player(game, "Steve");
    Object greed = Reflect.call(game.type("com.alvevo.authcore.api.AuthorityRegistry"), "get",
        game.type("net.minecraft.resources.ResourceLocation").getConstructor(String.class)
            .newInstance("reauthgreed:greed"));
    // Lends greed at stage 2 for 40; the client looks below must then report that sin and stage.
    Reflect.call(game.type("com.alvevo.authcore.api.BorrowedMadness"), "lend", player, greed, 2, 40);
    Class<?> gate = game.type("com.alvevo.authcore.api.ModGate");
    Object sloth = ((Map<?, ?>) Reflect.field(game.type("com.alvevo.authcore.CoreConfig"), "MOD_GATE"))
        .get("reauthsloth");
    // Turns the reauthsloth gate off in config before sending the gate state to Steve.
    Reflect.call(sloth, "set", false);
    Reflect.call(gate, "send", player);
    Class<?> plough = game.type("com.alvevo.authcore.api.Plough");
    Reflect.call(plough, "on", player, 3.0d, true, "sprint");
    Class<?> sonar = game.type("com.alvevo.authcore.sonar.Sonar");
    Reflect.call(sonar, "deafWhen", (Predicate<Object>) p -> true);
    Reflect.call(sonar, "heard", Reflect.call(player, "serverLevel"), null, Reflect.call(player, "position"), null);
    // A single tick carries all four messages to the client before the checks.
    game.run("wait 1");

    Class<?> looks = game.type("com.alvevo.authcore.client.madness.MadnessLooks");
    assertEquals(greed, Reflect.call(looks, "sin"));
    assertEquals(2, Reflect.call(looks, "stage"));
    assertEquals(false, Reflect.call(gate, "allowsHere", "reauthsloth"));
    assertEquals(3.0d, Reflect.call(Reflect.field(plough, "client"), "hardness"));
    // Exactly one echo must reach the sonar view from the one heard call.
    assertEquals(1, ((Collection<?>) Reflect.field(game.type("com.alvevo.authcore.sonar.SonarView"), "ECHOES")).size());
  }

  @Test
  void theReservedSlotIsNeverReportedFree() throws Exception {
    Object player = Reflect.player(game, "Steve");
    Object inventory = Reflect.call(player, "getInventory");
    // With an empty inventory slot 0 is free; once reserved, the lookup skips it and reports 1.
    assertEquals(0, Reflect.call(inventory, "getFreeSlot"));
    Reflect.call(game.type("com.alvevo.authcore.ReservedSlot"), "set", player, 0);
    assertEquals(1, Reflect.call(inventory, "getFreeSlot"));
  }

  @Test
  void aChestSpotGivesOneBoxHowEverOftenItsLootIsRolled() throws Exception {
    Object server = game.get("server");
    Class<?> id = game.type("net.minecraft.resources.ResourceLocation");
    Object table = Reflect.call(Reflect.call(server, "getLootData"), "getLootTable",
        id.getConstructor(String.class).newInstance("minecraft:chests/stronghold_library"));
    // A fixed seed of 7 makes the 5000 rolls repeat the same way on every run.
    Object random = Reflect.call(game.type("net.minecraft.util.RandomSource"), "create", 7L);
    Object context = game.type("net.minecraft.world.level.storage.loot.LootContext")
        .getConstructors()[0].newInstance(Reflect.call(server, "overworld"), random);
    Object origin = game.type("net.minecraft.world.phys.Vec3")
        .getConstructor(double.class, double.class, double.class).newInstance(10.7, 64.2, -3.5);
    Reflect.call(context, "with", Reflect.field(game.type(
        "net.minecraft.world.level.storage.loot.parameters.LootContextParams"), "ORIGIN"), origin);
    // BoxLoot's pool gives a box here 1 time in 667; many rolls at one spot still give one.
    int boxes = 0;
    // At 1 in 667, 5000 rolls would give about 7.5 boxes with no limit, so a total of exactly 1
    // shows the once-per-spot rule.
    for (int i = 0; i < 5000; i++) {
      for (Object stack : (Iterable<?>) Reflect.call(table, "getRandomItems", context)) {
        boxes++;
        // Every box that does appear must carry the Hidden flag in its tag.
        assertEquals(true, Reflect.call(Reflect.call(stack, "getTag"), "getBoolean", "Hidden"));
      }
    }
    assertEquals(1, boxes);
  }
}
