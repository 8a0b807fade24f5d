// Stand-in for Minecraft's Enchantment (net.minecraft.world.item.enchantment): an enchantment kind, known by its id.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public class Enchantment {
  private final ResourceLocation id;

  protected Enchantment(ResourceLocation id) { this.id = id; }
  public ResourceLocation id() { return id; }
  public String getDescriptionId() { return "enchantment." + id.getNamespace() + "." + id.getPath(); }
}
