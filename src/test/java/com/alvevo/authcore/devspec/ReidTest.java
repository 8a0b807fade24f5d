package com.alvevo.authcore.devspec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** Reid's kit behind its gate: test code alone puts Steve in ReidSpec.REID; the moves run from the keys. */
class ReidTest extends GameTest {
  private static Object steve;

  @BeforeAll
  static void reid() throws Exception {
    steve = Reflect.player(game, "Steve");
    @SuppressWarnings("unchecked")
    Set<UUID> reid = (Set<UUID>) Reflect.field(game.type("com.alvevo.authcore.devspec.ReidSpec"), "REID");
    reid.add((UUID) Reflect.call(steve, "getUUID"));
  }

  /** A zombie with no AI, {@code ahead} blocks in front of Steve (who looks along +Z). */
  static Object zombie(double ahead) throws Exception {
    Object level = Reflect.call(steve, "level");
    Object type = Reflect.field(game.type("net.minecraft.world.entity.EntityType"), "ZOMBIE");
    Object z = Reflect.call(type, "create", level);
    double x = (double) Reflect.call(steve, "getX"), y = (double) Reflect.call(steve, "getY"),
        zz = (double) Reflect.call(steve, "getZ");
    Reflect.call(z, "moveTo", x, y, zz + ahead, 180f, 0f);
    Reflect.call(z, "setNoAi", true);
    Reflect.call(level, "addFreshEntity", z);
    return z;
  }

  static float health(Object e) throws Exception {
    return (float) Reflect.call(e, "getHealth");
  }

  @Test
  void reidCannotDropTheChopsticks() throws Exception {
    game.run("hold reauthcore:chopsticks");
    assertTrue(game.run("drop").contains("nothing dropped"));
  }

  @Test
  void aTapNearChainsAJab() throws Exception {
    game.run("look 0 0");
    game.run("hold reauthcore:chopsticks");
    Object z = zombie(2);
    game.run("wait 2");
    game.run("key key.attack 1");
    game.run("wait 8");
    assertEquals(6.8f, health(z), 0.01f);
  }
}
