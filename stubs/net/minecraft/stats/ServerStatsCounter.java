// Stand-in for Minecraft's ServerStatsCounter (net.minecraft.stats): a player's stat values (not saved here).
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter {
  private final Map<Stat<?>, Integer> values = new HashMap<>();

  public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }
  public void increment(Player player, Stat<?> stat, int amount) { values.merge(stat, amount, Integer::sum); }
}
