// Stand-in for Minecraft's LootItemRandomChanceCondition (net.minecraft.world.level.storage.loot.predicates): passes with a probability.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.LootContext;

public class LootItemRandomChanceCondition implements LootItemCondition {
  private final float probability;
  LootItemRandomChanceCondition(float probability) { this.probability = probability; }
  public float probability() { return probability; }
  @Override public boolean test(LootContext ctx) { return ctx.getRandom().nextFloat() < probability; }
  public static LootItemCondition.Builder randomChance(float p) { return () -> new LootItemRandomChanceCondition(p); }
  public static LootItemCondition.Builder m_81927_(float p) { return randomChance(p); }
}
