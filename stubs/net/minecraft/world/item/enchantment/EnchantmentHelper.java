// Stand-in for Minecraft's EnchantmentHelper (net.minecraft.world.item.enchantment): reads levels from a stack's "Enchantments" NBT list.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
  /**
   * Reads the NBT list directly, whereas under Forge the real method asks the item, which may
   * report other levels.
   */
  public static int getItemEnchantmentLevel(Enchantment e, ItemStack stack) {
    if (stack.isEmpty() || stack.getTag() == null) return 0;
    ListTag list = stack.getTag().getList("Enchantments", 10);
    for (int i = 0; i < list.size(); i++) {
      CompoundTag t = list.getCompound(i);
      ResourceLocation id = ResourceLocation.tryParse(t.getString("id"));
      if (e.id().equals(id)) return Math.max(0, Math.min(255, t.getInt("lvl")));
    }
    return 0;
  }
  public static int m_44843_(Enchantment e, ItemStack stack) { return getItemEnchantmentLevel(e, stack); }
}
