// Stand-in for Minecraft's ModelLayers (net.minecraft.client.model.geom): the player layer ids.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Only the two player layers exist here, of vanilla's many.
 */
public class ModelLayers {
  public static final ModelLayerLocation PLAYER = new ModelLayerLocation(new ResourceLocation("minecraft", "player"), "main");
  public static final ModelLayerLocation PLAYER_SLIM = new ModelLayerLocation(new ResourceLocation("minecraft", "player_slim"), "main");
  public static final ModelLayerLocation f_171162_ = PLAYER;
  public static final ModelLayerLocation f_171166_ = PLAYER_SLIM;
}
