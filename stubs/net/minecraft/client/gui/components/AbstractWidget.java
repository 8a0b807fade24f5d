// Stand-in for Minecraft's AbstractWidget (net.minecraft.client.gui.components): a rectangle with a message, active/visible flags; drawn as its message.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * A rectangle with a message and flags; render draws only the message text, centred, where
 * Minecraft also draws the widget's background, and a left click runs onClick without the click
 * sound Minecraft plays.
 */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
  protected int width, height;
  private int x, y;
  private Component message;
  public boolean active = true, visible = true;
  protected float alpha = 1f;
  private boolean focused;

  public AbstractWidget(int x, int y, int w, int h, Component message) {
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
    this.message = message;
  }

  public int getX() { return x; }
  public int getY() { return y; }
  public void setX(int x) { this.x = x; }
  public void setY(int y) { this.y = y; }
  public void setPosition(int x, int y) { this.x = x; this.y = y; }
  public int getWidth() { return width; }
  public int getHeight() { return height; }
  public void setWidth(int w) { width = w; }
  public Component getMessage() { return message; }
  public void setMessage(Component m) { message = m; }
  public void setAlpha(float a) { alpha = a; }
  public boolean isActive() { return visible && active; }
  public void setFocused(boolean f) { focused = f; }
  public boolean isFocused() { return focused; }

  public boolean isMouseOver(double mx, double my) {
    return isActive() && mx >= x && my >= y && mx < x + width && my < y + height;
  }

  public boolean mouseClicked(double mx, double my, int button) {
    if (button == 0 && isMouseOver(mx, my)) {
      onClick(mx, my);
      return true;
    }
    return false;
  }

  public void onClick(double mx, double my) {}

  /** Draws the widget's message centred on it while visible (the only thing a frame keeps of a widget). */
  public void render(GuiGraphics g, int mx, int my, float partial) {
    if (!visible) return;
    int a = Math.max(4, Math.round(alpha * 255)) << 24;
    g.drawCenteredString(net.minecraft.client.Minecraft.getInstance().font, message, x + width / 2, y + (height - 8) / 2, a | 0xFFFFFF);
  }

  // SRG names (1.20.1)
}
