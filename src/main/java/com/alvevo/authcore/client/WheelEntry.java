package com.alvevo.authcore.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.network.chat.Component;

/**
 * Draws a wheel entry's name plate on the tooltip background; the border
 * is tinted from the entry's colour when chosen and fixed otherwise.
 */
public final class WheelEntry {
    private static final int BACKGROUND = 0xF0100010;

    private WheelEntry() {
    }

    public static void draw(GuiGraphics g, Font font, int x, int y, int w, int h,
                            Component name, int rgb, boolean chosen, boolean over) {
        // The plate is 8 pixels tall, inset 4 pixels on each side and centred vertically. For h =
        // 20, by is y + 6.
        int bw = w - 8, bh = 8, bx = x + 4, by = y + (h - bh) / 2;
        int top, bottom;
        if (chosen) {
            top = mix(rgb, 0xFFFFFF, .15f);
            bottom = mix(rgb, 0x000000, .5f);
        } else if (over) {
            top = 0xFF5000FF;
            bottom = 0xFF28007F;
        } else {
            top = 0xFF381878;
            bottom = 0xFF1E0E40;
        }
        // the default tooltip chrome, passed its two gradient stops
        TooltipRenderUtil.renderTooltipBackground(g, bx, by, bw, bh, 0, BACKGROUND, BACKGROUND, top, bottom);

        // full colour when chosen or hovered, greyed otherwise
        int color = chosen || over ? 0xFF000000 | rgb : mix(rgb, 0x6E6E6E, .6f);
        g.drawString(font, name, bx + (bw - font.width(name)) / 2, by, color, true);
    }

    /**
     * Blends each of the three colour channels f of the way from a to b, rounded. Input alpha is
     * ignored and the result is always opaque. Example: channel 0x80 toward 0xFF at .15 gives 147.
     */
    static int mix(int a, int b, float f) {
        int out = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int ca = a >> shift & 0xFF, cb = b >> shift & 0xFF;
            out |= Math.round(ca + (cb - ca) * f) << shift;
        }
        return out;
    }
}
