// Stand-in for Minecraft's EmptyLootItem (net.minecraft.world.level.storage.loot.entries): a weighted entry giving nothing.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class EmptyLootItem extends LootPoolSingletonContainer {
  EmptyLootItem(int weight, List<LootItemCondition> conditions, List<LootItemFunction> functions) { super(weight, conditions, functions); }
  @Override protected ItemStack baseStack(LootContext ctx) { return ItemStack.EMPTY; }

  public static LootPoolSingletonContainer.Builder<?> emptyItem() { return new EmptyBuilder(); }
  public static LootPoolSingletonContainer.Builder<?> m_79533_() { return emptyItem(); }

  static final class EmptyBuilder extends LootPoolSingletonContainer.Builder<EmptyBuilder> {
    @Override protected EmptyBuilder getThis() { return this; }
    @Override public LootPoolEntryContainer build() { return new EmptyLootItem(weight, conditions, functions); }
  }
}
