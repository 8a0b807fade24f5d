// Stand-in for Minecraft's ItemEntity (net.minecraft.world.entity.item): a dropped stack lying in the level.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
  private ItemStack item = ItemStack.EMPTY;

  public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
  public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
    this(EntityType.ITEM, level);
    setPos(x, y, z);
    item = stack;
  }
  public ItemStack getItem() { return item; }
  /**
   * Has no pickup delay, stack merging or despawn after 6000 ticks, unlike vanilla's tick.
   */
  @Override public void m_8119_() {
    if (!item.isEmpty() && item.getItem().onEntityItemUpdate(item, this)) return;
    super.m_8119_();
    if (item.isEmpty()) discard();
  }
  public void setItem(ItemStack s) { item = s; }
}
