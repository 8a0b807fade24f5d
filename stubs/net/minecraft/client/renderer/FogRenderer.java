// Stand-in for Minecraft's FogRenderer (net.minecraft.client.renderer): fog set-up does nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

public class FogRenderer {
  public static void setupColor(Camera camera, float partial, ClientLevel level, int renderDistance, float darken) {}
  public static void m_109018_(Camera camera, float partial, ClientLevel level, int renderDistance, float darken) {
    setupColor(camera, partial, level, renderDistance, darken);
  }
}
