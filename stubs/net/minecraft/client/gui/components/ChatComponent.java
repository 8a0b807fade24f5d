// Stand-in for Minecraft's ChatComponent (net.minecraft.client.gui.components): keeps the received lines and prints each to stdout.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
  private final List<Component> messages = new ArrayList<>();

  public ChatComponent(Minecraft mc) {}

  public void addMessage(Component msg) {
    messages.add(msg);
    System.out.println("[chat] " + msg.getString());
  }

  public List<Component> getMessages() { return messages; }
  public void clearMessages(boolean history) { messages.clear(); }

  // SRG names (1.20.1)
}
