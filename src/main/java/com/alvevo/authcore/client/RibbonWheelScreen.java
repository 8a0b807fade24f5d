/*
 * Draws the authority wheel as a fan of coloured ribbons rising from a book, and turns a click on
 * a ribbon into a selection request. Each frame, render finds the ribbon under the pointer, eases
 * every ribbon's pull toward or away from it, then paints the ribbons, the book over their roots,
 * and the name plates on top. Ribbon geometry comes from angle, unfolded and the per-ribbon pull,
 * which tip combines. Drawing and hit testing both use that same tip, so the ribbon that is
 * clicked is the one that is drawn.
 */
package com.alvevo.authcore.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alvevo.authcore.AuthNetwork;
import com.alvevo.authcore.api.Authority;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * The authority wheel, drawn as a book.
 *
 * <p>Each authority is a ribbon marking a page. The ribbon has the authority's own colour.
 */
public class RibbonWheelScreen extends Screen {
    private static final int PAGES = 0xFFE6DBC1;
    private static final int BLOOD = 0xFFA3101C;
    private static final int TEXT = 0xFFF2E6CC;
    private static final int PLATE = 0xE0100C0E;

    /**
     * The fan's total spread in degrees, so ribbons run from -75 to 75 with 0 straight up.
     */
    private static final float SPAN = 150.0F;
    private static final float LENGTH = 92.0F;
    private static final float WIDTH = 13.0F;
    /**
     * Ribbon i starts unfolding i * 45 ms after the screen opens and takes 160 ms, measured on the
     * same clock as opened.
     */
    private static final float STAGGER = 45.0F;
    private static final float UNFOLD = 160.0F;

    private final List<Authority> entries = ClientMadness.wheel();
    private final long opened = Util.m_137550_();
    /**
     * How far each ribbon is pulled toward the pointer, 0 to 1, indexed like entries.
     */
    private final float[] pulled;
    private long lastFrame = Util.m_137550_();
    private int hovered = -1;

    public RibbonWheelScreen() {
        super(Component.m_237119_());
        this.pulled = new float[entries.size()];
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private float cx() {
        return this.f_96543_ / 2.0F;
    }

    private float cy() {
        return this.f_96544_ / 2.0F + 40.0F;
    }

    private float angle(int i) {
        if (entries.size() == 1) {
            return 0.0F;
        }
        // Spread evenly from end to end: with three entries the angles are -75, 0 and 75. The size
        // check above keeps this from dividing by zero.
        return -SPAN / 2.0F + SPAN * i / (entries.size() - 1);
    }

    /** How far out this ribbon has unfolded, 0 to 1. The entrance animation. */
    private float unfolded(int i) {
        float t = (Util.m_137550_() - opened - i * STAGGER) / UNFOLD;
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        // Cubic ease-out: ribbon 2 at 170 ms has t = (170 - 90) / 160 = 0.5, which gives 0.875.
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    }

    private float[] tip(int i) {
        double rad = Math.toRadians(angle(i));
        // A fully pulled ribbon reaches 106 instead of 92. The whole length scales with the
        // unfold, so a tip starts at the root.
        float length = (LENGTH + 14.0F * pulled[i]) * unfolded(i);
        return new float[] {
            cx() + (float) Math.sin(rad) * length,
            cy() - 30.0F - (float) Math.cos(rad) * length
        };
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = Util.m_137550_();
        // Seconds since the last frame, capped at 0.1 so that a stall does not snap the ribbons.
        float dt = Math.min(0.1F, (now - this.lastFrame) / 1000.0F);
        this.lastFrame = now;

        // The ribbon under the pointer pulls out toward it.
        this.hovered = ribbonAt(mouseX, mouseY);
        for (int i = 0; i < entries.size(); i++) {
            float want = i == hovered ? 1.0F : 0.0F;
            // Frame-rate independent easing with a 0.08 s time constant: at dt = 0.016 each frame
            // closes about 18% of the gap.
            this.pulled[i] += (want - this.pulled[i]) * (1.0F - (float) Math.exp(-dt / 0.08F));
        }

        for (int i = 0; i < entries.size(); i++) {
            drawRibbon(g, i);
        }

        drawBook(g);

        for (int i = 0; i < entries.size(); i++) {
            drawName(g, i);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private int colour(int i) {
        Authority e = entries.get(i);
        // Alpha is forced opaque, and an entry without an authority gets a fixed pale colour.
        return 0xFF000000 | (e == null ? 0xE8D8A0 : e.hudColour());
    }

    /** One ribbon: a strap of this authority's colour hanging from the binding. */
    private void drawRibbon(GuiGraphics g, int i) {
        float[] end = tip(i);
        float sx = cx();
        float sy = cy() - 30.0F;
        float dx = end[0] - sx;
        float dy = end[1] - sy;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Also skips a ribbon that has not unfolded yet, before len is used as a divisor.
        if (len < 1.0F) {
            return;
        }
        // A vector across the ribbon, at half its width. The root uses 0.6 of it, so the strap
        // widens toward the tip while it shades from dark to full colour.
        float nx = -dy / len * WIDTH / 2.0F;
        float ny = dx / len * WIDTH / 2.0F;
        int c = colour(i);
        // Darker at the root.
        int dark = shade(c, 0.55F);
        boolean chosen = i == ClientMadness.active();

        quad(g, sx + nx * 0.6F, sy + ny * 0.6F,
                sx - nx * 0.6F, sy - ny * 0.6F,
                end[0] - nx, end[1] - ny, end[0] + nx, end[1] + ny, dark, c);
        // The notched tip.
        float ux = dx / len;
        float uy = dy / len;
        float notch = WIDTH * 0.55F;
        // Two black triangles cut a V into the tip. Each is a quad whose last two corners
        // coincide, running from an edge corner to points on the centre line.
        quad(g, end[0] + nx, end[1] + ny, end[0] + ux * notch * 0.2F, end[1] + uy * notch * 0.2F,
                end[0] - ux * notch, end[1] - uy * notch, end[0] - ux * notch, end[1] - uy * notch,
                0xFF000000, 0xFF000000);
        quad(g, end[0] - nx, end[1] - ny, end[0] + ux * notch * 0.2F, end[1] + uy * notch * 0.2F,
                end[0] - ux * notch, end[1] - uy * notch, end[0] - ux * notch, end[1] - uy * notch,
                0xFF000000, 0xFF000000);

        if (chosen) {
            // The clasp marks the active authority.
            float bx = end[0] + ux * 3.0F;
            float by = end[1] + uy * 3.0F;
            g.m_280509_((int) bx - 2, (int) by - 2, (int) bx + 2, (int) by + 3, BLOOD);
            g.m_280509_((int) bx - 1, (int) by + 3, (int) bx + 1, (int) by + 5, BLOOD);
        }
    }

    /** The book sitting in the middle; the wheel pivots around it. */
    private void drawBook(GuiGraphics g) {
        int x = (int) cx() - 22;
        int y = (int) cy() - 32;
        // The page block.
        g.m_280509_(x + 44, y + 3, x + 47, y + 56, PAGES);
        // A three-pixel strip right of the 44 by 58 cover stands for the page edges.
        GospelArt.cover(g, x, y, 44, 58);
    }

    private void drawName(GuiGraphics g, int i) {
        // Names wait until their ribbon is 60% out, so they do not fly in with it.
        if (unfolded(i) < 0.6F) {
            return;
        }
        float[] end = tip(i);
        Authority e = entries.get(i);
        Component name = Component.m_237115_(e == null ? "reauthcore.wheel.virtues" : e.nameKey());
        int w = this.f_96547_.m_92852_(name) + 8;
        double rad = Math.toRadians(angle(i));
        // Pushed past the tip along its own angle, so names never pile into the middle.
        int x = (int) (end[0] + Math.sin(rad) * 10.0) - (Math.sin(rad) < -0.3 ? w : Math.sin(rad) > 0.3 ? 0 : w / 2);
        int y = (int) (end[1] - Math.cos(rad) * 10.0) - 6;
        boolean lit = i == hovered || i == ClientMadness.active();

        g.m_280509_(x, y, x + w, y + 12, PLATE);
        // A tinted underline, full colour when lit.
        g.m_280509_(x, y + 11, x + w, y + 12, lit ? colour(i) : shade(colour(i), 0.5F));
        g.m_280614_(this.f_96547_, name, x + 4, y + 2, lit ? TEXT : 0xFF9A8E86, false);
    }

    /** Which ribbon the pointer is on, found as its distance to the ribbon's line. */
    private int ribbonAt(double mx, double my) {
        int best = -1;
        // Starting at WIDTH, twice the drawn half-width, makes the hit zone wider than the strap.
        // The strict test keeps the earlier ribbon on a tie, and -1 means no ribbon is near.
        double bestDist = WIDTH;
        for (int i = 0; i < entries.size(); i++) {
            float[] end = tip(i);
            double d = distToSegment(mx, my, cx(), cy() - 30.0F, end[0], end[1]);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    private static double distToSegment(double px, double py, double ax, double ay, double bx, double by) {
        double vx = bx - ax;
        double vy = by - ay;
        // The projection onto the segment is clamped to its ends. The floor on the length keeps a
        // zero-length ribbon from dividing by zero, so the distance is measured to the root
        // instead.
        double t = Mth.m_14008_(((px - ax) * vx + (py - ay) * vy) / Math.max(1.0E-6, vx * vx + vy * vy), 0.0, 1.0);
        double qx = ax + vx * t - px;
        double qy = ay + vy * t - py;
        return Math.sqrt(qx * qx + qy * qy);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int at = ribbonAt(mouseX, mouseY);
        if (at >= 0) {
            // The wheel index is sent as the selection, then the screen closes.
            AuthNetwork.requestSelect(at);
            this.m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Pressing the wheel's own key again closes the screen. The null check covers a keybind
        // that is not yet set up.
        if (Keybinds.AUTHORITY_WHEEL != null
                && Keybinds.AUTHORITY_WHEEL.isActiveAndMatches(
                        InputConstants.m_84827_(keyCode, scanCode))) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private static int shade(int argb, float keep) {
        int r = (int) (((argb >> 16) & 0xFF) * keep);
        int g = (int) (((argb >> 8) & 0xFF) * keep);
        int b = (int) ((argb & 0xFF) * keep);
        // The shift binds before the mask, so alpha is kept while RGB scales: 0xFF804020 at 0.5
        // gives 0xFF402010.
        return (argb & 0xFF << 24) | (r << 16) | (g << 8) | b;
    }

    private static void quad(GuiGraphics g, float ax, float ay, float bx, float by,
            float cx, float cy, float dx, float dy, int a, int b) {
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer buf = g.m_280091_().m_6299_(RenderType.m_285907_());
        // Twice the signed shoelace area. Its sign picks the vertex order, so the corners go out
        // with one winding whichever way the caller listed them, with colour a on edge ab and b on
        // edge cd.
        float area = ax * by - bx * ay + (bx * cy - cx * by) + (cx * dy - dx * cy) + (dx * ay - ax * dy);
        if (area > 0) {
            buf.m_252986_(mat, ax, ay, 0).m_193479_(a).m_5752_();
            buf.m_252986_(mat, dx, dy, 0).m_193479_(b).m_5752_();
            buf.m_252986_(mat, cx, cy, 0).m_193479_(b).m_5752_();
            buf.m_252986_(mat, bx, by, 0).m_193479_(a).m_5752_();
        } else {
            buf.m_252986_(mat, ax, ay, 0).m_193479_(a).m_5752_();
            buf.m_252986_(mat, bx, by, 0).m_193479_(a).m_5752_();
            buf.m_252986_(mat, cx, cy, 0).m_193479_(b).m_5752_();
            buf.m_252986_(mat, dx, dy, 0).m_193479_(b).m_5752_();
        }
        g.m_280262_();
    }
}
