package com.alvevo.authcore.client.madness;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/// Filled discs and straight strokes, drawn straight out of the
/// GuiGraphics pose so every shape follows the current transform.
///
/// Every shape is one quad sampling the *same* texture, which is white
/// with the disc's coverage in the alpha, so the quad's vertex colour
/// decides what reaches the screen.
final class FleshBatch {
    private static final ResourceLocation DISC =
        ResourceLocation.tryParse("reauthcore:madness_disc");
    /**
     * Set before building, so the texture is made at most once per run, even if building fails.
     */
    private static boolean made;

    private Matrix4f pose;
    private BufferBuilder buffer;

    /// The disc texture: white with a steep distance ramp in the alpha
    /// at the rim. Built once, registered like any other dynamic texture.
    private static void make() {
        if (made) return;
        made = true;
        int size = 64;
        NativeImage image = new NativeImage(size, size, true);
        // 31.5 for 64 pixels puts the centre between pixels, so the disc is symmetric.
        float c = (size - 1) / 2f;
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            // Distance over 32: 0 at the centre, 1 at the rim.
            float d = Mth.sqrt((x - c) * (x - c) + (y - c) * (y - c)) / (size / 2f);
            // Opaque until d ≈ 0.944, then an edge about two pixels wide. At d = 0.97, (0.03 × 18)
            // gives alpha 137.
            int alpha = (int) (255f * Mth.clamp((1f - d) * 18f, 0f, 1f));
            // The top byte is alpha; the other bytes are all white, so their order does not
            // matter.
            image.setPixelRGBA(x, y, (alpha << 24) | 0xFFFFFF);
        }
        Minecraft.getInstance().getTextureManager().register(DISC, new DynamicTexture(image));
    }

    /// Flush anything drawn through the normal path first, then start a
    /// quad batch in the GUI's current pose.
    void begin(GuiGraphics g) {
        make();
        // Pending GuiGraphics draws are flushed first, so they land beneath these shapes and keep
        // their own render state.
        g.flush();
        // The pose is captured once here; pose changes made before end() do not move shapes in
        // this batch.
        pose = g.pose().last().pose();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, DISC);
        buffer = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    private void vertex(float x, float y, float u, float v, int argb) {
        // The unsigned shift keeps alpha from sign-extending: 0x80000000 yields 128, not -128.
        buffer.addVertex(pose, x, y, 0).setUv(u, v)
            .setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24);
    }

    /// A filled circle. Skipped when the radius is 0.3 or less or the
    /// colour is fully transparent.
    void disc(float cx, float cy, float r, int argb) {
        if (r <= 0.3f || (argb >>> 24) == 0) return;
        // v runs from 0 at cy - r to 1 at cy + r, so the quad covers the whole disc texture.
        vertex(cx - r, cy + r, 0, 1, argb);
        vertex(cx + r, cy + r, 1, 1, argb);
        vertex(cx + r, cy - r, 1, 0, argb);
        vertex(cx - r, cy - r, 0, 0, argb);
    }

    /// A straight stroke of the given thickness. Skipped when shorter
    /// than 0.01 or fully transparent.
    void line(float x0, float y0, float x1, float y1, float thick, int argb) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = Mth.sqrt(dx * dx + dy * dy);
        if (len < 0.01f || (argb >>> 24) == 0) return;
        // The unit perpendicular scaled to half the thickness. A line along +x with thickness 2
        // gives n = (0, 1).
        float nx = -dy / len * thick / 2, ny = dx / len * thick / 2;
        // Every corner samples the solid texture centre, so the strip is
        // flat vertex colour.
        vertex(x0 + nx, y0 + ny, 0.5f, 0.5f, argb);
        vertex(x1 + nx, y1 + ny, 0.5f, 0.5f, argb);
        vertex(x1 - nx, y1 - ny, 0.5f, 0.5f, argb);
        vertex(x0 - nx, y0 - ny, 0.5f, 0.5f, argb);
    }

    void end() {
        // There is no mesh when no shape was added since begin. After end, drawing again needs a
        // new begin, since buffer is null.
        MeshData mesh = buffer.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
        buffer = null;
    }
}
