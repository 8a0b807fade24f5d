// Stand-in for Minecraft's BiomeManager (net.minecraft.world.level.biome): biome lookup during generation (no biomes here).
package net.minecraft.world.level.biome;

public class BiomeManager {
}
