package com.alvevo.authcore.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.IntUnaryOperator;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/**
 * The shared arithmetic of the radial ring: where the cursor points, where each slot sits,
 * and how a ring is drawn.
 *
 * <p>Slot 0 points up and they run clockwise.
 */
public final class RadialRing {
    /**
     * Example: with n = 4, a cursor straight right of the centre lands at pi/2 + pi/4, which is
     * 1.5 sectors, so slot 1.
     */
    private RadialRing() {}

    /**
     * Which of {@code n} slots the cursor points at, or {@code -1} inside the dead zone or when
     * there are no slots.
     */
    public static int pick(int n, double mouseX, double mouseY, int cx, int cy, int deadZone) {
        if (n <= 0) return -1;
        double dx = mouseX - cx;
        double dy = mouseY - cy;
        // Squared distances are compared, so no square root is needed. A cursor exactly on the
        // dead-zone radius counts as outside it.
        if (dx * dx + dy * dy < deadZone * deadZone) return -1;
        // Screen Y grows downward, so atan2 gives -pi/2 for straight up. Adding pi/2 puts up at 0
        // and makes angles grow clockwise.
        double angle = Math.atan2(dy, dx) + Math.PI / 2.0D;
        double sector = Math.PI * 2.0D / n;
        // Half a sector is added so slot 0 is centred on straight up rather than starting there.
        // Java's % keeps the sign of the left side, so a negative result is wrapped below.
        angle = (angle + sector / 2.0D) % (Math.PI * 2.0D);
        if (angle < 0) angle += Math.PI * 2.0D;
        // The min keeps a rounding result of exactly n inside the last slot.
        return Math.min(n - 1, (int) (angle / sector));
    }

    /** Where slot {@code i} of {@code n} sits, in radians, slot 0 at straight up. */
    public static double angleOf(int i, int n) {
        // With Y downward, -pi/2 is up and each step turns clockwise. For n = 4, slot 1 sits at 0,
        // straight right.
        return -Math.PI / 2.0D + i * (Math.PI * 2.0D / n);
    }

    /**
     * Draws the ring: one wedge per slot around the centre, a rim in the same colour, and {@code
     * active} outlined.
     *
     * @param colour slot index to RGB; the alpha byte is ignored
     * @param hovered the slot the cursor is on, which swells, or -1
     */
    public static void draw(GuiGraphics g, int cx, int cy, float inner, float outer, int n,
            IntUnaryOperator colour, int hovered, int active) {
        if (n <= 0) return;
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so the arc triangles show whichever way they wind in screen space.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        // Every wedge, rim and outline goes into this one buffer, which is uploaded once below.
        var buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        double sector = Math.PI * 2.0D / n;
        // The gap is capped at 0.035 radians. From 22 slots up it shrinks to 12% of a sector, so
        // thin wedges keep most of their width.
        double gap = Math.min(0.035D, sector * 0.12D);
        for (int i = 0; i < n; i++) {
            int argb = colour.applyAsInt(i);
            boolean over = i == hovered;
            float out = over ? outer + 8.0F : outer;
            float in = over ? inner + 2.0F : inner;
            // A hovered wedge uses the slot colour at alpha 224. Others use it darkened to 45% at
            // alpha 112. The incoming alpha byte is dropped either way.
            int fill = ((over ? 224 : 112) << 24) | (over ? argb & 0xFFFFFF : darken(argb, 0.45f));
            double a0 = angleOf(i, n) - sector / 2.0D + gap / 2.0D;
            double a1 = a0 + sector - gap;
            arc(buffer, pose, cx, cy, in, out, a0, a1, fill);
            // The rim is a 2.5-pixel opaque band along the outer edge. It is drawn after the fill
            // so it lies on top.
            arc(buffer, pose, cx, cy, out - 2.5F, out, a0, a1, 0xFF000000 | (argb & 0xFFFFFF));
            // The active outline is a white band from 2 to 4 pixels outside the wedge.
            if (i == active) arc(buffer, pose, cx, cy, out + 2.0F, out + 4.0F, a0, a1, 0xFFFFFFFF);
        }
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void arc(BufferBuilder buffer,
            Matrix4f pose, int cx, int cy, float inner, float outer,
            double a0, double a1, int argb) {
        // There is one step per pi/48 (3.75 degrees), and never fewer than two. A quarter turn
        // gives 24 steps.
        int steps = Math.max(2, (int) Math.ceil((a1 - a0) / (Math.PI / 48.0D)));
        // The >>> keeps an alpha of 128 or more from sign-extending.
        float a = (argb >>> 24) / 255.0F;
        float r = ((argb >> 16) & 0xFF) / 255.0F;
        float g = ((argb >> 8) & 0xFF) / 255.0F;
        float b = (argb & 0xFF) / 255.0F;
        for (int s = 0; s < steps; s++) {
            double t0 = a0 + (a1 - a0) * s / steps;
            double t1 = a0 + (a1 - a0) * (s + 1) / steps;
            float c0 = (float) Math.cos(t0);
            float s0 = (float) Math.sin(t0);
            float c1 = (float) Math.cos(t1);
            float s1 = (float) Math.sin(t1);
            // Each step is a quad sent as two triangles, since TRIANGLES mode takes three vertices
            // per triangle.
            buffer.m_252986_(pose, cx + c0 * inner, cy + s0 * inner, 0).m_85950_(r, g, b, a).m_5752_();
            buffer.m_252986_(pose, cx + c0 * outer, cy + s0 * outer, 0).m_85950_(r, g, b, a).m_5752_();
            buffer.m_252986_(pose, cx + c1 * outer, cy + s1 * outer, 0).m_85950_(r, g, b, a).m_5752_();
            buffer.m_252986_(pose, cx + c0 * inner, cy + s0 * inner, 0).m_85950_(r, g, b, a).m_5752_();
            buffer.m_252986_(pose, cx + c1 * outer, cy + s1 * outer, 0).m_85950_(r, g, b, a).m_5752_();
            buffer.m_252986_(pose, cx + c1 * inner, cy + s1 * inner, 0).m_85950_(r, g, b, a).m_5752_();
        }
    }

    private static int darken(int argb, float k) {
        // Only RGB is returned, with alpha zero, so the caller must add alpha. Channels truncate:
        // 255 at k = 0.45 becomes 114.
        int r = (int) (((argb >> 16) & 0xFF) * k);
        int gg = (int) (((argb >> 8) & 0xFF) * k);
        int b = (int) ((argb & 0xFF) * k);
        return (r << 16) | (gg << 8) | b;
    }
}
