// Stand-in for Minecraft's ToastComponent (net.minecraft.client.gui.components.toasts): no toasts are shown.
package net.minecraft.client.gui.components.toasts;

public class ToastComponent {
  public void clear() {}
  public void m_94919_() { clear(); }
}
