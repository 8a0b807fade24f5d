// Stand-in for Minecraft's DeathScreen (net.minecraft.client.gui.screens): the death menu with its respawn and title-screen buttons.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
  private final Component causeOfDeath;
  private final boolean hardcore;

  public DeathScreen(Component cause, boolean hardcore) {
    super(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
    this.causeOfDeath = cause;
    this.hardcore = hardcore;
  }

  @Override
  protected void init() {
    addRenderableWidget(Button.builder(Component.translatable(hardcore ? "deathScreen.spectate" : "deathScreen.respawn"), b -> {
      minecraft.player.respawn();
      b.active = false;
    }).bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
    // The stand-in has no title screen to leave for.
    addRenderableWidget(Button.builder(Component.translatable("deathScreen.titleScreen"), b -> {})
        .bounds(width / 2 - 100, height / 4 + 96, 200, 20).build());
  }

  @Override
  public boolean shouldCloseOnEsc() { return false; }

  @Override
  public boolean isPauseScreen() { return false; }
}
