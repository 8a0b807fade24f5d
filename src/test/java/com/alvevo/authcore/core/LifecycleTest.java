/*
 * Drives one shared running game through text commands and reflective calls, and checks a player's
 * record across join, leave, death and respawn and what the server tick repeats. game.run sends a
 * command or an input line and returns its output, and the assertions search that output for chat
 * or console text. Play.call reaches static game methods by class name. listen hooks a counter
 * onto the Forge event bus so that events fired by ticking can be counted. The same game and Steve
 * carry over between tests, so tests that bind greed or set madness clear it again at their end.
 */
package com.alvevo.authcore.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;
import standin.GameHarness;
import standin.GameTest;

/** Login, clone, respawn and logout, the divine roll of a first spawn, and what the server tick drives. */
class LifecycleTest extends GameTest {
  /**
   * Several tests bind this authority id and end by unbinding Steve and releasing the greed claim.
   */
  private static final String GREED = "reauthgreed:greed";


  @Test
  void firstSpawnRollsOnceAndLogoutDropsFreeUse() throws Exception {
    // Cara's first join is her first spawn, so her divine roll happens here and its info line is
    // kept to compare after she rejoins.
    game.run("join Cara");
    String born = game.run("/divine info Cara");
    // The roll is random, so either rarity in the info line passes.
    assertTrue(born.contains("(Common)") || born.contains("(Rare)"), born);
    game.run("/auth cd off Cara");
    // With cooldowns off for Cara, FreeUse reports true while she stays logged in.
    assertEquals(true, Play.call(game, "com.alvevo.authcore.api.FreeUse", "moves", Play.player(game, "Cara")));
    // Leaving and joining again is the logout: afterwards the roll must be unchanged and free use
    // must be gone.
    game.run("leave Cara");
    game.run("join Cara");
    assertEquals(born, game.run("/divine info Cara")); // no second roll
    assertEquals(false, Play.call(game, "com.alvevo.authcore.api.FreeUse", "moves", Play.player(game, "Cara")));
  }

  @Test
  void deathAndRespawnCarryTheRecordAndResync() throws Exception {
    // These are the values that must survive the death: affinity 40 for greed, madness 60, and
    // wind_reading as the only divine protection.
    game.run("/auth affinity 40 " + GREED);
    game.run("/auth madness Steve set 60");
    game.run("/divine remove Steve");
    game.run("/divine give Steve reauthgreed:wind_reading");
    game.run("/kill");
    // The client's slot list is cleared first, so the three slots checked after respawn can only
    // have come from the resync.
    Play.call(game, "com.alvevo.authcore.client.ClientSlots", "clear");
    game.run("respawn");
    String info = game.run("/auth info");
    // The values carry the § formatting codes of the info output, so they are matched together
    // with their colour prefix.
    assertTrue(info.contains("madness: §d60") && info.contains("reauthgreed:greed: §f40"), info);
    assertTrue(game.run("/divine").contains("Wind Reading"));
    assertEquals(3, ((List<?>) Play.call(game, "com.alvevo.authcore.client.ClientSlots", "slots")).size());
    // Madness is cleared so that the shared Steve starts the next test without it.
    game.run("/auth madness Steve clear");
  }

  @Test
  void theLoginSyncReachesTheClient() throws Exception {
    game.run("/auth bind Steve " + GREED);
    // Restarting the harness with Steve and the same run makes him log in again with greed already
    // bound, so the client state read next arrived through the login sync.
    game.stop();
    game = GameHarness.start("Steve", run);
    assertEquals(GREED, idOf(Play.call(game, "com.alvevo.authcore.client.ClientMadness", "sin")));
    // Slots are read here through their toString, and the regex keeps only the nameKey value: a
    // text such as "Slot[nameKey=reauthgreed.coin, ...]" becomes "reauthgreed.coin".
    assertEquals("reauthgreed.coin", ((List<?>) Play.call(game, "com.alvevo.authcore.client.ClientSlots", "slots")).get(0)
        .toString().replaceAll(".*nameKey=([^,]*),.*", "$1"));
    game.run("/auth unbind Steve");
    game.run("/auth claims release " + GREED);
  }

  @Test
  void theServerTickDrivesHeldMovesFreeUseRegenerationAndTheSweep() throws Exception {
    game.run("/auth bind Steve " + GREED);
    game.run("/auth affinity 100 " + GREED);
    // The slot_2 key is held for 4 ticks, and the held move must print its message repeatedly.
    String held = game.run("key key.reauthcore.slot_2 4");
    // split with limit -1 keeps trailing empty parts, so the part count minus one is the number of
    // times the phrase occurs: output holding it twice splits into 3 parts, which gives 2.
    assertTrue(held.split("You hold on.", -1).length - 1 >= 2, held);

    // The listener is attached before cooldowns go off, so every reset that free use causes is
    // counted.
    AtomicInteger resets = listen("com.alvevo.authcore.api.CooldownsResetEvent");
    game.run("/auth cd off");
    // before is read after the cd off command, so only resets that happen during the wait are
    // counted.
    int before = resets.get();
    // 40 ticks are two seconds at 20 ticks a second, so a reset once a second must fire at least
    // twice.
    game.run("wait 40");
    assertTrue(resets.get() >= before + 2, "free use resets once a second");
    game.run("/auth cd on");

    game.run("/authvoxel regen start");
    game.run("wait 2");
    // Two ticks after the start, the status must already report that no regeneration is running.
    assertTrue(game.run("/authvoxel regen status").contains("no regeneration running"));

    // every 100 ticks: a bearer loses divine protections; stage 3 madness shows and may lapse
    game.run("/divine give Steve reauthgreed:cold_hands");
    // The protection given just above is what the 100-tick sweep must take away, and madness 600
    // is the level the sweep acts on.
    game.run("/auth madness Steve set 600");
    AtomicInteger lapses = listen("com.alvevo.authcore.api.AuthorityLapseEvent");
    game.run("wait 100");
    assertTrue(game.run("/divine").contains("Steve holds no divine protection."));
    Object steve = Play.player(game, "Steve");
    // Both effects must be on Steve after the sweep. They are looked up by their field names on
    // MobEffects and tested with hasEffect through reflection.
    for (String effect : new String[] {"f_19599_", "f_19604_"}) {
      Object e = game.type("net.minecraft.world.effect.MobEffects").getField(effect).get(null);
      assertEquals(true, steve.getClass().getMethod("hasEffect", game.type("net.minecraft.world.effect.MobEffect"))
          .invoke(steve, e), effect);
    }
    // A lapse is random, so the test repeats sweeps of 100 ticks until one is seen, up to 500 of
    // them. At one chance in 50 per sweep, 500 sweeps with no lapse have a probability of about
    // 0.00004.
    for (int sweep = 0; sweep < 500 && lapses.get() == 0; sweep++) game.run("wait 100"); // one roll in 50
    assertTrue(lapses.get() > 0);
    game.run("/auth madness Steve clear");
    game.run("/auth unbind Steve");
    game.run("/auth claims release " + GREED);
  }

  /** Counts the events of one type posted on the game's Forge bus, as an addon listening to them would. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static AtomicInteger listen(String event) throws Exception {
    AtomicInteger count = new AtomicInteger();
    // The bus and EventPriority are loaded through game.type, so the listener lands on the same
    // bus the game posts to.
    Object bus = game.type("net.minecraftforge.common.MinecraftForge").getField("EVENT_BUS").get(null);
    Class priority = game.type("net.minecraftforge.eventbus.api.EventPriority");
    // This addListener takes a priority, whether cancelled events are received (false here), the
    // event class and a consumer. Each posted event of that class increments the shared counter.
    bus.getClass().getMethod("addListener", priority, boolean.class, Class.class, Consumer.class)
        .invoke(bus, Enum.valueOf(priority, "NORMAL"), false, game.type(event), (Consumer<Object>) e -> count.incrementAndGet());
    return count;
  }

  private static String idOf(Object authority) throws Exception {
    // Calls the authority's id() method reflectively and returns the result as text, so it can be
    // compared with ids such as GREED.
    return authority.getClass().getMethod("id").invoke(authority).toString();
  }
}
