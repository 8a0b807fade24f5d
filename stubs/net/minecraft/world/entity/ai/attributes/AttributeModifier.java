// Stand-in for Minecraft's AttributeModifier (net.minecraft.world.entity.ai.attributes): id, amount, operation.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class AttributeModifier {
  public enum Operation {
    ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;
    // 1.21 names the B files use.
    public static final Operation ADD_VALUE = ADDITION;
    public static final Operation ADD_MULTIPLIED_BASE = MULTIPLY_BASE;
    public static final Operation ADD_MULTIPLIED_TOTAL = MULTIPLY_TOTAL;
  }

  private final UUID id;
  private final String name;
  private final double amount;
  private final Operation operation;

  public AttributeModifier(UUID id, String name, double amount, Operation operation) {
    this.id = id; this.name = name; this.amount = amount; this.operation = operation;
  }
  public AttributeModifier(String name, double amount, Operation operation) { this(UUID.randomUUID(), name, amount, operation); }
  /** 1.21 form: modifiers are keyed by a ResourceLocation id (kept as a name-based UUID). */
  public AttributeModifier(ResourceLocation id, double amount, Operation operation) { this(idOf(id), id.toString(), amount, operation); }
  /**
   * Equal locations give equal name-based UUID keys here, whereas vanilla keeps the
   * ResourceLocation itself as the modifier's id.
   */
  static UUID idOf(ResourceLocation id) { return UUID.nameUUIDFromBytes(id.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
  public double amount() { return amount; }
  public UUID getId() { return id; }
  public String getName() { return name; }
  public double getAmount() { return amount; }
  public Operation getOperation() { return operation; }
}
