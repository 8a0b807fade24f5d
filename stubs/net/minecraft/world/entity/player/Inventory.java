// Stand-in for Minecraft's Inventory (net.minecraft.world.entity.player): 36 main slots, armour, offhand, selected slot.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
  public static final int INVENTORY_SIZE = 36;
  public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
  public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
  public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
  public int f_35977_;
  public final Player player;

  public Inventory(Player player) { this.player = player; }

  public ItemStack getSelected() { return isHotbarSlot(f_35977_) ? items.get(f_35977_) : ItemStack.EMPTY; }
  public static boolean isHotbarSlot(int i) { return i >= 0 && i < 9; }

  public int getFreeSlot() {
    for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
    return -1;
  }

  /** Merges into matching stacks, then the free slot; true if everything fit. */
  public boolean add(ItemStack stack) {
    if (stack.isEmpty()) return false;
    // Merges from slot 0 upward; vanilla first tries the selected hotbar slot and the offhand, and
    // puts damaged items straight into a free slot.
    for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
      ItemStack here = items.get(i);
      if (!here.isEmpty() && ItemStack.isSameItemSameTags(here, stack) && here.getCount() < here.getMaxStackSize()) {
        int move = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
        here.grow(move); stack.shrink(move);
      }
    }
    while (!stack.isEmpty()) {
      int slot = getFreeSlot();
      if (slot < 0) return false;
      int move = Math.min(stack.getCount(), stack.getMaxStackSize());
      items.set(slot, stack.copyWithCount(move));
      stack.shrink(move);
    }
    return true;
  }
  public boolean m_36054_(ItemStack stack) { return add(stack); }

  private NonNullList<ItemStack> listFor(int slot) {
    return slot < 36 ? items : slot < 40 ? armor : offhand;
  }
  private int index(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

  @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
  @Override public boolean isEmpty() {
    for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
    return true;
  }
  @Override public ItemStack getItem(int slot) { return slot < 0 || slot >= getContainerSize() ? ItemStack.EMPTY : listFor(slot).get(index(slot)); }
  @Override public ItemStack removeItem(int slot, int count) {
    ItemStack s = getItem(slot);
    return s.isEmpty() ? ItemStack.EMPTY : s.split(count);
  }
  @Override public ItemStack removeItemNoUpdate(int slot) {
    ItemStack s = getItem(slot);
    listFor(slot).set(index(slot), ItemStack.EMPTY);
    return s;
  }
  @Override public void setItem(int slot, ItemStack stack) { listFor(slot).set(index(slot), stack); }
  /**
   * Does nothing here; vanilla increments a change counter.
   */
  @Override public void setChanged() { }
  /**
   * Always true here; vanilla answers false once the owner is removed or is more than 8 blocks
   * away.
   */
  @Override public boolean stillValid(Player p) { return true; }
  @Override public void clearContent() { items.clear(); armor.clear(); offhand.clear(); }

  public void replaceWith(Inventory other) {
    for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
    f_35977_ = other.f_35977_;
  }
}
