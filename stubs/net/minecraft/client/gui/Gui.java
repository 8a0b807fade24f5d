// Stand-in for Minecraft's Gui (net.minecraft.client.gui): the in-game HUD's state; chat and action-bar lines print to stdout.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/**
 * Tracks HUD text and timers without drawing anything; render is empty, and each action-bar, title
 * and subtitle line is printed to stdout, which Minecraft's Gui does not do.
 */
public class Gui {
  private final Minecraft minecraft;
  private final ChatComponent chat;
  private Component overlayMessage, title, subtitle;
  private int overlayTime, titleTime;
  private int tickCount;

  public Gui(Minecraft mc) {
    this.minecraft = mc;
    this.chat = new ChatComponent(mc);
  }

  public void tick(boolean paused) {
    if (!paused) tickCount++;
    if (overlayTime > 0) overlayTime--;
    if (titleTime > 0 && --titleTime == 0) { title = null; subtitle = null; }
  }

  /** The HUD's pass of a frame; Forge's ForgeGui (the game's HUD) runs the overlays. */
  public void render(GuiGraphics g, float partial) {}

  public ChatComponent getChat() { return chat; }

  public void setOverlayMessage(Component msg, boolean animate) {
    overlayMessage = msg;
    overlayTime = 60;
    System.out.println("[actionbar] " + msg.getString());
  }

  public Component getOverlayMessage() { return overlayTime > 0 ? overlayMessage : null; }

  public void setTitle(Component t) {
    title = t;
    titleTime = 70;
    System.out.println("[title] " + t.getString());
  }

  public void setSubtitle(Component t) {
    subtitle = t;
    System.out.println("[subtitle] " + t.getString());
  }

  public void setTimes(int in, int stay, int out) { titleTime = in + stay + out; }
  public void clear() { title = null; subtitle = null; titleTime = 0; }
  public Component getTitle() { return titleTime > 0 ? title : null; }
  public Component getSubtitle() { return titleTime > 0 ? subtitle : null; }
  public int getGuiTicks() { return tickCount; }

  // SRG names (1.20.1)
  public void m_93063_(Component msg, boolean animate) { setOverlayMessage(msg, animate); }
}
