// Stand-in for Minecraft's ChatType (net.minecraft.network.chat): the kind of a chat message, bound to a sender name (plain data).
package net.minecraft.network.chat;

public class ChatType {
  public ChatType() {}

  public record Bound(ChatType chatType, Component name, Component targetName) {}
}
