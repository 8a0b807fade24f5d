// Stand-in for Minecraft's StatType (net.minecraft.stats): one Stat per value, made on first ask.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatType<T> {
  private final Map<T, Stat<T>> stats = new HashMap<>();

  public Stat<T> get(T value) { return stats.computeIfAbsent(value, v -> new Stat<>(this, v)); }
}
