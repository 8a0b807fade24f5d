// Stand-in for Minecraft's EntityModelSet (net.minecraft.client.model.geom): bakes the stand-in's fixed humanoid part tree for any layer.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.PlayerModel;

public class EntityModelSet {
  public ModelPart bakeLayer(ModelLayerLocation layer) {
    return PlayerModel.standInRoot(layer.toString().contains("slim"));
  }

}
