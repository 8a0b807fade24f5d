package com.alvevo.authcore.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The gospel book cover, drawn entirely with GUI fills.
 */
public final class GospelArt {
    private GospelArt() {}

    static final int LEATHER = 0xFF141213;
    static final int EDGE = 0xFF080707;
    static final int PANEL = 0xFF0E0D0E;
    static final int LINE = 0xFF5A5558;
    static final int LOBE = 0xFF252224;
    static final int DOT = 0xFF4E494C;
    static final int PLAQUE = 0xFF5E595C;
    static final int SPINE = 0xFF0F0E0F;
    static final int BAND = 0xFF2E2A2D;

    /** Draw a book cover filling {@code (x, y, w, h)}, the spine on the left. */
    public static void cover(GuiGraphics g, int x, int y, int w, int h) {
        // board
        g.m_280509_(x, y, x + w, y + h, LEATHER);
        // outline
        g.m_280637_(x, y, w, h, EDGE);

        // spine on the left, with a few raised bands
        int spine = Math.max(3, w / 12);
        // The spine is at least 3 px wide. A 120 px cover gets 120/12 = 10.
        g.m_280509_(x, y, x + spine, y + h, SPINE);
        for (float at : new float[]{0.18f, 0.38f, 0.62f, 0.82f}) {
            int by = y + (int) (h * at);
            // Bands are at least 1 px tall, since h/60 is 0 below 60.
            g.m_280509_(x, by, x + spine, by + Math.max(1, h / 60), BAND);
        }

        // The same margin of max(2, w/14) is left on both sides of the face. At w=120 it is 8 px.
        int fx = x + spine + Math.max(2, w / 14);
        int fw = (x + w - Math.max(2, w / 14)) - fx;

        // top and bottom panels
        panel(g, fx, y + (int) (h * 0.06f), fw, (int) (h * 0.17f));
        panel(g, fx, y + (int) (h * 0.77f), fw, (int) (h * 0.17f));

        // centrepiece: two lobes joined by a bar, with a plaque between
        int cx = fx + fw / 2;
        // The radius is limited by both 20% of the face width and 14% of the height, and is never
        // below 3.
        int r = Math.max(3, (int) Math.min(fw * 0.2f, h * 0.14f));
        int left = cx - (int) (fw * 0.26f);
        int right = cx + (int) (fw * 0.26f);
        int py = y + h / 2;
        disc(g, left, py, r, LOBE);
        disc(g, right, py, r, LOBE);
        // bar joining the lobes
        g.m_280509_(left, py - (int) (r * 0.62f), right, py + (int) (r * 0.62f), LOBE);
        int dot = Math.max(1, r / 8);
        disc(g, left + (int) (r * 0.5f), py - (int) (r * 0.2f), dot, DOT);
        disc(g, right - (int) (r * 0.5f), py + (int) (r * 0.2f), dot, DOT);

        // the plaque, its corners notched in and stepped out
        int half = Math.max(2, (int) (r * 0.48f));
        g.m_280509_(cx - half, py - half, cx + half, py + half, PLAQUE);
        int cut = Math.max(1, half / 3);
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                // The inner square cuts each plaque corner back to the lobe colour. The outer
                // square steps one cut diagonally outward in plaque colour.
                int qx = sx < 0 ? cx - half : cx + half - cut;
                int qy = sy < 0 ? py - half : py + half - cut;
                g.m_280509_(qx, qy, qx + cut, qy + cut, LOBE);
                int ox = sx < 0 ? cx - half - cut : cx + half;
                int oy = sy < 0 ? py - half - cut : py + half;
                g.m_280509_(ox, oy, ox + cut, oy + cut, PLAQUE);
            }
        }
    }

    /** A panel: filled body with an outline inset from the edge. */
    private static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, PANEL);
        // Inset at least 1, so a short panel still has its outline clear of the edge.
        int inset = Math.max(1, h / 6);
        // outline inset from the edge, one pixel wide
        g.m_280637_(x + inset, y + inset, w - inset * 2, h - inset * 2, LINE);
    }

    /** A filled disc, drawn as stacked scanlines. */
    static void disc(GuiGraphics g, int cx, int cy, int r, int colour) {
        for (int dy = -r; dy <= r; dy++) {
            // The half-width truncates. The +1 is needed because the fill's right edge is
            // exclusive, so at r=3 the middle row spans 7 px.
            int dx = (int) Math.sqrt(r * r - dy * dy);
            g.m_280509_(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, colour);
        }
    }
}
