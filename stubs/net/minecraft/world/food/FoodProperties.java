// Stand-in for Minecraft's FoodProperties (net.minecraft.world.food): nutrition of an edible item.
package net.minecraft.world.food;

public class FoodProperties {
  private final int nutrition;
  private final float saturationModifier;

  public FoodProperties(int nutrition, float saturationModifier) { this.nutrition = nutrition; this.saturationModifier = saturationModifier; }
  public int getNutrition() { return nutrition; }
}
