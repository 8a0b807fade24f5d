// Stand-in for Minecraft's LootItem (net.minecraft.world.level.storage.loot.entries): an entry giving one item.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class LootItem extends LootPoolSingletonContainer {
  private final Item item;

  LootItem(Item item, int weight, List<LootItemCondition> conditions, List<LootItemFunction> functions) {
    super(weight, conditions, functions);
    this.item = item;
  }
  public Item item() { return item; }
  @Override protected ItemStack baseStack(LootContext ctx) { return new ItemStack(item); }

  public static LootPoolSingletonContainer.Builder<?> lootTableItem(ItemLike item) { return new ItemBuilder(item.asItem()); }
  public static LootPoolSingletonContainer.Builder<?> m_79579_(ItemLike item) { return lootTableItem(item); }

  static final class ItemBuilder extends LootPoolSingletonContainer.Builder<ItemBuilder> {
    private final Item item;
    ItemBuilder(Item item) { this.item = item; }
    @Override protected ItemBuilder getThis() { return this; }
    @Override public LootPoolEntryContainer build() { return new LootItem(item, weight, conditions, functions); }
  }
}
