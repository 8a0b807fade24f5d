// Stand-in for Forge's RegisterGuiOverlaysEvent (net.minecraftforge.client.event): mods add HUD overlays in order (mod bus); the host reads the order.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class RegisterGuiOverlaysEvent extends Event implements IModBusEvent {
    private final List<NamedGuiOverlay> ordered = new ArrayList<>();
    private String modId;

    public RegisterGuiOverlaysEvent() {
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) ordered.add(v.type());
    }

    /** Host hook: the mod whose bus the event is posted on next (its overlays are named in its namespace). */
    public void setModId(String modId) {
        this.modId = modId;
    }

    private ResourceLocation key(String id) {
        return new ResourceLocation(modId != null ? modId : FMLJavaModLoadingContext.get().getModId(), id);
    }

    private int indexOf(ResourceLocation other) {
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).id().equals(other)) return i;
        }
        throw new IllegalArgumentException("Attempted to order against an unregistered overlay: " + other);
    }

    public void registerBelowAll(String id, IGuiOverlay overlay) {
        ordered.add(0, new NamedGuiOverlay(key(id), overlay));
    }

    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        ordered.add(indexOf(other), new NamedGuiOverlay(key(id), overlay));
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        ordered.add(indexOf(other) + 1, new NamedGuiOverlay(key(id), overlay));
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        ordered.add(new NamedGuiOverlay(key(id), overlay));
    }

    /** Every overlay, bottom first, for the host's HUD pass. */
    public List<NamedGuiOverlay> getOrderedOverlays() {
        return ordered;
    }
}
