// Stand-in for Minecraft's BiomeSource (net.minecraft.world.level.biome): where biomes go — the stand-in has no biomes.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

public class BiomeSource {
  public static final Codec<BiomeSource> CODEC = Codec.unit(BiomeSource::new);
}
