// Stand-in for Minecraft's CrossbowItem (net.minecraft.world.item): charged state kept in the stack's NBT.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
  public CrossbowItem(Properties p) { super(p); }

  public static boolean isCharged(ItemStack stack) {
    return stack.getTag() != null && stack.getTag().getBoolean("Charged");
  }
  public static boolean m_40932_(ItemStack stack) { return isCharged(stack); }
}
