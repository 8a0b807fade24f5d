// Stand-in for Minecraft's GuiGraphics (net.minecraft.client.gui): a pose stack and the GUI size; nothing is rasterised, and text
// goes to Font.drawInBatch, which keeps the frame's record of texts drawn.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps a pose stack and reports the window's GUI size; every fill, line, outline, blit, item,
 * scissor and colour call is an empty body here, whereas Minecraft draws or applies them, so only
 * text reaches the frame, through Font.
 */
public class GuiGraphics {
  private final Minecraft minecraft;
  private final PoseStack pose = new PoseStack();
  private final MultiBufferSource.BufferSource bufferSource;

  public GuiGraphics(Minecraft mc, MultiBufferSource.BufferSource buffers) {
    this.minecraft = mc;
    this.bufferSource = buffers;
  }

  public PoseStack pose() { return pose; }
  public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
  public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
  public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
  /**
   * Does nothing here; Minecraft's flush ends the batch of the buffer source, drawing what was
   * queued.
   */
  public void flush() {}
  public void enableScissor(int x0, int y0, int x1, int y1) {}
  public void disableScissor() {}
  public void setColor(float r, float g, float b, float a) {}

  public void fill(int x0, int y0, int x1, int y1, int color) {}
  public void fill(int x0, int y0, int x1, int y1, int z, int color) {}
  public void fill(RenderType type, int x0, int y0, int x1, int y1, int color) {}
  public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {}
  public void renderOutline(int x, int y, int w, int h, int color) {}
  public void hLine(int x0, int x1, int y, int color) {}
  public void vLine(int x, int y0, int y1, int color) {}

  public int drawString(Font f, String s, int x, int y, int color) { return drawString(f, s, x, y, color, true); }
  public int drawString(Font f, String s, int x, int y, int color, boolean shadow) { return drawString(f, s, (float) x, y, color, shadow); }
  public int drawString(Font f, String s, float x, float y, int color, boolean shadow) {
    return s == null ? 0 : f.drawInBatch(s, x, y, color, shadow, pose.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
  }
  public int drawString(Font f, Component c, int x, int y, int color) { return drawString(f, c, x, y, color, true); }
  public int drawString(Font f, Component c, int x, int y, int color, boolean shadow) { return drawString(f, c.getString(), x, y, color, shadow); }
  public int drawString(Font f, FormattedCharSequence s, int x, int y, int color) { return drawString(f, s, x, y, color, true); }
  public int drawString(Font f, FormattedCharSequence s, int x, int y, int color, boolean shadow) { return drawString(f, s, (float) x, y, color, shadow); }
  public int drawString(Font f, FormattedCharSequence s, float x, float y, int color, boolean shadow) {
    return f.drawInBatch(s, x, y, color, shadow, pose.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
  }
  public void drawCenteredString(Font f, String s, int x, int y, int color) { drawString(f, s, x - f.width(s) / 2, y, color); }
  public void drawCenteredString(Font f, Component c, int x, int y, int color) { drawString(f, c, x - f.width(c) / 2, y, color); }
  public void drawCenteredString(Font f, FormattedCharSequence s, int x, int y, int color) { drawString(f, s, x - f.width(s) / 2, y, color); }

  public void blit(ResourceLocation tex, int x, int y, int u, int v, int w, int h) {}
  public void blit(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int tw, int th) {}
  public void blit(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uw, int vh, int tw, int th) {}
  public void renderItem(ItemStack stack, int x, int y) {}
  /**
   * Draws just the text at a fixed offset, with no background box and no keeping inside the screen
   * as Minecraft's tooltip does.
   */
  public void renderTooltip(Font f, Component c, int x, int y) { drawString(f, c, x + 12, y - 12, 0xFFFFFFFF); }

  // SRG names (1.20.1)
  public PoseStack m_280168_() { return pose(); }
  public MultiBufferSource.BufferSource m_280091_() { return bufferSource(); }
  public int m_280182_() { return guiWidth(); }
  public int m_280206_() { return guiHeight(); }
  public void m_280262_() { flush(); }
  public void m_280588_(int x0, int y0, int x1, int y1) { enableScissor(x0, y0, x1, y1); }
  public void m_280618_() { disableScissor(); }
  public void m_280509_(int x0, int y0, int x1, int y1, int color) { fill(x0, y0, x1, y1, color); }
  public void m_280024_(int x0, int y0, int x1, int y1, int top, int bottom) { fillGradient(x0, y0, x1, y1, top, bottom); }
  public void m_280637_(int x, int y, int w, int h, int color) { renderOutline(x, y, w, h, color); }
  public int m_280056_(Font f, String s, int x, int y, int color, boolean shadow) { return drawString(f, s, x, y, color, shadow); }
  public int m_280614_(Font f, Component c, int x, int y, int color, boolean shadow) { return drawString(f, c, x, y, color, shadow); }
  public int m_280649_(Font f, FormattedCharSequence s, int x, int y, int color, boolean shadow) { return drawString(f, s, x, y, color, shadow); }
  public void m_280653_(Font f, Component c, int x, int y, int color) { drawCenteredString(f, c, x, y, color); }
}
