// Stand-in for Minecraft's HeadedModel (net.minecraft.client.model).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public interface HeadedModel {
  ModelPart getHead();
}
