// Stand-in for Minecraft's LocalPlayer (net.minecraft.client.player): the client's own player (same UUID/name as the server's); messages go to the Gui.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
  protected final Minecraft minecraft;
  public final ClientPacketListener connection, f_108617_;
  public Input input = new Input(), f_108618_ = input;

  public LocalPlayer(Minecraft mc, ClientLevel level, ClientPacketListener connection) {
    super(level, connection.getLocalGameProfile());
    this.minecraft = mc;
    this.connection = this.f_108617_ = connection;
  }

  public void displayClientMessage(Component message, boolean actionBar) {
    if (actionBar) minecraft.gui.setOverlayMessage(message, false);
    else minecraft.gui.getChat().addMessage(message);
  }

  public void sendSystemMessage(Component message) { minecraft.gui.getChat().addMessage(message); }

  public boolean isLocalPlayer() { return true; }

  /** The death screen's respawn button: asks the server to respawn this player. */
  public void respawn() { connection.respawnSink.run(); }
}
