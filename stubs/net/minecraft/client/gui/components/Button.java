// Stand-in for Minecraft's Button (net.minecraft.client.gui.components): a widget that runs its OnPress when clicked; with the builder.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Left clicks run the OnPress handed in by Builder; unlike Minecraft's Builder, this one sets no
 * tooltip or narration.
 */
public class Button extends AbstractWidget {
  protected final OnPress onPress;

  protected Button(int x, int y, int w, int h, Component message, OnPress onPress) {
    super(x, y, w, h, message);
    this.onPress = onPress;
  }

  public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

  public void onPress() { onPress.onPress(this); }

  public void onClick(double mx, double my) { onPress(); }



  public interface OnPress {
    void onPress(Button b);
  }

  public static class Builder {
    private final Component message;
    private final OnPress onPress;
    private int x, y, width = 150, height = 20;

    public Builder(Component message, OnPress onPress) {
      this.message = message;
      this.onPress = onPress;
    }

    public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
    public Builder width(int w) { this.width = w; return this; }
    public Builder size(int w, int h) { this.width = w; this.height = h; return this; }
    public Builder bounds(int x, int y, int w, int h) { return pos(x, y).size(w, h); }
    public Button build() { return new Button(x, y, width, height, message, onPress); }

  }
}
