// Stand-in for Minecraft's ClientboundPlayerCombatKillPacket (net.minecraft.network.protocol.game): "you died" with the death message (plain data).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerCombatKillPacket implements Packet<ClientGamePacketListener> {
  private final int playerId;
  private final Component message;

  public ClientboundPlayerCombatKillPacket(int playerId, Component message) { this.playerId = playerId; this.message = message; }

  public int getPlayerId() { return playerId; }
  public Component getMessage() { return message; }
  @Override public void write(FriendlyByteBuf buf) { buf.writeVarInt(playerId); buf.writeUtf(message.getString()); }
  /**
   * Empty here; Minecraft's packet passes itself to the listener's combat-kill handler.
   */
  @Override public void handle(ClientGamePacketListener listener) {}
}
