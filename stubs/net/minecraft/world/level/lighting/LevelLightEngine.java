// Stand-in for Minecraft's LevelLightEngine (net.minecraft.world.level.lighting): lighting is drawing, so nothing is computed.
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;

public class LevelLightEngine {
  public void updateSectionStatus(SectionPos pos, boolean empty) { }
}
