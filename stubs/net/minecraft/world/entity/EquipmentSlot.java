// Stand-in for Minecraft's EquipmentSlot (net.minecraft.world.entity).
package net.minecraft.world.entity;

/**
 * Slots hold only a type; vanilla also gives index and name.
 */
public enum EquipmentSlot {
  MAINHAND(Type.HAND), OFFHAND(Type.HAND), FEET(Type.ARMOR), LEGS(Type.ARMOR), CHEST(Type.ARMOR), HEAD(Type.ARMOR);
  public enum Type { HAND, ARMOR }
  private final Type type;
  EquipmentSlot(Type type) { this.type = type; }
  public Type getType() { return type; }
}
