// Stand-in for Minecraft's UniformGenerator (net.minecraft.world.level.storage.loot.providers.number).
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

public class UniformGenerator implements NumberProvider {
  private final float min, max;
  UniformGenerator(float min, float max) { this.min = min; this.max = max; }
  public static UniformGenerator between(float min, float max) { return new UniformGenerator(min, max); }
  @Override public float getFloat(LootContext ctx) { return min + ctx.getRandom().nextFloat() * (max - min); }
  /**
   * Here, a rounded max below min makes nextInt throw, while vanilla returns min.
   */
  @Override public int getInt(LootContext ctx) { return (int) Math.round(min) + ctx.getRandom().nextInt((int) Math.round(max) - (int) Math.round(min) + 1); }
}
