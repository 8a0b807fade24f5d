// Stand-in for Minecraft's BlockTags (net.minecraft.tags): vanilla block tag names the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
  private BlockTags() {}
  public static final TagKey<Block> DAMPENS_VIBRATIONS = TagKey.create(Registries.BLOCK, new ResourceLocation("dampens_vibrations"));
}
