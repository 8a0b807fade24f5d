// Stand-in for Minecraft's ReceivingLevelScreen (net.minecraft.client.gui.screens): shown while a new level arrives; the
// stand-in's level arrives whole with the next delivery, so it closes on its second tick.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
  private int ticks;

  public ReceivingLevelScreen() { super(Component.empty()); }

  @Override
  public void tick() {
    if (++ticks >= 2 && minecraft.player != null && minecraft.level != null) onClose();
  }

  @Override
  public boolean shouldCloseOnEsc() { return false; }

  @Override
  public boolean isPauseScreen() { return false; }
}
