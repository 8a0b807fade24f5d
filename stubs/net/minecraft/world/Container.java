// Stand-in for Minecraft's Container (net.minecraft.world): slot-indexed item storage.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Vanilla Container also has default methods such as getMaxStackSize and canPlaceItem, which this
 * stub lacks.
 */
public interface Container extends Clearable {
  int getContainerSize();
  boolean isEmpty();
  ItemStack getItem(int slot);
  ItemStack removeItem(int slot, int count);
  ItemStack removeItemNoUpdate(int slot);
  void setItem(int slot, ItemStack stack);
  void setChanged();
  boolean stillValid(Player player);
}
