// Stand-in for Minecraft's Enchantments (net.minecraft.world.item.enchantment): the vanilla enchantments the mod reads.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public class Enchantments {
  /**
   * Unregistered id-only objects, unlike Minecraft's registry-backed enchantments.
   */
  public static final Enchantment ALL_DAMAGE_PROTECTION = new Enchantment(new ResourceLocation("minecraft", "protection"));
  public static final Enchantment f_44965_ = ALL_DAMAGE_PROTECTION;
  public static final Enchantment PROJECTILE_PROTECTION = new Enchantment(new ResourceLocation("minecraft", "projectile_protection"));
  public static final Enchantment f_44969_ = PROJECTILE_PROTECTION;
}
