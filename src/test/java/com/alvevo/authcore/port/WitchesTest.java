package com.alvevo.authcore.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GameHarness;

/** Witches: the login roll, the seed and its claim, progress, the copy on respawn, the binders. */
class WitchesTest {

  @TempDir
  static Path run;
  static GameHarness game;

  @BeforeAll
  static void boot() throws Exception {
    game = GameHarness.start("Steve", run);
  }

  @AfterAll
  static void stop() throws Exception {
    game.stop();
  }

  private static Object id(String id) throws Exception {
    return game.type("net.minecraft.resources.ResourceLocation").getConstructor(String.class).newInstance(id);
  }

  @Test
  void aSeedIsRolledClaimedProgressedAndWipedByDeathUntilDone() throws Exception {
    Class<?> witches = game.type("com.alvevo.authcore.Witches");
    Object greed = id("reauthexample:greed");
    Reflect.call(Reflect.field(game.type("com.alvevo.authcore.CoreConfig"), "WITCH_CHANCE"), "set", 1.0d);
    Object server = game.get("server");
    // Alex's first login rolls a born seed of the example's greed, whose witch is echidna.
    Object alex = Reflect.call(server, "login", "Alex", false);
    assertEquals(greed, Reflect.call(witches, "seed", alex));
    assertEquals(true, Reflect.call(witches, "born", alex));
    assertEquals(false, Reflect.call(witches, "canBecome", Reflect.player(game), greed));

    Object requirement = game.type("com.alvevo.authcore.Witches$Requirement")
        .getConstructor(String.class, int.class).newInstance("coins", 2);
    Reflect.call(witches, "register", "echidna", List.of(requirement));
    Reflect.call(witches, "progress", alex, "coins", 1);
    assertEquals(1, Reflect.call(witches, "progress", alex, "coins"));
    assertEquals(false, Reflect.call(witches, "hasMoveset", alex));
    // Dying with the seed unfinished loses it and gives echidna back.
    alex = Reflect.call(server, "respawn", alex);
    assertNull(Reflect.call(witches, "seed", alex));
    assertEquals(true, Reflect.call(witches, "canBecome", Reflect.player(game), greed));
    // A finished seed lives through death.
    Reflect.call(witches, "give", alex, greed, false);
    Reflect.call(witches, "progress", alex, "coins", 2);
    alex = Reflect.call(server, "respawn", alex);
    assertEquals(true, Reflect.call(witches, "hasMoveset", alex));

    // Binders: by their own id, or by the witch of a player's seed.
    Class<?> act = game.type("com.alvevo.authcore.Witches$Act");
    Object none = Proxy.newProxyInstance(act.getClassLoader(), new Class<?>[] {act}, (p, m, a) -> 0);
    Reflect.call(witches, "bindable", id("reauthexample:echidna"), none, none);
    Object binder = Reflect.call(witches, "binderOf", alex);
    assertEquals(id("reauthexample:echidna"), Reflect.call(binder, "id"));
    assertEquals(binder, Reflect.call(witches, "binder", id("reauthexample:echidna")));
    assertNull(Reflect.call(witches, "binder", id("other:echidna")));
  }
}
