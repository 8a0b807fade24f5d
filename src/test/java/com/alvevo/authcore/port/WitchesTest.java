package com.alvevo.authcore.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GameHarness;
import standin.Reflect;

/** Witches: the login roll, the seed and its claim, progress, the copy on respawn, the binders. */
class WitchesTest {

  @TempDir
  static Path run;
  static GameHarness game;

  @BeforeAll
  static void boot() throws Exception {
    // Every first login rolls a born seed: the rest of the file is filled in with the defaults.
    Files.createDirectories(run.resolve("config"));
    Files.writeString(run.resolve("config/reauthcore-common.toml"), "[witches]\nbornChance = 1.0\n");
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
    Object greed = id("reauthgreed:greed");
    Object server = game.get("server");
    // Steve's first login rolled a born seed of the example's greed, whose witch is echidna; she is
    // his, so Alex's roll finds no witch left.
    Object steve = Reflect.player(game, "Steve");
    assertEquals(greed, Reflect.call(witches, "seed", steve));
    assertEquals(true, Reflect.call(witches, "born", steve));
    Object alex = Reflect.call(server, "login", "Alex", false);
    assertNull(Reflect.call(witches, "seed", alex));
    assertEquals(false, Reflect.call(witches, "canBecome", alex, greed));

    Object requirement = game.type("com.alvevo.authcore.Witches$Requirement")
        .getConstructor(String.class, int.class).newInstance("coins", 2);
    Reflect.call(witches, "register", "echidna", List.of(requirement));
    Reflect.call(witches, "progress", steve, "coins", 1);
    assertEquals(1, Reflect.call(witches, "progress", steve, "coins"));
    assertEquals(false, Reflect.call(witches, "hasMoveset", steve));
    // Dying with the seed unfinished loses it and gives echidna back.
    steve = Reflect.call(server, "respawn", steve);
    assertNull(Reflect.call(witches, "seed", steve));
    assertEquals(true, Reflect.call(witches, "canBecome", alex, greed));
    // A finished seed lives through death.
    Reflect.call(witches, "give", steve, greed, false);
    Reflect.call(witches, "progress", steve, "coins", 2);
    steve = Reflect.call(server, "respawn", steve);
    assertEquals(true, Reflect.call(witches, "hasMoveset", steve));

    // Binders: by their own id, or by the witch of a player's seed.
    Class<?> act = game.type("com.alvevo.authcore.Witches$Act");
    Object none = Proxy.newProxyInstance(act.getClassLoader(), new Class<?>[] {act}, (p, m, a) -> 0);
    Reflect.call(witches, "bindable", id("reauthgreed:echidna"), none, none);
    Object binder = Reflect.call(witches, "binderOf", steve);
    assertEquals(id("reauthgreed:echidna"), Reflect.call(binder, "id"));
    assertEquals(binder, Reflect.call(witches, "binder", id("reauthgreed:echidna")));
    assertNull(Reflect.call(witches, "binder", id("other:echidna")));
  }
}
