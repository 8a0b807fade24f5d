// Stand-in for Minecraft's ArmorItem (net.minecraft.world.item): material, slot, defense, toughness.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
  public enum Type {
    HELMET(EquipmentSlot.HEAD), CHESTPLATE(EquipmentSlot.CHEST), LEGGINGS(EquipmentSlot.LEGS), BOOTS(EquipmentSlot.FEET);
    private final EquipmentSlot slot;
    Type(EquipmentSlot slot) { this.slot = slot; }
    public EquipmentSlot getSlot() { return slot; }
  }

  protected final ArmorMaterial material;
  protected final Type type;

  /**
   * Unlike Minecraft's ArmorItem, this keeps only material and type and builds no armour,
   * toughness or knockback attribute modifiers.
   */
  public ArmorItem(ArmorMaterial material, Type type, Properties p) {
    super(p);
    this.material = material; this.type = type;
  }
  public ArmorMaterial getMaterial() { return material; }
  public ArmorMaterial m_40401_() { return getMaterial(); }
  public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }
  public EquipmentSlot m_40402_() { return getEquipmentSlot(); }
  public int getDefense() { return material.getDefenseForType(type); }
  public int m_40404_() { return getDefense(); }
  public float getToughness() { return material.getToughness(); }
  public float m_40405_() { return getToughness(); }
}
