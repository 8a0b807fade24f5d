// Stand-in for Minecraft's ConstantValue (net.minecraft.world.level.storage.loot.providers.number).
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

public final class ConstantValue implements NumberProvider {
  private final float value;
  ConstantValue(float value) { this.value = value; }
  public static ConstantValue exactly(float v) { return new ConstantValue(v); }
  public static ConstantValue m_165692_(float v) { return exactly(v); }
  @Override public float getFloat(LootContext ctx) { return value; }
}
