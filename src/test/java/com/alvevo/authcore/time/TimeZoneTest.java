/*
 * Opens a slow-time zone around a zombie through ZoneRegistry.open, the way an addon opens one,
 * and checks both sides. On the server, another zombie inside runs a quarter of its ticks, the
 * player's attack speed is scaled, and knockback is banked. On the client, ClientZones holds the
 * zone's view, the client copy of the victim is paced alike, the partial tick is stretched,
 * particles age slower, and sounds are replaced. Closing lets the banked push out and restores
 * attack speed. The steps share one zone and entities, so their order matters, and the case ends
 * by reopening and then posting ServerStoppingEvent.
 */
package com.alvevo.authcore.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** A slow-time zone opened as an addon opens it: the server slows and banks, the client hears of it. */
class TimeZoneTest extends GameTest {

  /**
   * Zombies are placed at height 100 on z 0 with a chosen x, on the same line as the player at x
   * 1.
   */
  private Object zombie(Object level, double x) throws Exception {
    Class<?> type = game.type("net.minecraft.world.entity.EntityType");
    Object z = game.type("net.minecraft.world.entity.monster.Zombie")
        .getConstructor(type, game.type("net.minecraft.world.level.Level"))
        .newInstance(Reflect.field(type, "ZOMBIE"), level);
    Reflect.call(z, "setPos", x, 100.0, 0.0);
    Reflect.call(level, "addFreshEntity", z);
    return z;
  }

  private static int tickCount(Object e) throws Exception {
    return e.getClass().getField("tickCount").getInt(e);
  }

  private double attackSpeed(Object player) throws Exception {
    return (double) Reflect.call(player, "getAttributeValue",
        Reflect.field(game.type("net.minecraft.world.entity.ai.attributes.Attributes"), "ATTACK_SPEED"));
  }

  @Test
  void aZoneSlowsWhatIsInsideBanksKnockbackAndReachesTheClient() throws Exception {
    Object level = Reflect.call(game.get("server"), "overworld");
    Object player = Reflect.player(game, "Steve");
    Reflect.call(player, "teleportTo", 1.0, 100.0, 0.0);
    Object source = zombie(level, 0);
    Object victim = zombie(level, 2);
    double speed = attackSpeed(player);
    // Three values are set on the source's walkAnimation before the zone opens; the zone's first
    // snapshot must then read 0.3 as limbPos and 0.2 as limbSpeed.
    Reflect.call(source.getClass().getField("walkAnimation").get(source), "er$set", 0.1f, 0.2f, 0.3f);

    Class<?> zones = game.type("com.alvevo.authcore.time.ZoneRegistry");
    // Radius 6 holds the player at x 1 and the victim at x 2, rate 0.25 is the slowing, and 100 is
    // the duration that extend later raises to 140.
    Object zone = Reflect.call(zones, "open", source, 6.0, 0.25, 100, "test", false, 0.0, true, 0, true);
    Object first = zone.getClass().getField("first").get(zone);
    assertEquals(0.3f, Reflect.call(first, "limbPos"));
    assertEquals(0.2f, Reflect.call(first, "limbSpeed"));

    int sourceTicks = (int) tickCount(source), victimTicks = (int) tickCount(victim);
    game.run("wait 8");
    assertEquals(8, (int) tickCount(source) - sourceTicks, "the caster is not slowed");
    // Eight ticks at rate 0.25 give the victim 8 × 0.25 = 2 ticks.
    assertEquals(2, (int) tickCount(victim) - victimTicks, "a quarter of the ticks run");
    assertEquals(speed * 0.25, attackSpeed(player), 1e-6);

    Class<?> views = game.type("com.alvevo.authcore.time.client.ClientZones");
    List<?> seen = (List<?>) Reflect.field(views, "VIEWS");
    assertEquals(1, seen.size());
    Reflect.call(zones, "extend", zone, 40);
    game.run("wait 1");
    // The client's view now shows the original 100 plus the 40 added.
    assertEquals(140, seen.get(0).getClass().getField("duration").get(seen.get(0)));

    // A dimension change drops the client's views; coming back re-announces the zone.
    Reflect.call(views, "clear");
    Object nether = Reflect.call(game.get("server"), "getLevel",
        Reflect.field(game.type("net.minecraft.world.level.Level"), "NETHER"));
    Reflect.call(player, "teleportTo", nether, 1.0, 100.0, 0.0, 0f, 0f);
    Reflect.call(player, "teleportTo", level, 1.0, 100.0, 0.0, 0f, 0f);
    game.run("wait 1");
    assertEquals(1, seen.size());

    // The client paces its copy of the victim alike, stretches its drawing, and slows sounds played there.
    Object mc = Reflect.call(game.type("net.minecraft.client.Minecraft"), "getInstance");
    Object copy = Reflect.call(mc.getClass().getField("level").get(mc), "getEntity", Reflect.call(victim, "getId"));
    int copyTicks = tickCount(copy);
    game.run("wait 8");
    assertEquals(2, tickCount(copy) - copyTicks);
    float partial = (float) Reflect.call(views, "partial", copy, 0.4f);
    assertNotEquals(0.4f, partial, "the drawing's partial tick is stretched");
    Object click = Reflect.call(Reflect.field(game.type("net.minecraft.sounds.SoundEvents"), "UI_BUTTON_CLICK"), "value");
    Object sound = game.type("net.minecraft.client.resources.sounds.SimpleSoundInstance").getConstructor(
        game.type("net.minecraft.sounds.SoundEvent"), game.type("net.minecraft.sounds.SoundSource"), float.class, float.class,
        game.type("net.minecraft.util.RandomSource"), double.class, double.class, double.class).newInstance(click, Reflect.field(game.type("net.minecraft.sounds.SoundSource"), "MASTER"), 1f, 1f,
            Reflect.call(game.type("net.minecraft.util.RandomSource"), "create"), 2.0, 100.0, 0.0);
    Object miasma = Reflect.call(Reflect.field(game.type("com.alvevo.authcore.voxel.common.VoxelParticles"), "MIASMA"), "get");
    Object particle = Reflect.call(mc.getClass().getField("particleEngine").get(mc), "createParticle", miasma,
        1.0, 100.0, 0.0, 0.0, 0.0, 0.0);
    // The field is reached reflectively and read as the particle's age in ticks.
    java.lang.reflect.Field age = game.type("net.minecraft.client.particle.Particle").getDeclaredField("f_107224_");
    age.setAccessible(true);
    int born = age.getInt(particle);
    game.run("wait 8");
    // Eight ticks at 0.25 age the particle by 2.
    assertEquals(2, age.getInt(particle) - born, "particles there age a quarter as fast");
    Object sounds = Reflect.call(mc, "getSoundManager");
    Reflect.call(sounds, "play", sound);
    assertFalse((boolean) Reflect.call(sounds, "isActive", sound), "played slowed, as another sound");

        // The event carries the victim, strength 0.4 and ratios 1.0 on x and 0.0 on z; a true
        // result from post means it was cancelled here.
        Object event = game.type("net.minecraftforge.event.entity.living.LivingKnockBackEvent").getConstructors()[0]
        .newInstance(victim, 0.4f, 1.0, 0.0);
    Object bus = Reflect.field(game.type("net.minecraftforge.common.MinecraftForge"), "EVENT_BUS");
    assertEquals(true, Reflect.call(bus, "post", event), "knockback inside the zone is banked");

    Reflect.call(zones, "close", source, false);
    game.run("wait 1");
    assertTrue(seen.isEmpty());
    Object moved = Reflect.call(victim, "getDeltaMovement");
    // Once the zone closes, the banked knockback is applied: strength 0.4 against the x ratio of
    // 1.0 gives -0.4 on x.
    assertEquals(-0.4, (double) moved.getClass().getField("x").get(moved), 1e-6, "the banked push is let out");
    assertEquals(speed, attackSpeed(player), 1e-6);

    // A zone opened while the player is away is announced when they log in; a stopped server forgets every zone.
    game.run("leave Steve");
    // The zone is reopened while Steve is away, so there is no client to tell until he joins.
    Reflect.call(zones, "open", source, 6.0, 0.25, 100, "test", false, 0.0, true, 0, true);
    game.run("wait 1");
    assertTrue(seen.isEmpty());
    game.run("join Steve");
    game.run("wait 1");
    assertEquals(1, seen.size());
    assertTrue((boolean) Reflect.call(zones, "any", level));
    // what the server posts first as it stops (stopping it here would leave the harness no player to log out)
    Reflect.call(bus, "post", game.type("net.minecraftforge.event.server.ServerStoppingEvent")
        .getConstructors()[0].newInstance(game.get("server")));
    assertFalse((boolean) Reflect.call(zones, "any", level));
  }
}
