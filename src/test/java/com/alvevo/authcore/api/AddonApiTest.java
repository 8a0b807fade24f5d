/*
 * Tests the core's addon API inside a running game supplied by GameTest as `game`. Classes are
 * looked up by name through the game's class loader and called through Reflect, so the calls act
 * on the live game's state. Most tests hand a purpose name to AddonCalls, where the checks
 * themselves run. The rest drive console commands through `game.run` and read the printed output,
 * or read fields on the client side. Tests that join Alex, bind Steve or switch a config value
 * undo it before returning.
 */
package com.alvevo.authcore.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** The addon API, each purpose called as an addon calls it (AddonCalls runs inside the game). */
class AddonApiTest extends GameTest {

  /**
   * Looks up the AddonCalls static method named by `purpose` and calls it with `args`.
   */
  private static void addon(String purpose, Object... args) throws Throwable {
    try {
      // AddonCalls is resolved through `game.type` rather than referenced directly, so its checks
      // run against the game's own copies of the API classes.
      Reflect.call(game.type("com.alvevo.authcore.api.AddonCalls"), purpose, args);
    } catch (InvocationTargetException e) {
      // Reflection wraps whatever AddonCalls throws. Rethrowing the cause lets an assertion
      // failure inside it fail this test as itself, with its own message.
      throw e.getCause();
    }
  }

  @Test
  void predicateRegistriesAnswerForTheCoreAndAddons() throws Throwable {
    addon("predicates", Reflect.player(game, "Steve"));
  }

  @Test
  void bondAndHoldListEachOtherBodyOnce() throws Throwable {
    addon("bonds", Reflect.player(game, "Steve"));
  }

  @Test
  void aWardAnswersTheThreatsItSensesFromOthers() throws Throwable {
    addon("wards", Reflect.player(game, "Steve"));
  }

  @Test
  void buildersAndTheRegistryRefuseBadInputWithTheirOwnErrors() throws Throwable {
    // The registry checks need no player and take no arguments.
    addon("registry");
  }

  @Test
  void compulsionFacesTheVictimAndForcesAMove() throws Throwable {
    addon("compulsion", Reflect.player(game, "Steve"));
  }

  @Test
  void aBladeSplitsSendsBackAnArrowAndABeam() throws Throwable {
    addon("blade", Reflect.player(game, "Steve"));
  }

  @Test
  void magicElementsComeFromTheDamageAndWhoDealtIt() throws Throwable {
    addon("elements", Reflect.player(game, "Steve"));
  }

  @Test
  void authorityKeysRunTheActiveNamespacesAction() throws Throwable {
    addon("keys");
  }

  @Test
  void aClashShowsItsLineToBothPlayers() throws Exception {
    game.run("join Alex");
    // The last argument is null. After one tick the client's actionbar output is expected to carry
    // the text for the `reauthgreed.coin.used` key.
    Reflect.call(game.type("com.alvevo.authcore.api.Clash"), "show", Reflect.player(game, "Alex"),
        Reflect.player(game, "Steve"), "reauthgreed.coin.used", null);
    assertTrue(game.run("wait 1").contains("[actionbar] A coin changes hands."));
    game.run("leave Alex");
  }

  @Test
  void autoLogsFollowTheirSwitch() throws Exception {
    // AUTOLOGS is a config value flipped with `set`. The same madness command is run once with it
    // off and once with it on, and only the second run may print the log line.
    Object logs = Reflect.field(game.type("com.alvevo.authcore.CoreConfig"), "AUTOLOGS");
    game.run("/auth bind Steve reauthgreed:greed");
    Reflect.call(logs, "set", false);
    assertTrue(!game.run("/auth madness Steve 60").contains("Your hands will not keep still."));
    // Clearing madness between the runs lets the second `/auth madness Steve 60` start from the
    // same point as the first.
    game.run("/auth madness Steve clear");
    Reflect.call(logs, "set", true);
    assertTrue(game.run("/auth madness Steve 60").contains("Your hands will not keep still."));
    game.run("/auth madness Steve clear");
    game.run("/auth unbind Steve");
  }

  @Test
  void freeUseIsPerPlayerAndForgottenAtLogout() throws Exception {
    Class<?> free = game.type("com.alvevo.authcore.api.FreeUse");
    // Turning cooldowns off for Steve with `gauge` frees only gauges. So `moves` stays false while
    // `gauges` is true, whereas Alex with `all` gets `moves` true.
    game.run("/auth cd off Steve gauge");
    Object steve = Reflect.player(game, "Steve");
    assertEquals(false, Reflect.call(free, "moves", steve));
    assertEquals(true, Reflect.call(free, "gauges", steve));
    game.run("join Alex");
    game.run("/auth cd off Alex all");
    Object alex = Reflect.player(game, "Alex");
    assertEquals(true, Reflect.call(free, "moves", alex));
    game.run("leave Alex");
    // After Alex leaves, the same player object reads false again, showing the free use was
    // dropped at logout.
    assertEquals(false, Reflect.call(free, "moves", alex));
    game.run("/auth cd on Steve all");
  }

  @Test
  void ploughPassesCarvesAndTellsTheClientUntilOff() throws Throwable {
    Object steve = Reflect.player(game, "Steve");
    // The AddonCalls plough check ends with a plough on Steve behind the `sprint` gate. After one
    // tick the client-side `client` field holds that gate.
    addon("plough", steve);
    Class<?> plough = game.type("com.alvevo.authcore.api.Plough");
    game.run("wait 1");
    assertEquals("sprint", Reflect.call(Reflect.field(plough, "client"), "gate"));
    // Turning it off clears both the server state and, one tick later, the client's copy back to
    // null.
    Reflect.call(plough, "off", steve);
    game.run("wait 1");
    assertEquals(false, Reflect.call(plough, "active", steve));
    assertEquals(null, Reflect.field(plough, "client"));
  }

  @Test
  void aWornSkinReachesTheClientAndComesOff() throws Exception {
    Object steve = Reflect.player(game, "Steve");
    // The local player on the client, whose model name and skin texture show what the server sent.
    Object client = Reflect.call(game.type("net.minecraft.client.Minecraft"), "getInstance");
    Object local = client.getClass().getField("player").get(client);
    String own = (String) Reflect.call(local, "getModelName");
    // A profile whose default model is the other one.
    java.util.UUID other = java.util.UUID.randomUUID();
    Class<?> skins = game.type("net.minecraft.client.resources.DefaultPlayerSkin");
    while (Reflect.call(skins, "getSkinModelName", other).equals(own)) other = java.util.UUID.randomUUID();
    Object profile = game.type("com.mojang.authlib.GameProfile").getConstructor(java.util.UUID.class, String.class)
        .newInstance(other, "Anna");
    Class<?> worn = game.type("com.alvevo.authcore.api.WornSkins");
    Reflect.call(worn, "wear", steve, profile);
    game.run("wait 1");
    assertEquals(Reflect.call(skins, "getSkinModelName", other), Reflect.call(local, "getModelName"));
    assertEquals(Reflect.call(skins, "getDefaultSkin", other), Reflect.call(local, "getSkinTextureLocation"));
    // A client that starts afresh gets every worn skin at login.
    java.util.Map<?, ?> seen = (java.util.Map<?, ?>) Reflect.field(game.type("com.alvevo.authcore.client.ClientWornSkins"), "WORN");
    // Emptying the client's record of worn skins before a logout and login shows that the login
    // alone resends them. One entry comes back, for Steve.
    seen.clear();
    Object server = game.get("server");
    Reflect.call(server, "logout", steve);
    steve = Reflect.call(server, "login", "Steve", true);
    game.run("wait 1");
    assertEquals(1, seen.size());
    // `login` returned a new player object, so the skin is cleared by that object's UUID. The
    // client then returns to Steve's own model.
    Reflect.call(worn, "clear", Reflect.call(steve, "getUUID"));
    game.run("wait 1");
    assertEquals(own, Reflect.call(local, "getModelName"));
  }

  @Test
  void wrathfulMarksOnTheClientGoAtLogout() throws Exception {
    Object steve = Reflect.player(game, "Steve");
    Class<?> flames = game.type("com.alvevo.authcore.api.WrathfulFlames");
    // Marks Steve with 100. One tick later the client-side SEEN map holds a single entry.
    Reflect.call(flames, "mark", steve, 100);
    game.run("wait 1");
    java.util.Map<?, ?> seen = (java.util.Map<?, ?>) Reflect.field(flames, "SEEN");
    assertEquals(1, seen.size());
    Object out = game.type("net.minecraftforge.client.event.ClientPlayerNetworkEvent$LoggingOut")
        .getConstructors()[0].newInstance(null, null, null);
    Reflect.call(Reflect.field(game.type("net.minecraftforge.common.MinecraftForge"), "EVENT_BUS"), "post", out);
    assertTrue(seen.isEmpty());
  }

  @Test
  void lentMadnessRunsTheLendersExtraAndReachesTheClient() throws Exception {
    Object steve = Reflect.player(game, "Steve");
    Object greed = Reflect.call(game.type("com.alvevo.authcore.api.AuthorityRegistry"), "get",
        game.type("net.minecraft.resources.ResourceLocation").getConstructor(String.class).newInstance("reauthgreed:greed"));
    Class<?> borrowed = game.type("com.alvevo.authcore.api.BorrowedMadness");
    java.util.List<Integer> extra = new java.util.ArrayList<>();
    // The extra action registered for namespace `reauthgreed` records the second number it
    // receives.
    Reflect.call(borrowed, "onLend", "reauthgreed", (java.util.function.BiConsumer<Object, Integer>) (p, t) -> extra.add(t));
    // A lend at stage 0 runs no extra and leaves the client's MadnessLooks with no sin. The lend
    // at stage 3 runs the extra with 40 and shows greed at stage 3.
    Reflect.call(borrowed, "lend", steve, greed, 0, 40);
    game.run("wait 1");
    Class<?> looks = game.type("com.alvevo.authcore.client.madness.MadnessLooks");
    assertEquals(java.util.List.of(), extra);
    assertEquals(null, Reflect.call(looks, "sin"));
    Reflect.call(borrowed, "lend", steve, greed, 3, 40);
    game.run("wait 1");
    assertEquals(java.util.List.of(40), extra);
    assertEquals(greed, Reflect.call(looks, "sin"));
    assertEquals(3, Reflect.call(looks, "stage"));
  }
}
