// Stand-in for Minecraft's Renderable (net.minecraft.client.gui.components): something with a render call (which draws nothing).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
  default void render(GuiGraphics g, int mouseX, int mouseY, float partial) {}
  default void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) { render(g, mouseX, mouseY, partial); }
}
