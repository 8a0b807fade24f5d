/*
 * Lets the player place the ability bar by dragging it, change its scale with the mouse wheel,
 * cycle its style with Tab, clear free placement with R and close with Enter. While no drag is
 * held, the bar's position comes from AbilityBarOverlay for the current screen size and slot
 * count. A press inside the bar starts a drag that moves a local copy of the position. Only the
 * release writes the result to MenuConfig, so rendering and hit testing read the same origin
 * throughout.
 */
package com.alvevo.authcore.client;

import com.alvevo.authcore.AuthNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Position the ability bar by dragging it. */
public class HudEditScreen extends Screen {
    /**
     * Shown again when this screen closes.
     */
    private final Screen parent;
    private boolean dragging;
    /**
     * Cursor offset inside the bar at the moment of the press, so the bar does not jump to put its
     * corner under the cursor.
     */
    private int grabX;
    private int grabY;
    /**
     * Top-left of the bar during a drag, already clamped to the screen.
     */
    private int dragX;
    private int dragY;

    public HudEditScreen(Screen parent) {
        super(Component.m_237115_("reauthcore.gospel.hud_edit"));
        this.parent = parent;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** The synced slots, or sample slots when none are synced, so there is always a bar to place. */
    private static List<AuthNetwork.Slot> slots() {
        // Synced slots are returned as they are; otherwise a new list of four samples is built on
        // each call.
        List<AuthNetwork.Slot> real = ClientSlots.slots();
        if (!real.isEmpty()) return real;
        List<AuthNetwork.Slot> sample = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            sample.add(new AuthNetwork.Slot("reauthcore.gospel.sample_move",
                    i == 2 ? 100 : 0, 200));
        }
        return sample;
    }

    /**
     * Everything below calls this, so drawing, hit testing and the drag all agree on where the bar
     * is.
     */
    private int[] origin() {
        return dragging
                ? new int[]{dragX, dragY}
                : AbilityBarOverlay.origin(f_96543_, f_96544_, slots().size());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        List<AuthNetwork.Slot> slots = slots();
        int[] at = origin();
        int[] on = AbilityBarOverlay.screenSize(slots.size());

        // Half-open bounds: the right and bottom edges lie outside the bar.
        boolean over = mouseX >= at[0] && mouseX < at[0] + on[0]
                && mouseY >= at[1] && mouseY < at[1] + on[1];
        // The frame sits two pixels outside the bar, fully opaque while hovered or dragged and
        // half-transparent otherwise.
        g.m_280637_(at[0] - 2, at[1] - 2, on[0] + 4, on[1] + 4,
                dragging || over ? 0xFFE6DCC0 : 0x80E6DCC0);

        AbilityBarOverlay.draw(g, f_96541_, slots, at[0], at[1]);

        int y = 18;
        for (String key : new String[]{"reauthcore.gospel.hud_edit.drag",
                "reauthcore.gospel.hud_edit.wheel",
                "reauthcore.gospel.hud_edit.keys"}) {
            g.m_280653_(f_96547_, Component.m_237115_(key), f_96543_ / 2, y, 0xFFE6DCC0);
            y += 11;
        }
        g.m_280653_(f_96547_, Component.m_237110_("reauthcore.gospel.hud_edit.now",
                        MenuConfig.get(MenuConfig.HUD_SCALE),
                        MenuConfig.get(MenuConfig.BAR_STYLE).name()),
                f_96543_ / 2, y + 4, 0xFF8A7B66);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int[] at = origin();
        int[] on = AbilityBarOverlay.screenSize(slots().size());
        // Only a left press inside the bar starts a drag; any other press goes to the base screen.
        if (button == 0 && mouseX >= at[0] && mouseX < at[0] + on[0]
                && mouseY >= at[1] && mouseY < at[1] + on[1]) {
            dragging = true;
            // With the bar at (100, 50) and a press at (130, 60), the grab is (30, 10); moving to
            // (200, 90) then puts the bar at (170, 80).
            grabX = (int) mouseX - at[0];
            grabY = (int) mouseY - at[1];
            dragX = at[0];
            dragY = at[1];
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        if (!dragging) return super.m_7979_(mouseX, mouseY, button, dx, dy);
        int[] on = AbilityBarOverlay.screenSize(slots().size());
        // Clamped so the whole bar stays on screen; if the bar is wider than the screen, min goes
        // negative and max pins it at 0.
        dragX = Math.max(0, Math.min(f_96543_ - on[0], (int) mouseX - grabX));
        dragY = Math.max(0, Math.min(f_96544_ - on[1], (int) mouseY - grabY));
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (!dragging) return super.m_6348_(mouseX, mouseY, button);
        dragging = false;
        int[] on = AbilityBarOverlay.screenSize(slots().size());
        // stored as permille of the free room, so the bar keeps its relative place on a
        // different resolution
        MenuConfig.set(MenuConfig.BAR_X, permille(dragX, f_96543_ - on[0]));
        MenuConfig.set(MenuConfig.BAR_Y, permille(dragY, f_96544_ - on[1]));
        MenuConfig.set(MenuConfig.BAR_FREE, true);
        return true;
    }

    /**
     * For example 170 in 400 pixels of room gives 425; with no room left the result is 0.
     */
    private static int permille(int at, int room) {
        return room <= 0 ? 0 : Math.max(0, Math.min(1000, Math.round(at * 1000f / room)));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Signum makes any wheel delta a single step of 10, and a zero delta leaves the scale
        // unchanged.
        int next = MenuConfig.get(MenuConfig.HUD_SCALE) + (int) Math.signum(delta) * 10;
        MenuConfig.set(MenuConfig.HUD_SCALE, Math.max(50, Math.min(150, next)));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 258) { // tab
            MenuConfig.BarStyle[] styles = MenuConfig.BarStyle.values();
            // Modulo wraps from the last style back to the first.
            MenuConfig.set(MenuConfig.BAR_STYLE,
                    styles[(MenuConfig.get(MenuConfig.BAR_STYLE).ordinal() + 1) % styles.length]);
            return true;
        }
        if (keyCode == 82) { // r
            // Only the flag is cleared; the stored BAR_X and BAR_Y values stay as they were.
            MenuConfig.set(MenuConfig.BAR_FREE, false);
            return true;
        }
        if (keyCode == 257) { // enter
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
}
