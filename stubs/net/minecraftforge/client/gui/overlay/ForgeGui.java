// Stand-in for Forge's ForgeGui (net.minecraftforge.client.gui.overlay): the HUD as handed to overlays; its render runs the
// GUI pass of a frame (RenderGuiEvent Pre, each overlay in order between RenderGuiOverlayEvent Pre and Post, RenderGuiEvent Post).
package net.minecraftforge.client.gui.overlay;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeGui extends Gui {
    private final Minecraft minecraft;
    private final List<NamedGuiOverlay> overlays = new ArrayList<>();

    public ForgeGui(Minecraft mc) {
        super(mc);
        this.minecraft = mc;
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) overlays.add(v.type());
    }

    /** Host hook: the overlays in drawing order, as RegisterGuiOverlaysEvent left them. */
    public void setOverlays(List<NamedGuiOverlay> ordered) {
        overlays.clear();
        overlays.addAll(ordered);
    }

    @Override
    public void render(GuiGraphics g, float partial) {
        Window window = minecraft.getWindow();
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(window, g, partial))) return;
        int w = g.guiWidth(), h = g.guiHeight();
        for (NamedGuiOverlay overlay : overlays) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(window, g, partial, overlay))) continue;
            if (overlay.overlay() != null) overlay.overlay().render(this, g, partial, w, h);
            else vanilla(overlay, g, w, h);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, g, partial, overlay));
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(window, g, partial));
    }

    // The vanilla overlays that show text the HUD holds: the action bar and the title; the rest draw nothing.
    private void vanilla(NamedGuiOverlay overlay, GuiGraphics g, int w, int h) {
        if (overlay == VanillaGuiOverlay.RECORD_OVERLAY.type() && getOverlayMessage() != null) {
            g.drawCenteredString(minecraft.font, getOverlayMessage(), w / 2, h - 68, 0xFFFFFF);
        } else if (overlay == VanillaGuiOverlay.TITLE_TEXT.type() && getTitle() != null) {
            g.drawCenteredString(minecraft.font, getTitle(), w / 2, h / 2 - 30, 0xFFFFFF);
            Component sub = getSubtitle();
            if (sub != null) g.drawCenteredString(minecraft.font, sub, w / 2, h / 2 + 5, 0xFFFFFF);
        }
    }
}
