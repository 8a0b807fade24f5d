// Stand-in for Minecraft's DyeableLeatherItem (net.minecraft.world.item): colour in display.color NBT.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public interface DyeableLeatherItem {
  default int getColor(ItemStack stack) {
    CompoundTag display = stack.getTag() == null ? null : stack.getTag().getCompound("display");
    return display != null && display.contains("color", 99) ? display.getInt("color") : 0xA06540;
  }
  default int m_41121_(ItemStack stack) { return getColor(stack); }
}
