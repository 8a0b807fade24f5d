// Stand-in for Minecraft's GenerationStep (net.minecraft.world.level.levelgen): world generation stages.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
  public enum Carving { AIR, LIQUID }
}
