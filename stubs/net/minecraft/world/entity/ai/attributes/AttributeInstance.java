// Stand-in for Minecraft's AttributeInstance (net.minecraft.world.entity.ai.attributes): base value + modifiers -> value.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
  private final Attribute attribute;
  private double baseValue;
  private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

  public AttributeInstance(Attribute attribute) {
    this.attribute = attribute;
    this.baseValue = attribute.getDefaultValue();
  }
  public Attribute getAttribute() { return attribute; }
  public double getBaseValue() { return baseValue; }
  public void setBaseValue(double v) { baseValue = v; }
  /**
   * Returns the live map view, so removing during iteration can throw; vanilla returns an
   * immutable copy.
   */
  public Collection<AttributeModifier> getModifiers() { return modifiers.values(); }
  public AttributeModifier getModifier(UUID id) { return modifiers.get(id); }
  public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(AttributeModifier.idOf(id)); }
  public void removeModifier(ResourceLocation id) { modifiers.remove(AttributeModifier.idOf(id)); }
  public void addTransientModifier(AttributeModifier m) {
    if (modifiers.putIfAbsent(m.getId(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
  }
  public void removeModifier(AttributeModifier m) { modifiers.remove(m.getId()); }
  public void removeModifier(UUID id) { modifiers.remove(id); }
  public void removeModifiers() { modifiers.clear(); }

  /**
   * Recomputed on every call; vanilla caches the value until the base or a modifier changes.
   */
  public double getValue() {
    double base = baseValue;
    for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.ADDITION) base += m.getAmount();
    double v = base;
    for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_BASE) v += base * m.getAmount();
    for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL) v *= 1.0 + m.getAmount();
    return attribute.sanitizeValue(v);
  }
}
