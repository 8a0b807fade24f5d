// Stand-in for Minecraft's AttributeMap (net.minecraft.world.entity.ai.attributes): an entity's attribute instances.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeMap {
  private final Map<Attribute, AttributeInstance> instances = new HashMap<>();

  public AttributeInstance getInstance(Attribute a) { return instances.get(a); }
  /** Adds the attribute with the given base value (what the entity's default supplier does in vanilla). */
  public void add(Attribute a, double base) {
    AttributeInstance i = new AttributeInstance(a);
    i.setBaseValue(base);
    instances.put(a, i);
  }
  public double getValue(Attribute a) { AttributeInstance i = instances.get(a); return i != null ? i.getValue() : a.getDefaultValue(); }
  public double getBaseValue(Attribute a) { AttributeInstance i = instances.get(a); return i != null ? i.getBaseValue() : a.getDefaultValue(); }
}
