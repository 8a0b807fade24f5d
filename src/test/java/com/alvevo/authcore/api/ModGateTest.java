/*
 * Boots its own game harness instead of extending GameTest, because the mod gate has to be closed
 * in the config before the game starts. The single test walks reauthgreed's gate for Steve through
 * several stages, checking each on both server and client. It is closed by config, opened with
 * `/greed on`, and closed again with `/greed off`. It is then opened with `/rezero` and finally
 * opened for everyone through the config map.
 */
package com.alvevo.authcore.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GameHarness;
import standin.Reflect;

/** Mod gates: the example addon (mod id reauthgreed) closed in [modGate], then let and refused per player. */
class ModGateTest {

  /**
   * JUnit supplies a fresh directory for the class. The harness runs from it, so the config
   * written below is the one loaded at boot.
   */
  @TempDir
  static Path run;
  static GameHarness game;

  @BeforeAll
  static void boot() throws Exception {
    Files.createDirectories(run.resolve("config"));
    // `bornChance = 0.0` keeps witch seeds out of the run, and `reauthgreed = false` closes the
    // example addon.
    Files.writeString(run.resolve("config/reauthcore-common.toml"),
        "[witches]\nbornChance = 0.0\n[modGate]\nreauthgreed = false\n");
    game = GameHarness.start("Steve", run);
  }

  @AfterAll
  static void stop() throws Exception {
    game.stop();
  }

  @Test
  void aClosedModWorksOnlyForThePlayersAnOperatorLetsUseIt() throws Exception {
    Class<?> gate = game.type("com.alvevo.authcore.api.ModGate");
    // The refused list reached the client at login.
    assertEquals(false, Reflect.call(gate, "allowsHere", "reauthgreed"));
    game.run("hold reauthgreed:ledger");
    String refused = game.run("use");
    // With the gate closed, the ledger's use passes without its chat line.
    assertTrue(refused.contains("use: PASS") && !refused.contains("You count"), refused);

    assertTrue(game.run("/greed on Steve").contains("greed on for Steve"));
    assertEquals(true, Reflect.call(gate, "allowsHere", "reauthgreed"));
    assertTrue(game.run("use").contains("[chat] You count what you own."));

    assertTrue(game.run("/greed off Steve").contains("greed off for Steve"));
    assertEquals(false, Reflect.call(gate, "allowsHere", "reauthgreed"));
    assertFalse(game.run("use").contains("You count"));
    // Its use on a block is refused too (the server's RightClickBlock, cancelled).
    List<Object> onBlock = new ArrayList<>();
    // The listener sits at LOWEST priority with `receiveCanceled` set to true, so it still records
    // the RightClickBlock event after the gate has cancelled it.
    Reflect.call(Reflect.field(game.type("net.minecraftforge.common.MinecraftForge"), "EVENT_BUS"), "addListener",
        Reflect.field(game.type("net.minecraftforge.eventbus.api.EventPriority"), "LOWEST"), true,
        game.type("net.minecraftforge.event.entity.player.PlayerInteractEvent$RightClickBlock"), (Consumer<Object>) onBlock::add);
    // Looking straight down makes the next `use` land on a block, after which the view is
    // restored.
    game.run("look 0 90");
    assertTrue(game.run("use").contains("use on "));
    game.run("look 0 0");
    assertEquals(true, Reflect.call(onBlock.get(0), "isCanceled"));
    // The client refuses the same on its side: the ledger's use and the mod's GUI layers.
    Object client = Reflect.call(game.type("net.minecraft.client.Minecraft"), "getInstance");
    Object local = client.getClass().getField("player").get(client);
    Object hand = game.type("net.minecraft.world.InteractionHand").getField("MAIN_HAND").get(null);
    // Forge's `post` returns true when the event was cancelled. A client-side right click with the
    // ledger is therefore refused here.
    assertEquals(true, post(game.type("net.minecraftforge.event.entity.player.PlayerInteractEvent$RightClickItem")
        .getConstructors()[0].newInstance(local, hand)));
    // Only overlay layers in reauthgreed's namespace are cancelled, while the core's madness layer
    // still draws.
    assertEquals(true, post(layer("reauthgreed:purse")));
    assertEquals(false, post(layer("reauthcore:madness")));
    // The grant lives in the player's persisted data.
    Object data = Reflect.call(Reflect.call(Reflect.player(game, "Steve"), "getPersistentData"), "getCompound",
        "PlayerPersisted");
    // The grant is stored under ReZeroModGate inside the PlayerPersisted compound of Steve's
    // persistent data.
    assertEquals(true, Reflect.call(Reflect.call(data, "getCompound", "ReZeroModGate"), "contains", "reauthgreed"));

    // /rezero carries the gate as the sin's enable and disable.
    assertTrue(game.run("/rezero regreed enable Steve").contains("greed on for Steve"));
    assertEquals(true, Reflect.call(gate, "allowsHere", "reauthgreed"));

    // Only operators see the command.
    game.run("join Alex");
    // A non-operator running `/greed` gets the unknown-command reply.
    assertTrue(game.run("as Alex /greed on Alex").contains("[to Alex] Unknown command"));

    // Opened for everyone: the ledger works for all and /greed is hidden.
    game.run("/greed off Steve");
    // MOD_GATE maps a mod id to its config switch. Setting reauthgreed's switch to true opens the
    // mod for every player, and `/greed` then stops being a known command.
    Object greed = ((Map<?, ?>) Reflect.field(game.type("com.alvevo.authcore.CoreConfig"), "MOD_GATE"))
        .get("reauthgreed");
    Reflect.call(greed, "set", true);
    assertTrue(game.run("use").contains("[chat] You count what you own."));
    assertTrue(game.run("/greed on Steve").contains("Unknown command"));
  }

  /**
   * Returns the bus's cancelled flag as a boxed Boolean.
   */
  private static Object post(Object event) throws Exception {
    return Reflect.call(Reflect.field(game.type("net.minecraftforge.common.MinecraftForge"), "EVENT_BUS"), "post", event);
  }

  /**
   * Builds a RenderGuiOverlayEvent.Pre for the overlay with id `id`, passing null and 0 for every
   * other constructor argument.
   */
  private static Object layer(String id) throws Exception {
    Object named = game.type("net.minecraftforge.client.gui.overlay.NamedGuiOverlay").getConstructors()[0]
        .newInstance(game.type("net.minecraft.resources.ResourceLocation").getConstructor(String.class).newInstance(id),
            null);
    return game.type("net.minecraftforge.client.event.RenderGuiOverlayEvent$Pre").getConstructors()[0]
        .newInstance(null, null, 0f, named);
  }
}
