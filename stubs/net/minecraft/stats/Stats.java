// Stand-in for Minecraft's Stats (net.minecraft.stats): the custom stat type and the deaths stat.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public class Stats {
  public static final StatType<ResourceLocation> CUSTOM = new StatType<>();
  public static final ResourceLocation DEATHS = new ResourceLocation("deaths");
}
