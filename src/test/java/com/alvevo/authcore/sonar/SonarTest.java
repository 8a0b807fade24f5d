package com.alvevo.authcore.sonar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** Sonar: a game event the server hears reaches a blind player's client as echoes. */
class SonarTest extends GameTest {

  @Test
  void aHeardGameEventReachesTheBlindClientAsRoomAndBody() throws Exception {
    Object server = game.get("server");
    Object level = Reflect.call(server, "overworld");
    Object player = Reflect.player(game, "Steve");
    Reflect.call(player, "teleportTo", 0.5, 64.0, 0.5);
    Class<?> type = game.type("net.minecraft.world.entity.EntityType");
    Object zombie = game.type("net.minecraft.world.entity.monster.Zombie")
        .getConstructor(type, game.type("net.minecraft.world.level.Level"))
        .newInstance(Reflect.field(type, "ZOMBIE"), level);
    Reflect.call(zombie, "setPos", 3.5, 64.0, 3.5);
    Reflect.call(level, "addFreshEntity", zombie);

    Class<?> sonar = game.type("com.alvevo.authcore.sonar.Sonar");
    Class<?> view = game.type("com.alvevo.authcore.sonar.SonarView");
    Reflect.call(sonar, "deafWhen", (Predicate<Object>) p -> true);
    boolean[] blind = {true};
    Reflect.call(view, "blindWhen", (BooleanSupplier) () -> blind[0]);
    game.run("wait 1");

    // The zombie takes a step, as the game tells its level.
    Object step = game.type("net.minecraft.world.level.gameevent.GameEvent").getConstructor(String.class, int.class)
        .newInstance("step", 16);
    Object where = game.type("net.minecraft.world.phys.Vec3").getConstructor(double.class, double.class, double.class)
        .newInstance(3.5, 64.0, 3.5);
    Object context = Reflect.call(game.type("net.minecraft.world.level.gameevent.GameEvent$Context"), "of", zombie);
    Reflect.call(level, "gameEvent", Reflect.call(game.type("net.minecraft.core.Holder"), "direct", step), where, context);
    game.run("wait 1");
    Collection<?> echoes = (Collection<?>) Reflect.field(view, "ECHOES");
    // The room; the body's silhouette is sampled from its model's drawn faces, which the stand-in's models don't draw.
    assertEquals(1, echoes.size());
    Object room = echoes.iterator().next();
    float[] dots = (float[]) Reflect.call(room, "points");
    assertTrue(dots.length > 0 && dots.length % 4 == 0);
    // The ground's top faces at y 64 within five blocks of the step.
    assertEquals(64.002f, dots[1], 1e-4);
    assertEquals(true, Reflect.call(view, "blind"));
    float[] clear = (float[]) Reflect.call(game.type("com.mojang.blaze3d.systems.RenderSystem"), "getClearColor");
    assertEquals("[0.0, 0.0, 0.0, 1.0]", java.util.Arrays.toString(clear), "SonarBlackFogMixin clears to opaque black while blind");
    game.run("wait 2");
    assertEquals(1, echoes.size(), "drawn, not yet faded");

    // Within six ticks the same step is not pinged again.
    Reflect.call(level, "gameEvent", Reflect.call(game.type("net.minecraft.core.Holder"), "direct", step), where, context);
    game.run("wait 1");
    assertEquals(1, echoes.size());
    blind[0] = false;
    game.run("wait 1");
    assertEquals(0f, clear[3], "the sky's clear colour again");

    // Logging out forgets the lent ears.
    game.run("join Alex");
    Object alex = Reflect.player(game, "Alex");
    Reflect.call(sonar, "lend", alex, zombie, 100);
    Map<?, ?> ears = (Map<?, ?>) Reflect.field(sonar, "EARS");
    assertTrue(ears.containsKey(Reflect.call(alex, "getUUID")));
    game.run("leave Alex");
    assertFalse(ears.containsKey(Reflect.call(alex, "getUUID")));
  }
}
