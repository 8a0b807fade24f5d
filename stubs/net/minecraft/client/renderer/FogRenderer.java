// Stand-in for Minecraft's FogRenderer (net.minecraft.client.renderer): picks a plain sky fog colour and fog distances, offers
// them to Forge's ViewportEvent.ComputeFogColor and RenderFog, and keeps them in RenderSystem; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

public class FogRenderer {
  public enum FogMode { FOG_SKY, FOG_TERRAIN }

  /**
   * Ignores level and renderDistance; the game derives the colour from biome, sky, weather and
   * camera fluid, not this fixed tint.
   */
  public static void setupColor(Camera camera, float partial, ClientLevel level, int renderDistance, float darken) {
    ViewportEvent.ComputeFogColor event = new ViewportEvent.ComputeFogColor(camera, partial,
        Minecraft.getInstance().gameRenderer, 0.75f * (1f - darken), 0.85f * (1f - darken), 1f - darken);
    MinecraftForge.EVENT_BUS.post(event);
    RenderSystem.setShaderFogColor(event.getRed(), event.getGreen(), event.getBlue());
    RenderSystem.clearColor(event.getRed(), event.getGreen(), event.getBlue(), 0f);
  }

  /**
   * thickFog is ignored here; the game draws the fog nearer when it is set.
   */
  public static void setupFog(Camera camera, FogMode mode, float farPlaneDistance, boolean thickFog, float partial) {
    float near = mode == FogMode.FOG_SKY ? 0f : farPlaneDistance - Math.max(4f, Math.min(64f, farPlaneDistance / 10f));
    ViewportEvent.RenderFog event = new ViewportEvent.RenderFog(mode, camera, partial, Minecraft.getInstance().gameRenderer,
        near, farPlaneDistance, FogShape.CYLINDER);
    MinecraftForge.EVENT_BUS.post(event);
    RenderSystem.setShaderFogStart(event.getNearPlaneDistance());
    RenderSystem.setShaderFogEnd(event.getFarPlaneDistance());
    RenderSystem.setShaderFogShape(event.getFogShape());
  }

  public static void m_109018_(Camera camera, float partial, ClientLevel level, int renderDistance, float darken) {
    setupColor(camera, partial, level, renderDistance, darken);
  }
}
