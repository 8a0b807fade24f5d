// Stand-in for Minecraft's ArmorMaterials (net.minecraft.world.item): the vanilla armour materials the stand-in's items use.
package net.minecraft.world.item;

public enum ArmorMaterials implements ArmorMaterial {
  IRON("iron", new int[] {2, 6, 5, 2}, 0f);

  private final String name;
  private final int[] defense;
  private final float toughness;

  ArmorMaterials(String name, int[] defense, float toughness) {
    this.name = name; this.defense = defense; this.toughness = toughness;
  }
  @Override public int getDefenseForType(ArmorItem.Type type) { return defense[type.ordinal()]; }
  @Override public float getToughness() { return toughness; }
  @Override public String getName() { return name; }
}
