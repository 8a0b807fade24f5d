package com.alvevo.authcore.devspec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** The Knight behind his gate: test code alone puts Steve in KnightSpec.KNIGHTS; Alex stays outside. */
class KnightTest extends GameTest {
  private static Object steve;

  @BeforeAll
  static void knight() throws Exception {
    steve = Reflect.player(game, "Steve");
    knights().add((UUID) Reflect.call(steve, "getUUID"));
    game.run("join Alex");
  }

  @SuppressWarnings("unchecked")
  static Set<UUID> knights() throws Exception {
    return (Set<UUID>) Reflect.field(game.type("com.alvevo.authcore.devspec.knight.KnightSpec"), "KNIGHTS");
  }

  static Object knife() throws Exception {
    Object item = Reflect.call(Reflect.field(game.type("com.alvevo.authcore.ModItems"), "BLACK_KNIFE"), "get");
    return game.type("net.minecraft.world.item.ItemStack").getConstructor(game.type("net.minecraft.world.level.ItemLike"))
        .newInstance(item);
  }

  static boolean inForm() throws Exception {
    return (boolean) Reflect.call(game.type("com.alvevo.authcore.devspec.knight.KnightSpec"), "inForm", steve);
  }

  @SuppressWarnings("unchecked")
  static boolean clientForm() throws Exception {
    Set<Integer> forms = (Set<Integer>) Reflect.field(game.type("com.alvevo.authcore.devspec.knight.client.RkClient"), "FORMS");
    return forms.contains((int) Reflect.call(steve, "getId"));
  }

  @Test
  void theKnifeStaysWithTheKnightAlone() throws Exception {
    game.run("hold reauthcore:black_knife");
    assertTrue(game.run("drop").contains("nothing dropped"));
    Object alex = Reflect.player(game, "Alex");
    Object inventory = Reflect.call(alex, "getInventory");
    Reflect.call(inventory, "add", knife());
    game.run("wait 1");
    assertTrue((boolean) Reflect.call(inventory, "isEmpty")); // taken from a non-Knight
    Object level = Reflect.call(steve, "level");
    Object dropped = Reflect.call(steve, "drop", knife(), false);
    game.run("wait 1");
    assertTrue((boolean) Reflect.call(dropped, "isRemoved")); // a dropped knife vanishes
  }

  @Test
  void holdingTheKnifeTogglesTheForm() throws Exception {
    game.run("hold reauthcore:black_knife");
    game.run("use");
    game.run("wait 25");
    assertTrue(inForm() && clientForm());
    game.run("use");
    game.run("wait 17");
    assertFalse(inForm() || clientForm());
  }
}
