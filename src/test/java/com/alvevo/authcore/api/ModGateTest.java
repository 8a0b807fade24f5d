package com.alvevo.authcore.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** Mod gates: the example addon (mod id reauthgreed) closed in [modGate], then let and refused per player. */
class ModGateTest extends GameTest {

  @Test
  void aClosedModWorksOnlyForThePlayersAnOperatorLetsUseIt() throws Exception {
    Class<?> gate = game.type("com.alvevo.authcore.api.ModGate");
    game.run("hold reauthgreed:ledger");
    // Open for everyone (the default): the ledger works and /greed is hidden.
    assertTrue(game.run("use").contains("[chat] You count what you own."));
    assertTrue(game.run("/greed on Steve").contains("Unknown command"));

    Object greed = ((Map<?, ?>) Reflect.field(game.type("com.alvevo.authcore.CoreConfig"), "MOD_GATE"))
        .get("reauthgreed");
    Reflect.call(greed, "set", false);
    // The refused list reaches the client at login.
    assertEquals(true, Reflect.call(gate, "allowsHere", "reauthgreed"));
    Object server = game.get("server");
    Reflect.call(server, "logout", Reflect.player(game, "Steve"));
    Reflect.call(server, "login", "Steve", true);
    game.run("wait 1");
    assertEquals(false, Reflect.call(gate, "allowsHere", "reauthgreed"));
    game.run("hold reauthgreed:ledger");
    String refused = game.run("use");
    assertTrue(refused.contains("use: PASS") && !refused.contains("You count"), refused);

    assertTrue(game.run("/greed on Steve").contains("greed on for Steve"));
    assertEquals(true, Reflect.call(gate, "allowsHere", "reauthgreed"));
    assertTrue(game.run("use").contains("[chat] You count what you own."));

    assertTrue(game.run("/greed off Steve").contains("greed off for Steve"));
    assertEquals(false, Reflect.call(gate, "allowsHere", "reauthgreed"));
    assertFalse(game.run("use").contains("You count"));
    // The client refuses the same on its side: the ledger's use and the mod's GUI layers.
    Object client = Reflect.call(game.type("net.minecraft.client.Minecraft"), "getInstance");
    Object local = client.getClass().getField("player").get(client);
    Object hand = game.type("net.minecraft.world.InteractionHand").getField("MAIN_HAND").get(null);
    assertEquals(true, post(game.type("net.minecraftforge.event.entity.player.PlayerInteractEvent$RightClickItem")
        .getConstructors()[0].newInstance(local, hand)));
    assertEquals(true, post(layer("reauthgreed:purse")));
    assertEquals(false, post(layer("reauthcore:madness")));
    // The grant lives in the player's persisted data.
    Object data = Reflect.call(Reflect.call(Reflect.player(game, "Steve"), "getPersistentData"), "getCompound",
        "PlayerPersisted");
    assertEquals(true, Reflect.call(Reflect.call(data, "getCompound", "ReZeroModGate"), "contains", "reauthgreed"));

    // /rezero carries the gate as the sin's enable and disable.
    assertTrue(game.run("/rezero regreed enable Steve").contains("greed on for Steve"));
    assertEquals(true, Reflect.call(gate, "allowsHere", "reauthgreed"));

    // Only operators see the command.
    game.run("join Alex");
    assertTrue(game.run("as Alex /greed on Alex").contains("[to Alex] Unknown command"));
    Reflect.call(greed, "set", true);
  }

  private static Object post(Object event) throws Exception {
    return Reflect.call(Reflect.field(game.type("net.minecraftforge.common.MinecraftForge"), "EVENT_BUS"), "post", event);
  }

  private static Object layer(String id) throws Exception {
    Object named = game.type("net.minecraftforge.client.gui.overlay.NamedGuiOverlay").getConstructors()[0]
        .newInstance(game.type("net.minecraft.resources.ResourceLocation").getConstructor(String.class).newInstance(id),
            null);
    return game.type("net.minecraftforge.client.event.RenderGuiOverlayEvent$Pre").getConstructors()[0]
        .newInstance(null, null, 0f, named);
  }
}
