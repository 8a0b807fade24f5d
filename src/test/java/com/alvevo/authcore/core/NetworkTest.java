package com.alvevo.authcore.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.GameTest;

/** AuthNetwork across the two sides of the one game: what the client sends up and what reaches its handlers. */
class NetworkTest extends GameTest {
  private static final String GREED = "reauthgreed:greed";


  @BeforeAll
  static void setUp() throws Exception {
    game.run("/auth affinity 100 " + GREED);
  }

  /** Steve carries greed alone, with loadouts off. */
  private static Object greedOnly() throws Exception {
    game.run("/auth unbind Steve");
    game.run("/auth claims release " + GREED);
    Object steve = Play.player(game, "Steve");
    Play.call(game, "com.alvevo.authcore.Abilities", "editLoadout", steve, 2, 0, 0, null);
    game.run("/auth bind Steve " + GREED);
    return steve;
  }

  @Test
  void theClientsMessagesReachTheServer() throws Exception {
    Object steve = greedOnly();
    // 1: a slot key fires the move
    assertTrue((game.run("key key.reauthcore.slot_1") + game.run("wait 1")).contains("A coin changes hands."));
    // 4: the wheel key opens the ribbons; a click on the second one (the virtues) selects it
    game.run("/auth bind Steve reauthgreed:charity");
    game.run("key key.reauthcore.authority_wheel");
    Thread.sleep(300); // the ribbons unfold in real time
    double angle = Math.toRadians(75);
    game.run("click " + (427 / 2.0 + Math.sin(angle) * 50) + " " + (240 / 2.0 + 10 - Math.cos(angle) * 50));
    assertTrue(game.run("wait 1").contains("[actionbar] Authority: Virtues"));
    // 7: with loadouts on, the swap key flips to loadout B
    Play.call(game, "com.alvevo.authcore.Abilities", "editLoadout", steve, 2, 0, 1, null);
    assertTrue((game.run("key key.reauthcore.loadout_swap") + game.run("wait 1")).contains("[actionbar] Loadout B"));
    assertEquals(1, Play.call(game, "com.alvevo.authcore.AuthData", "activeLoadout", steve));
  }

  @Test
  void theServersMessagesReachTheirClientHandlers() throws Exception {
    Object steve = greedOnly();
    game.run("wait 100"); // the slow sweep resyncs a bearer
    // 0 and 2: the sync and the slots
    assertEquals(GREED, Play.call(game, "com.alvevo.authcore.client.ClientMadness", "sin").getClass()
        .getMethod("id").invoke(Play.call(game, "com.alvevo.authcore.client.ClientMadness", "sin")).toString());
    List<String> names = new ArrayList<>();
    for (Object slot : (List<?>) Play.call(game, "com.alvevo.authcore.client.ClientSlots", "slots")) {
      names.add((String) slot.getClass().getMethod("nameKey").invoke(slot));
    }
    assertTrue(names.contains("reauthgreed.coin"), names.toString());
    // 6: the loadouts
    Play.call(game, "com.alvevo.authcore.Abilities", "editLoadout", steve, 2, 0, 1, null);
    game.run("wait 1");
    assertEquals(true, Play.call(game, "com.alvevo.authcore.client.ClientLoadouts", "on"));
    // 5: a box opened by force films its scene on the client
    game.run("/auth unbind Steve");
    game.run("/auth claims release " + GREED);
    game.run("hold minecraft:air");
    game.run("/auth box " + GREED + " unfit");
    game.run("use");
    game.run("use");
    assertEquals("Greed", field("com.alvevo.authcore.client.box.BoxScene", "sinName"));
    assertEquals(false, field("com.alvevo.authcore.client.box.BoxScene", "fit"));
    // 8: a worn skin (an addon's call) reaches the client
    game.run("join Alex");
    Object alex = Play.player(game, "Alex");
    Play.call(game, "com.alvevo.authcore.api.WornSkins", "wear", alex,
        steve.getClass().getMethod("getGameProfile").invoke(steve));
    game.run("wait 1");
    assertNotNull(Play.call(game, "com.alvevo.authcore.client.ClientWornSkins", "of", alex.getClass().getMethod("getUUID").invoke(alex)));
  }

  private static Object field(String type, String name) throws Exception {
    Field f = game.type(type).getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }
}
