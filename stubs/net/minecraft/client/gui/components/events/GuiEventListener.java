// Stand-in for Minecraft's GuiEventListener (net.minecraft.client.gui.components.events): input hooks, all defaulting to "not handled".
package net.minecraft.client.gui.components.events;

/**
 * Input hooks default to reporting events unhandled unless overridden.
 */
public interface GuiEventListener {
  default boolean mouseClicked(double x, double y, int button) { return false; }
  default boolean mouseReleased(double x, double y, int button) { return false; }
  default boolean mouseDragged(double x, double y, int button, double dx, double dy) { return false; }
  default boolean mouseScrolled(double x, double y, double delta) { return false; }
  default boolean keyPressed(int key, int scan, int mods) { return false; }
  default boolean keyReleased(int key, int scan, int mods) { return false; }
  default boolean charTyped(char c, int mods) { return false; }
  default boolean isMouseOver(double x, double y) { return false; }
  /**
   * Minecraft leaves both focus methods abstract; here changes are dropped and isFocused is false.
   */
  default void setFocused(boolean focused) {}
  default boolean isFocused() { return false; }

  // SRG names (1.20.1): the host calls these; they reach the Mojang-named ones unless overridden
  default boolean m_6375_(double x, double y, int button) { return mouseClicked(x, y, button); }
  default boolean m_6348_(double x, double y, int button) { return mouseReleased(x, y, button); }
  default boolean m_7979_(double x, double y, int button, double dx, double dy) { return mouseDragged(x, y, button, dx, dy); }
  default boolean m_6050_(double x, double y, double delta) { return mouseScrolled(x, y, delta); }
  default boolean m_7933_(int key, int scan, int mods) { return keyPressed(key, scan, mods); }
}
