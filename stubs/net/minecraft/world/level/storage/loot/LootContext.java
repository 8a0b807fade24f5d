// Stand-in for Minecraft's LootContext (net.minecraft.world.level.storage.loot): level, random and parameters of one roll.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
  private final ServerLevel level;
  private final RandomSource random;
  private final Map<LootContextParam<?>, Object> params = new HashMap<>();

  public LootContext(ServerLevel level, RandomSource random) { this.level = level; this.random = random; }
  /**
   * Vanilla LootContext has no such setter; its parameters are fixed when built from LootParams.
   */
  public <T> LootContext with(LootContextParam<T> p, T value) { params.put(p, value); return this; }
  public ServerLevel getLevel() { return level; }
  public RandomSource getRandom() { return random; }
  @SuppressWarnings("unchecked")
  public <T> T getParamOrNull(LootContextParam<T> p) { return (T) params.get(p); }
}
