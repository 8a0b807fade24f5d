/*
 * Drives `/coretest` and related commands and checks what the API classes hold on both sides. It
 * covers Bulwark wards against a blast, Doom through a swallowed death and an addon's fell, and a
 * Film stepped at different speeds. Each test checks the command's printed lines and reads static
 * fields such as WARDS, FATED and CLIENT by reflection. The first two tests respawn Steve after
 * each death so later steps start alive.
 */
package com.alvevo.authcore.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;
import standin.GameTest;
import standin.Reflect;

/** The api side of /coretest: wards against a blast, doom, films on both sides. */
class WardDoomFilmTest extends GameTest {

  @Test
  void aWardedBlastSparesThePlayerAndTheClientGetsTheWard() throws Exception {
    // With no dome the blast must move health away from 20.0. Waiting 21 ticks gives the report
    // time to print.
    String bare = game.run("/coretest blast nodome") + game.run("wait 21");
    assertTrue(bare.contains("[coretest] health 20.0 -> ") && !bare.contains("-> 20.0"), bare);
    game.run("respawn");

    // One client ward is expected after raising the dome. A second appears when the blast's own
    // dome answers its warning.
    assertTrue(game.run("/coretest ward 4").contains("dome radius 4 here for 10 s"));
    assertEquals(1, ((List<?>) Reflect.field(game.type("com.alvevo.authcore.client.fx.BulwarkView"), "WARDS")).size());
    String warded = game.run("/coretest blast") + game.run("wait 21");
    assertTrue(warded.contains("[coretest] health 20.0 -> 20.0 (should not change)"), warded);
    // The blast's own dome answered the warning and reached the client too.
    assertEquals(2, ((List<?>) Reflect.field(game.type("com.alvevo.authcore.client.fx.BulwarkView"), "WARDS")).size());
    Object level = Reflect.call(Reflect.player(game, "Steve"), "serverLevel");
    Object pos = Reflect.call(Reflect.player(game, "Steve"), "position");
    Class<?> bulwark = game.type("com.alvevo.authcore.api.Bulwark");
    assertEquals(true, Reflect.call(bulwark, "shelters", level, pos));
    // The point 100, 64, 100 lies outside the dome raised around Steve.
    assertEquals(false, Reflect.call(bulwark, "spares", level, 100.0, 64.0, 100.0));
    // The dome lasts 10 s, which is 200 ticks, so after this wait Steve's position is no longer
    // sheltered.
    game.run("wait 200");
    assertEquals(false, Reflect.call(bulwark, "shelters", level, pos));
  }

  @Test
  void doomKeepsStrikingThroughASwallowedDeathUntilItTakes() throws Exception {
    // The first strike's death is swallowed, leaving health at 1. Thirty ticks later a later
    // strike has killed, and the client shows its death screen.
    game.run("/coretest doom swallowed");
    game.run("wait 20");
    assertEquals(1f, Reflect.call(Reflect.player(game, "Steve"), "getHealth"));
    game.run("wait 30");
    assertEquals(true, Reflect.call(Reflect.player(game, "Steve"), "isDeadOrDying"));
    Object client = Reflect.call(game.type("net.minecraft.client.Minecraft"), "getInstance");
    assertEquals("DeathScreen", client.getClass().getField("screen").get(client).getClass().getSimpleName());
    game.run("respawn");

    // An addon's fell: a survivor is tracked only while must-kill is on; spare lets it go.
    Object player = Reflect.player(game, "Steve");
    // Invulnerable, Steve survives `fell`. He is put in FATED only while MUST_KILL is on.
    Reflect.call(player, "setInvulnerable", true);
    Class<?> doom = game.type("com.alvevo.authcore.api.Doom");
    List<?> fated = (List<?>) Reflect.field(doom, "FATED");
    Object must = Reflect.field(game.type("com.alvevo.authcore.CoreConfig"), "MUST_KILL");
    Object magic = Reflect.call(Reflect.call(player, "damageSources"), "magic");
    Reflect.call(must, "set", false);
    Reflect.call(doom, "fell", player, magic);
    assertTrue(fated.isEmpty());
    Reflect.call(must, "set", true);
    Reflect.call(doom, "fell", player, magic);
    assertEquals(1, fated.size());
    AtomicBoolean spare = new AtomicBoolean(true);
    // A spare predicate that answers true takes Steve out of FATED within one tick.
    Reflect.call(doom, "spare", (Predicate<Object>) who -> spare.get());
    game.run("wait 1");
    assertTrue(fated.isEmpty());
    spare.set(false);
    // Struck to no effect for 400 ticks, then its health is forced to zero.
    Reflect.call(doom, "must", player, magic);
    // With sparing off, `must` strikes to no effect for 400 ticks and then forces health to zero.
    // Two extra ticks allow for that last step.
    game.run("wait 402");
    assertEquals(true, Reflect.call(player, "isDeadOrDying"));
    game.run("respawn");
  }

  @Test
  void aFilmStepsAllItsTicksAtAnySpeedOnBothSides() throws Exception {
    List<?> client = (List<?>) Reflect.field(game.type("com.alvevo.authcore.api.Film"), "CLIENT");
    // At 0.5x, 101 film ticks take 201 game ticks, about two game ticks per film tick. The
    // client's player is registered while the film runs and gone after it ends.
    String half = game.run("/coretest film 0.5") + game.run("wait 1");
    assertTrue(half.contains("[coretest] film at 0.5x"), half);
    assertEquals("FilmTestClient", client.get(0).getClass().getSimpleName());
    half = game.run("wait 210");
    assertTrue(half.contains("[coretest] 101 film ticks stepped (must be 101) in 201 game ticks"), half);
    assertTrue(client.isEmpty());
    // At 5x the same 101 film ticks fit in 21 game ticks.
    String fast = game.run("/rezero core dev test film 5") + game.run("wait 25");
    assertTrue(fast.contains("[coretest] 101 film ticks stepped (must be 101) in 21 game ticks"), fast);
    // Speeds above 5.0 are rejected by the command's argument parser.
    assertTrue(game.run("/coretest film 9").contains("Float must not be more than 5.0, found 9"));
  }
}
