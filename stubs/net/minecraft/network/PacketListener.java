// Stand-in for Minecraft's PacketListener (net.minecraft.network): receiver of packets.
package net.minecraft.network;

public interface PacketListener {}
