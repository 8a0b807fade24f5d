// Stand-in for Minecraft's WorldGenRegion (net.minecraft.server.level): the area a generator writes into (its seed).
package net.minecraft.server.level;

public class WorldGenRegion {
  private final long seed;

  public WorldGenRegion(long seed) { this.seed = seed; }
  public long getSeed() { return seed; }
}
