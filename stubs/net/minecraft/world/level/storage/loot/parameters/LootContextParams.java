// Stand-in for Minecraft's LootContextParams (net.minecraft.world.level.storage.loot.parameters).
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Only two of vanilla's parameters are defined here.
 */
public class LootContextParams {
  public static final LootContextParam<Entity> THIS_ENTITY = new LootContextParam<>(new ResourceLocation("this_entity"));
  public static final LootContextParam<Vec3> ORIGIN = new LootContextParam<>(new ResourceLocation("origin"));
}
