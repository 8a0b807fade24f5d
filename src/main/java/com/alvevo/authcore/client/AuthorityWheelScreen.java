package com.alvevo.authcore.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.alvevo.authcore.AuthNetwork;
import com.alvevo.authcore.api.Authority;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * One layer of a soul, as a thing you click rather than a thing with a number on it.
 *
 * <p>It lists every layer you carry, the virtues included; a null entry stands for the
 * virtues.
 */
public class AuthorityWheelScreen extends Screen {

    private static final int WEDGE_WIDTH = 96;
    private static final int WEDGE_HEIGHT = 22;
    private static final int RADIUS = 46;
    private static final int GAP = 16;
    private static final int DARK = 0xFF3A3448;

    /**
     * Taken once when the screen opens. A later sync replaces the list in ClientMadness and does
     * not change this one, so the indices sent on click are positions in this list.
     */
    private final List<Authority> entries = ClientMadness.wheel();
    private int hovered = -1;

    public AuthorityWheelScreen() {
        super(Component.m_237119_());
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Far enough round that the wedges cannot touch.
     *
     * <p>The radius grows with the number of entries (never below {@link #RADIUS}), so
     * that neighbouring wedges sit about a wedge's width and a {@link #GAP} apart.
     */
    private int radius() {
        int n = Math.max(2, entries.size());
        // Neighbouring centres on a circle of radius r are 2r·sin(π/n) apart. For n = 4 that gives
        // 112 / 1.414 ≈ 79.2, which rounds up to 80. The floor of 2 keeps one entry from dividing
        // by sin(π) ≈ 0 and no entries from dividing by zero.
        double needed = (WEDGE_WIDTH + GAP) / (2.0 * Math.sin(Math.PI / n));
        return (int) Math.max(RADIUS, Math.ceil(needed));
    }

    /** The top-left corner of wedge {@code i}, spread round the rim, top first. */
    private int[] wedgeAt(int i) {
        // Starting at -π/2 puts entry 0 straight above the centre, because screen y grows
        // downward. The division by size is safe because this is only called from inside the
        // render loop.
        double theta = -Math.PI / 2 + i * (2 * Math.PI / entries.size());
        int r = radius();
        return new int[] {
                (int) (f_96543_ / 2 + Math.cos(theta) * r) - WEDGE_WIDTH / 2,
                (int) (f_96544_ / 2 + Math.sin(theta) * r * 0.72) - WEDGE_HEIGHT / 2
        };
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int mods) {
        // pressing the bind again closes the wheel without choosing
        if (Keybinds.AUTHORITY_WHEEL != null && Keybinds.AUTHORITY_WHEEL.isActiveAndMatches(
                InputConstants.m_84827_(key, scanCode))) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scanCode, mods);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Reset every frame, so a click acts on whatever wedge was under the mouse in the last
        // frame drawn.
        hovered = -1;
        for (int i = 0; i < entries.size(); i++) {
            Authority a = entries.get(i);
            int[] at = wedgeAt(i);
            int x0 = at[0], y0 = at[1], x1 = x0 + WEDGE_WIDTH, y1 = y0 + WEDGE_HEIGHT;
            boolean over = mouseX >= x0 && mouseX <= x1 && mouseY >= y0 && mouseY <= y1;
            if (over) hovered = i;
            boolean active = i == ClientMadness.active();
            int colour = 0xFF000000 | (a == null ? 0xE8D8A0 : a.hudColour());

            g.m_280509_(x0, y0, x1, y1, over ? 0xE0201038 : 0xB0100818);
            if (active) g.m_280509_(x0, y1 - 2, x1, y1, colour);
            // the lamp, unlit when not the active layer
            int lamp = x0 + 7, lampY = y0 + WEDGE_HEIGHT / 2;
            g.m_280509_(lamp - 2, lampY - 2, lamp + 2, lampY + 2, active ? colour : DARK);
            Component label = Component.m_237115_(a == null ? "reauthcore.wheel.virtues" : a.nameKey());
            g.m_280614_(f_96547_, label, x0 + 16, lampY - 4,
                    active || over ? colour : 0xFF8A8298, false);
        }
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A click outside every wedge falls through and does not close the wheel.
        if (hovered < 0) return super.m_6375_(mouseX, mouseY, button);
        AuthNetwork.requestSelect(hovered);
        m_7379_();
        return true;
    }
}
