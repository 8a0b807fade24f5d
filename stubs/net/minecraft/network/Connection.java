// Stand-in for Minecraft's Connection (net.minecraft.network): a player's network connection (plain; the stand-in passes messages in-process).
package net.minecraft.network;

public class Connection {
  public Connection() {}
}
