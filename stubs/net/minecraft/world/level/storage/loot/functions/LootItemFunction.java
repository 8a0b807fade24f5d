// Stand-in for Minecraft's LootItemFunction (net.minecraft.world.level.storage.loot.functions): changes a rolled stack.
package net.minecraft.world.level.storage.loot.functions;

import java.util.function.BiFunction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
  LootItemFunctionType<? extends LootItemFunction> getType();

  interface Builder {
    LootItemFunction build();
  }
}
