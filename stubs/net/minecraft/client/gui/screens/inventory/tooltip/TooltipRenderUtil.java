// Stand-in for Minecraft's TooltipRenderUtil (net.minecraft.client.gui.screens.inventory.tooltip, with Forge's colour overload): draws nothing.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphics;

public class TooltipRenderUtil {
  public static void renderTooltipBackground(GuiGraphics g, int x, int y, int w, int h, int z) {}

  public static void renderTooltipBackground(GuiGraphics g, int x, int y, int w, int h, int z,
                                             int backgroundTop, int backgroundBottom, int borderTop, int borderBottom) {}

}
