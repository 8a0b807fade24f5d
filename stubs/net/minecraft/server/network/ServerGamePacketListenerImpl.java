// Stand-in for Minecraft's ServerGamePacketListenerImpl (net.minecraft.server.network): a player's connection-less link.
package net.minecraft.server.network;

import java.util.function.BiConsumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
  /** Where vanilla packets sent to a player go; the launcher may hand them to the client. Default: dropped. */
  public static BiConsumer<ServerPlayer, Packet<?>> PACKET_SINK = (p, packet) -> { };

  public final ServerPlayer player;

  public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

  public void send(Packet<?> packet) { PACKET_SINK.accept(player, packet); }
  /** Moves the player (the server side of a teleport). */
  public void teleport(double x, double y, double z, float yRot, float xRot) { player.moveTo(x, y, z, yRot, xRot); }
  public void m_9774_(double x, double y, double z, float yRot, float xRot) { teleport(x, y, z, yRot, xRot); }
}
