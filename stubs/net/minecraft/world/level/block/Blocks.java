// Stand-in for Minecraft's Blocks (net.minecraft.world.level.block): the vanilla blocks the mod names.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Each constant is a plain Block here, unlike Minecraft, where sand and gravel fall, the
 * suspicious ones are brushable, and air, grass and portals have their own classes; stone-type
 * blocks here also lack Minecraft's correct-tool requirement for drops.
 */
public class Blocks {
  public static final Block AIR = vanilla("air", new Block(Block.Properties.of().noCollission().air()));
  public static final Block STONE = vanilla("stone", new Block(Block.Properties.of().strength(1.5F, 6.0F)));
  public static final Block ANDESITE = vanilla("andesite", new Block(Block.Properties.of().strength(1.5F, 6.0F)));
  public static final Block DIRT = vanilla("dirt", new Block(Block.Properties.of().strength(0.5F)));
  public static final Block GRASS_BLOCK = vanilla("grass_block", new Block(Block.Properties.of().strength(0.6F)));
  public static final Block BEDROCK = vanilla("bedrock", new Block(Block.Properties.of().strength(-1.0F, 3600000.0F)));
  public static final Block BARRIER = vanilla("barrier", new Block(Block.Properties.of().strength(-1.0F, 3600000.8F)));
  public static final Block SAND = vanilla("sand", new Block(Block.Properties.of().strength(0.5F)));
  public static final Block RED_SAND = vanilla("red_sand", new Block(Block.Properties.of().strength(0.5F)));
  public static final Block SUSPICIOUS_SAND = vanilla("suspicious_sand", new Block(Block.Properties.of().strength(0.25F)));
  public static final Block GRAVEL = vanilla("gravel", new Block(Block.Properties.of().strength(0.6F)));
  public static final Block SUSPICIOUS_GRAVEL = vanilla("suspicious_gravel", new Block(Block.Properties.of().strength(0.25F)));
  public static final Block SANDSTONE = vanilla("sandstone", new Block(Block.Properties.of().strength(0.8F)));
  public static final Block RED_SANDSTONE = vanilla("red_sandstone", new Block(Block.Properties.of().strength(0.8F)));
  public static final Block SMOOTH_STONE = vanilla("smooth_stone", new Block(Block.Properties.of().strength(2.0F, 6.0F)));
  public static final Block QUARTZ_BLOCK = vanilla("quartz_block", new Block(Block.Properties.of().strength(0.8F)));
  public static final Block NETHER_PORTAL = vanilla("nether_portal", new Block(Block.Properties.of().noCollission().strength(-1.0F)));
  public static final Block END_PORTAL = vanilla("end_portal", new Block(Block.Properties.of().noCollission().strength(-1.0F, 3600000.0F)));

  private static Block vanilla(String path, Block b) {
    BuiltInRegistries.BLOCK.register(ResourceKey.create(Registries.BLOCK, new ResourceLocation("minecraft", path)), b);
    return b;
  }
}
