/*
 * Registers one listener per core event type on the Forge event bus, each appending a short line
 * to EVENTS. A test calls `listen` once, then reads and clears the list. The list is
 * copy-on-write, so appends from listeners can run while a test reads it.
 */
package com.alvevo.authcore.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraftforge.common.MinecraftForge;

/** Loaded in the game's class loader: an addon listening to the core's events, writing down what it heard. */
public final class Heard {
  private Heard() {}

  public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

  /**
   * Calling this again adds a second set of listeners, and each event is then written down twice.
   */
  public static void listen() {
    MinecraftForge.EVENT_BUS.addListener((AbilityUsedEvent e) ->
        EVENTS.add("used " + e.getAbility().id() + " of " + e.getAuthority().id()));
    MinecraftForge.EVENT_BUS.addListener((AuthorityLapseEvent e) -> EVENTS.add("lapse " + e.getAuthority().id()));
    MinecraftForge.EVENT_BUS.addListener((CooldownsResetEvent e) -> EVENTS.add("reset " + name(e.getPlayer())));
    MinecraftForge.EVENT_BUS.addListener((UnstuckEvent e) -> EVENTS.add("unstuck " + name(e.getPlayer())));
    MinecraftForge.EVENT_BUS.addListener((WitchReachedEvent e) -> EVENTS.add("witch " + e.witch() + " " + e.sin()));
    MinecraftForge.EVENT_BUS.addListener((MadnessStageEvent e) -> EVENTS.add("stage " + e.getStage()));
  }

  /**
   * Events are recorded by the player's profile name, such as `Steve`.
   */
  private static String name(net.minecraft.world.entity.player.Player p) {
    return p.getGameProfile().getName();
  }
}
