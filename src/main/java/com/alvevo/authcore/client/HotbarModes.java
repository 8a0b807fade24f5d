package com.alvevo.authcore.client;

import com.alvevo.authcore.toolkit.HotbarTakeover;
import com.alvevo.authcore.toolkit.Smooth;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shared handling for a mode that takes over the hotbar's upper slots.
 *
 * <p>A {@link Mode} is registered; it supplies what is drawn in the taken slots and what using
 * them does. Everything else here is common: toggling, selection, scrolling, the charge sweep and
 * the name label.
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class HotbarModes {
    private HotbarModes() {}

    /** What a registered mode answers when the takeover asks it to draw and to fire. */
    public interface Mode {
        /** Whether the mode can currently be used. */
        boolean available();

        /** Charge of item {@code index} (0-based among the taken slots), between 0 and 1, for the
         *  slot to fill up. */
        float sweep(int index);

        /** Draw {@code itemIndex} at ({@code x},{@code y}), faded by {@code alpha}. */
        void drawSlot(GuiGraphics g, int itemIndex, int x, int y, float alpha);

        /** The name line shown above the hotbar for the focused item, or null. */
        default Component label(int itemIndex) {
            return null;
        }

        /**
         * Key state on item {@code index}, 0-based among the taken slots: the key went down,
         * or was released.
         */
        void use(int index, boolean down);
    }

    private static HotbarTakeover takeover;
    private static Mode mode;
    private static final long LABEL_MS = 1500;
    private static final long LABEL_FADE_MS = 500;

    /** Sets the mode the takeover uses. */
    public static void register(Mode handler) {
        mode = handler;
    }

    private static HotbarTakeover takeover() {
        int keep = MenuConfig.get(MenuConfig.HOTBAR_KEEP);
        // The takeover is rebuilt only when the keep count changed and the old one is off and done
        // animating. A config change never cuts a live or animating takeover.
        if (takeover == null || (!takeover.on() && takeover.keep() != keep
                && !takeover.animating(System.currentTimeMillis()))) {
            takeover = new HotbarTakeover(keep);
        }
        return takeover;
    }

    /** Whether the takeover is active. */
    public static boolean active() {
        return mode != null && takeover != null && takeover.on();
    }

    /** The focused taken slot, 0-based, or -1 off the taken hotbar. */
    public static int selectedTaken() {
        return active() ? takeover.selectedTaken() : -1;
    }

    /**
     * Take the hotbar, or hand it back. Taking it needs the mode to be available and the client
     * not silenced.
     */
    public static void toggle() {
        Minecraft mc = Minecraft.m_91087_();
        HotbarTakeover tk = takeover();
        // takeover() runs before this check, so a takeover exists after the first toggle even when
        // it returns early.
        if (mode == null || mc.f_91074_ == null) return;
        if (!tk.on()) {
            // These conditions only gate switching on. Switching off is always allowed.
            if (!mode.available() || ClientQuiet.silenced()) return;
        }
        // end any held use before switching
        release();
        // The takeover gets the current vanilla slot, then decides which slot vanilla should hold.
        tk.toggle(System.currentTimeMillis(), mc.f_91074_.m_150109_().f_35977_);
        mc.f_91074_.m_150109_().f_35977_ = tk.vanillaSelected();
        // -1 makes the next tick restart the label timer for whatever slot is then focused.
        labelFor = -1;
    }

    /** Index of the vanilla hotbar key matching {@code key}, or -1 when inactive or not a hotbar key. */
    public static int hotbarKey(KeyMapping key) {
        if (!active()) return -1;
        KeyMapping[] hotbar = Minecraft.m_91087_().f_91066_.f_92056_;
        // At most the nine hotbar keys are matched.
        for (int i = 0; i < hotbar.length && i < 9; i++) {
            if (hotbar[i] == key) return i;
        }
        return -1;
    }

    /** Select by number key while the takeover is active. */
    public static void number(int vanillaSlot) {
        if (!active()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        takeover.select(vanillaSlot);
        mc.f_91074_.m_150109_().f_35977_ = takeover.vanillaSelected();
    }

    // 0-based taken item currently held down, or -1
    private static int using = -1;

    private static void release() {
        if (using >= 0 && mode != null) mode.use(using, false);
        using = -1;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no player, the held use and the takeover are forgotten, so the next world starts
        // fresh.
        if (mc.f_91074_ == null) {
            using = -1;
            takeover = null;
            return;
        }

        if (Keybinds.HOTBAR_MODE != null) {
            while (Keybinds.HOTBAR_MODE.m_90859_()) toggle();
        }
        if (!active()) return;

        if (ClientQuiet.silenced() || !mode.available()) {
            // the mode can't be used right now; hand the hotbar back
            toggle();
            return;
        }

        Inventory inventory = mc.f_91074_.m_150109_();
        if (inventory.f_35977_ != takeover.vanillaSelected()) {
            // vanilla changed the selection; follow it, then apply the takeover's slot
            takeover.select(inventory.f_35977_);
            inventory.f_35977_ = takeover.vanillaSelected();
        }

        int item = takeover.selectedTaken();
        // Held only on a taken slot, with no screen open and the use key down.
        boolean wantDown = item >= 0 && mc.f_91080_ == null && mc.f_91066_.f_92095_.m_90857_();
        // lifting the key or leaving the slot is reported as a release, so every press has an end
        if (using >= 0 && (!wantDown || item != using)) release();
        // Runs after the release above, so moving to another slot while holding ends the old use
        // and starts the new one in the same tick.
        if (wantDown && using < 0) {
            using = item;
            mode.use(item, true);
        }

        if (item != labelFor) {
            labelFor = item;
            labelAt = System.currentTimeMillis();
        }
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!active() || mc.f_91080_ != null || mc.f_91074_ == null || mc.f_91074_.m_5833_()) return;
        if (event.getScrollDelta() == 0) return;
        event.setCanceled(true);
        takeover.scroll(event.getScrollDelta() > 0 ? -1 : 1);
        mc.f_91074_.m_150109_().f_35977_ = takeover.vanillaSelected();
    }

    /** A use click on a taken slot is cancelled and does not swing. */
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem() || selectedTaken() < 0) return;
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    private static final float[] shownSweep = new float[9];
    private static long lastFrame = 0;
    private static int labelFor = -1;
    private static long labelAt = 0;

    @SubscribeEvent
    public static void onHud(RenderGuiOverlayEvent.Post event) {
        if (mode == null || takeover == null
                || event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        long now = System.currentTimeMillis();
        // dt is zero on the first frame and capped at 0.25 s, so easing does not jump after a
        // pause.
        float dt = lastFrame == 0 ? 0 : Math.min(0.25f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // lastFrame is updated before this return, so a long hidden stretch does not become one
        // large dt.
        if (!takeover.on() && !takeover.animating(now)) return;

        GuiGraphics gfx = event.getGuiGraphics();
        int screenW = event.getWindow().m_85445_();
        int screenH = event.getWindow().m_85446_();
        // The vanilla hotbar is 182 px wide and centred, with 20 px per slot and 22 px tall.
        int baseX = screenW / 2 - 91;
        int y = screenH - 22;

        // Only the taken slots, each drawn over vanilla's, so an untaken slot keeps
        // whatever is really in it.
        for (int slot = takeover.keep(); slot < 9; slot++) {
            float sy = takeover.slotScaleY(slot, now);
            int sx = baseX + 3 + slot * 20;
            int iy = y + 3;
            gfx.m_280168_().m_85836_();
            // Scales vertically about the slot centre (sx+8, iy+8). z=200 draws above vanilla's
            // slot.
            gfx.m_280168_().m_252880_(sx + 8, iy + 8, 200);
            // Floored so the scale is never exactly zero.
            gfx.m_280168_().m_85841_(1f, Math.max(0.001f, sy), 1f);
            gfx.m_280168_().m_252880_(-(sx + 8), -(iy + 8), 0);
            // draw the taken content only while the slot shows it
            if (takeover.showsTaken(slot, now)) {
                // cover vanilla's slot beneath
                gfx.m_280509_(sx - 1, iy - 1, sx + 17, iy + 17, 0xC0101018);
                int item = slot - takeover.keep();
                mode.drawSlot(gfx, item, sx, iy, 1f);
                // charge fill rising from the bottom, eased toward the mode's value
                shownSweep[slot] = Smooth.approach(shownSweep[slot], mode.sweep(item),
                        dt, 0.08f);
                // The slot is 16 px tall, so a shown sweep of 0.5 fills 8 px.
                int charge = Math.round(16 * shownSweep[slot]);
                if (charge > 0) {
                    gfx.m_280509_(sx, iy + 16 - charge, sx + 16, iy + 16, 0x60FFFFFF);
                }
            }
            gfx.m_280168_().m_85849_();
        }

        if (!takeover.on()) return;

        // only a taken slot earns the white box; the untaken ones keep a normal selection
        if (takeover.selectedTaken() >= 0) {
            gfx.m_280168_().m_85836_();
            // z=210 puts the box above slot contents drawn at 200.
            gfx.m_280168_().m_252880_(0, 0, 210);
            gfx.m_280637_(baseX + takeover.selected() * 20, y, 22, 22, 0xFFFFFFFF);
            gfx.m_280168_().m_85849_();
            drawLabel(gfx, screenW, screenH, now);
        }
    }

    private static void drawLabel(GuiGraphics gfx, int screenW, int screenH, long now) {
        Component text = mode.label(takeover.selectedTaken());
        long age = now - labelAt;
        if (text == null || age > LABEL_MS + LABEL_FADE_MS) return;
        // Fully opaque for 1500 ms, then fading over 500 ms. At age 1750 alpha is 0.5, so a = 128.
        float alpha = age < LABEL_MS ? 1f : 1f - (age - LABEL_MS) / (float) LABEL_FADE_MS;
        int a = Math.round(alpha * 255);
        if (a < 8) return;
        Font font = Minecraft.m_91087_().f_91062_;
        gfx.m_280614_(font, text, (screenW - font.m_92852_(text)) / 2, screenH - 59,
                (a << 24) | 0xFFFFFF, true);
    }
}
