// Stand-in for Minecraft's DeathScreen (net.minecraft.client.gui.screens).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
  private final Component causeOfDeath;
  private final boolean hardcore;

  public DeathScreen(Component cause, boolean hardcore) {
    super(Component.translatable("deathScreen.title"));
    this.causeOfDeath = cause;
    this.hardcore = hardcore;
  }
}
