// Stand-in for Minecraft's PauseScreen (net.minecraft.client.gui.screens).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
  /**
   * The showMenu flag is ignored and no buttons are added, unlike vanilla.
   */
  public PauseScreen(boolean showMenu) { super(Component.translatable("menu.game")); }
}
