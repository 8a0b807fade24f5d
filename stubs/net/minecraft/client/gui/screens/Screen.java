// Stand-in for Minecraft's Screen (net.minecraft.client.gui.screens): opened by Minecraft.setScreen (init runs), keeps its widgets; nothing is drawn.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class Screen implements Renderable, GuiEventListener {
  protected final Component title, f_96539_;
  // Fields read under both names are kept in step by init(Minecraft, int, int).
  public int width, height, f_96543_, f_96544_;
  protected Minecraft minecraft, f_96541_;
  protected Font font, f_96547_;
  public final List<Renderable> renderables = new ArrayList<>();
  public final List<Renderable> f_169369_ = renderables;
  private final List<GuiEventListener> children = new ArrayList<>();

  protected Screen(Component title) {
    this.title = this.f_96539_ = title;
  }

  /** Called by Minecraft.setScreen: sets size and fields, clears widgets and runs the screen's init. */
  public final void init(Minecraft mc, int w, int h) {
    this.minecraft = this.f_96541_ = mc;
    this.font = this.f_96547_ = mc.font;
    this.width = this.f_96543_ = w;
    this.height = this.f_96544_ = h;
    clearWidgets();
    m_7856_();
    // Only the Post init event is fired; Forge's game also fires a cancelable Init.Pre before the
    // screen's own init.
    MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children, this::addEventWidget, this::removeWidget));
  }

  private void addEventWidget(GuiEventListener w) {
    if (w instanceof Renderable r) renderables.add(r);
    children.add(w);
  }


  // Hooks: the host calls the SRG name; by default it reaches the Mojang-named one.
  protected void init() {}
  protected void m_7856_() { init(); }
  public void tick() {}
  public void m_86600_() { tick(); }
  public void removed() {}
  public void m_7861_() { removed(); }
  public void onClose() { minecraft.setScreen(null); }
  public void m_7379_() { onClose(); }
  public boolean isPauseScreen() { return true; }
  public boolean m_7043_() { return isPauseScreen(); }
  public boolean shouldCloseOnEsc() { return true; }
  public boolean m_6913_() { return shouldCloseOnEsc(); }

  public void render(GuiGraphics g, int mx, int my, float partial) {
    for (Renderable r : renderables) r.m_88315_(g, mx, my, partial);
  }

  /**
   * Draws nothing here, whereas vanilla fills the screen with a darkened background.
   */
  public void renderBackground(GuiGraphics g) {}
  // 1.20.2+ form, for the version-B files
  public void renderBackground(GuiGraphics g, int mx, int my, float partial) { renderBackground(g); }
  public void m_280273_(GuiGraphics g) { renderBackground(g); }

  public boolean keyPressed(int key, int scan, int mods) {
    if (key == 256 && m_6913_()) {
      m_7379_();
      return true;
    }
    // Each child is offered the key in turn until one accepts it; vanilla hands it only to the
    // focused child.
    for (GuiEventListener c : children) if (c.m_7933_(key, scan, mods)) return true;
    return false;
  }

  public boolean mouseClicked(double x, double y, int button) {
    // The first child to accept the click stops the loop, but unlike vanilla no focus or dragging
    // state is set.
    for (GuiEventListener c : children) if (c.m_6375_(x, y, button)) return true;
    return false;
  }

  public Component getTitle() { return title; }
  public List<? extends GuiEventListener> children() { return children; }

  protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T w) {
    renderables.add(w);
    children.add(w);
    return w;
  }

  protected <T extends Renderable> T addRenderableOnly(T r) {
    renderables.add(r);
    return r;
  }

  protected <T extends GuiEventListener> T addWidget(T w) {
    children.add(w);
    return w;
  }

  protected void removeWidget(GuiEventListener w) {
    children.remove(w);
    if (w instanceof Renderable r) renderables.remove(r);
  }

  protected void clearWidgets() {
    renderables.clear();
    children.clear();
  }


  /**
   * These three always return false here; vanilla reads the live keyboard state.
   */
  public static boolean hasShiftDown() { return false; }
  public static boolean hasControlDown() { return false; }
  public static boolean hasAltDown() { return false; }
}
