// Stand-in for Minecraft's Packet (net.minecraft.network.protocol): a message to a packet listener.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
  void write(FriendlyByteBuf buf);
  void handle(T listener);
}
