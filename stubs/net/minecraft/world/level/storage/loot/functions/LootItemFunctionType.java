// Stand-in for Minecraft's LootItemFunctionType (net.minecraft.world.level.storage.loot.functions): registry entry naming a loot function kind (1.21 codec form, as the mod's B file builds it).
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.MapCodec;

public class LootItemFunctionType<T extends LootItemFunction> {
  private final MapCodec<T> codec;

  public LootItemFunctionType(MapCodec<T> codec) { this.codec = codec; }
  public MapCodec<T> codec() { return codec; }
}
