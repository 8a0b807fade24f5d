// Stand-in for Minecraft's ArmorMaterial (net.minecraft.world.item): defense/toughness per piece.
package net.minecraft.world.item;

public interface ArmorMaterial {
  int getDefenseForType(ArmorItem.Type type);
  float getToughness();
  String getName();
  default String m_6082_() { return getName(); }
}
