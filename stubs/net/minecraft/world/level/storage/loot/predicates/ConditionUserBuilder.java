// Stand-in for Minecraft's ConditionUserBuilder (net.minecraft.world.level.storage.loot.predicates): builders that take when(...).
package net.minecraft.world.level.storage.loot.predicates;

public interface ConditionUserBuilder<T extends ConditionUserBuilder<T>> {
  T when(LootItemCondition.Builder condition);
  default T m_79080_(LootItemCondition.Builder condition) { return when(condition); }
  T unwrap();
}
