// Stand-in for Minecraft's Attribute (net.minecraft.world.entity.ai.attributes): a named value with a default.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
  private final String descriptionId;
  private final double defaultValue;

  protected Attribute(String descriptionId, double defaultValue) {
    this.descriptionId = descriptionId;
    this.defaultValue = defaultValue;
  }
  public double getDefaultValue() { return defaultValue; }
  public double sanitizeValue(double v) { return v; }
  public String getDescriptionId() { return descriptionId; }
}
