/*
 * Draws named sprite frames and flat shapes through the blaze3d immediate-mode pipeline, with one
 * draw call per shape. A text index on the classpath supplies each symbol's size, origin and frame
 * count, and is loaded on first lookup. Per-frame PNGs are located by name and frame. Two static
 * fields, blendMode and fogRgb, are shared by every draw method and by all Gfx instances: setting
 * them through Gfx changes all later draws until Gfx.reset restores the defaults. Gfx adapts these
 * static helpers to RkGfx, adding scanline banding and card clipping through GuiGraphics scissors.
 */
package com.alvevo.authcore.devspec.knight.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.alvevo.authcore.devspec.knight.RkGfx;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** 스프라이트 시트 렌더러. /assets/reauthcore/rk/sprites.txt 의 각 줄:
 *  이름 w h ox oy frames (ox,oy = 시트 좌상단→심볼 원점 오프셋). 렌더는
 *  심볼 원점을 PoseStack 원점에 그리므로 호출부의 x,y 가 그대로 원점 위치가 된다. */
public final class RkSprites {
    /**
     * Sheet metrics for one symbol: pixel size w×h, the origin offset (ox,oy) from the top-left
     * corner, and the number of animation frames.
     */
    public record Info(int w, int h, int ox, int oy, int frames) {}
    /**
     * Keyed by symbol name. A later line with the same name in the index overwrites the earlier
     * entry.
     */
    private static final Map<String, Info> INFO = new HashMap<>();
    /**
     * Keyed by "name_frame". It only saves rebuilding the same ResourceLocation on every draw.
     */
    private static final Map<String, ResourceLocation> TEX = new HashMap<>();

    private RkSprites() {}

    /**
     * Loading is lazy and keyed on emptiness, so a missing or entirely unparseable index is read
     * again on every lookup. An unknown name returns null, which every caller treats as "draw
     * nothing".
     */
    public static Info info(String name) {
        if (INFO.isEmpty()) load();
        return INFO.get(name);
    }

    private static void load() {
        try (InputStream in = RkSprites.class.getResourceAsStream("/assets/reauthcore/rk/sprites.txt")) {
            // An absent resource leaves INFO empty rather than throwing.
            if (in == null) return;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                // Fields are split on runs of whitespace. A line with fewer than six fields is skipped.
                // A line whose numbers do not parse is skipped, and the lines after it still load.
                String[] f = line.trim().split("\\s+");
                if (f.length < 6) continue;
                try {
                    INFO.put(f[0], new Info(Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                            Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5])));
                } catch (NumberFormatException ignored) {}
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds the path from name and frame, e.g. "orb" frame 3 becomes
     * reauthcore:textures/rk/orb_3.png. The frame is used as given here, so callers wrap it first.
     */
    public static ResourceLocation tex(String name, int frame) {
        ResourceLocation base = TEX.computeIfAbsent(name + "_" + frame,
                k -> ResourceLocation.fromNamespaceAndPath("reauthcore", "textures/rk/" + k + ".png"));
        // 안개 중엔 텍스처 RGB 를 전부 1 로 — 시트마다 다른 팔레트가 정점색(안개색) 하나로 수렴.
        return fogRgb < 0 ? base : white(name + "_" + frame, base);
    }

    /**
     * Same keys as TEX. A value is either the whitened copy or, if reading failed, the original
     * location, so a failure is cached and never retried.
     */
    private static final Map<String, ResourceLocation> WHITE = new HashMap<>();

    /** 시트 PNG 를 동적 텍스처로 읽어 RGB→255·알파 보존 재등록. 캐시되며,
     *  읽기에 실패하면 원본 텍스처를 쓴다. */
    private static ResourceLocation white(String key, ResourceLocation base) {
        return WHITE.computeIfAbsent(key, k -> {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("reauthcore", "rk_white/" + k);
            // The image is read through the resource manager rather than the texture manager,
            // because the pixels must be edited before upload.
            try (InputStream in = mc().getResourceManager().getResourceOrThrow(base).open()) {
                NativeImage img = NativeImage.read(in);
                for (int y = 0; y < img.getHeight(); y++)
                    for (int x = 0; x < img.getWidth(); x++)
                        img.setPixelRGBA(x, y, img.getPixelRGBA(x, y) | 0x00FFFFFF);
                mc().getTextureManager().register(id, new DynamicTexture(img));
                return id;
            } catch (Exception e) {
                return base;
            }
        });
    }

    /** 0=norm 1=add 2=subtract. */
    static int blendMode = 0;
    /** 안개 RGB(-1=끔) — 모든 정점색을 이 단색으로 수렴시킨다. */
    static int fogRgb = -1;

    /** 알파블렌드 + 현재 모드. 호출부가 모드 사용 후 RenderSystem.defaultBlendFunc() 로 복귀. */
    static void applyBlend() {
        // Mode 1 adds source×alpha onto the framebuffer. Mode 2 multiplies the framebuffer by (1 −
        // source colour), so white blacks it out and black leaves it as is. Any other value falls
        // back to the default alpha blend.
        RenderSystem.enableBlend();
        if (blendMode == 1) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else if (blendMode == 2) RenderSystem.blendFunc(GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR);
        else RenderSystem.defaultBlendFunc();
    }

    /** 안개 중이면 모든 정점색을 안개색으로 — 가산/감산 모드에서도 자기 색을 끄려고. */
    private static int tint(int rgb) { return fogRgb >= 0 ? fogRgb : rgb; }

    /** 심볼 1프레임을 PoseStack 의 원점 기준으로. 그렸으면 true. */
    public static boolean draw(PoseStack pose, String name, float frame, float x, float y,
                               float xs, float ys, float angle, int rgb, float alpha) {
        // Null metrics and near-zero alpha both skip the draw and report false.
        Info i = info(name);
        if (i == null || alpha <= 0.003f) return false;
        // Wraps any frame number into range, e.g. frame −1.5 with 8 frames floors to −2 and wraps
        // to frame 6.
        int f = Math.floorMod((int) Math.floor(frame), i.frames);
        pose.pushPose();
        pose.translate(x, y, 0);
        if (angle != 0) pose.mulPose(Axis.ZP.rotationDegrees(-angle)); // AS3 +각도 = 시계방향, y아래
        // Pose operations apply in reverse to the vertices: scale about the origin first, then
        // rotate, then move to (x,y).
        pose.scale(xs, ys, 1f);
        // The quad spans −ox..w−ox by −oy..h−oy, putting the symbol origin at local (0,0). For
        // example, w=40, h=20, ox=10, oy=20 gives corners (−10,−20) to (30,0).
        quad(pose.last().pose(), tex(name, f), -i.ox, -i.oy, i.w - i.ox, i.h - i.oy, 0, 0, 1, 1, rgb, alpha);
        pose.popPose();
        return true;
    }

    /** 이미 이동된 좌표 (x,y)에 소스 비트맵 uv 부분구간을 그대로 — ox/oy/스케일 없이,
     *  크기는 w·h × uv 범위. */
    public static void part(PoseStack pose, String name, int frame, float x, float y,
                            float u0, float v0, float u1, float v1, int rgb, float alpha) {
        Info i = info(name);
        if (i == null) return;
        // Output size follows the uv span, e.g. w=40 with u 0.25..0.75 draws 20 units wide. The
        // frame is not wrapped, and metrics are only read for w and h.
        quad(pose.last().pose(), tex(name, frame), x, y, x + i.w * (u1 - u0), y + i.h * (v1 - v0),
                u0, v0, u1, v1, rgb, alpha);
    }

    /** 직사각 쿼드(로컬 좌표 x0,y0~x1,y1). uv는 [0..1] 정규화. */
    public static void quad(Matrix4f m, ResourceLocation tex,
                            float x0, float y0, float x1, float y1,
                            float u0, float v0, float u1, float v1,
                            int rgb, float alpha) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, tex);
        // Blend state is set before the buffer is built, so the current blendMode and fogRgb apply
        // to this one draw.
        applyBlend();
        rgb = tint(rgb);
        // Only the low 24 bits of rgb are read; opacity comes solely from the alpha argument.
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // Vertices run (x0,y1), (x1,y1), (x1,y0), (x0,y0), each paired with the matching uv corner
        // so the texture is not flipped.
        bb.addVertex(m, x0, y1, 0).setUv(u0, v1).setColor(r, g, b, alpha);
        bb.addVertex(m, x1, y1, 0).setUv(u1, v1).setColor(r, g, b, alpha);
        bb.addVertex(m, x1, y0, 0).setUv(u1, v0).setColor(r, g, b, alpha);
        bb.addVertex(m, x0, y0, 0).setUv(u0, v0).setColor(r, g, b, alpha);
        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /** 무텍스처 단색 사각. */
    public static void rect(PoseStack pose, float x0, float y0, float x1, float y1, int rgb, float alpha) {
        // Unlike quad and tri, this does not apply the fog tint itself; Gfx.rect tints before
        // calling.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        applyBlend();
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        Matrix4f m = pose.last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        bb.addVertex(m, x0, y1, 0).setColor(r, g, b, alpha);
        bb.addVertex(m, x1, y1, 0).setColor(r, g, b, alpha);
        bb.addVertex(m, x1, y0, 0).setColor(r, g, b, alpha);
        bb.addVertex(m, x0, y0, 0).setColor(r, g, b, alpha);
        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /** 두 점 사이를 hw(반두께) 두께로 채운 사각. */
    public static void line(PoseStack pose, float ax, float ay, float bx, float by, float hw,
                            int rgb, float alpha) {
        // The length check avoids dividing by zero for coincident points.
        float dx = bx - ax, dy = by - ay, len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.001f || alpha <= 0.003f) return;
        // (nx,ny) is the unit perpendicular scaled to the half-width. For a=(0,0), b=(10,0), hw=2
        // it is (0,2), giving corners (0,2), (10,2), (10,−2), (0,−2).
        float nx = -dy / len * hw, ny = dx / len * hw;
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        applyBlend();
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        Matrix4f m = pose.last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        bb.addVertex(m, ax + nx, ay + ny, 0).setColor(r, g, b, alpha);
        bb.addVertex(m, bx + nx, by + ny, 0).setColor(r, g, b, alpha);
        bb.addVertex(m, bx - nx, by - ny, 0).setColor(r, g, b, alpha);
        bb.addVertex(m, ax - nx, ay - ny, 0).setColor(r, g, b, alpha);
        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /** 단색 삼각형(정점색). */
    public static void tri(PoseStack pose, float x1, float y1, float x2, float y2, float x3, float y3,
                           int c1, int c2, int c3, float alpha) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        applyBlend();
        Matrix4f m = pose.last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        float[][] vs = {{x1, y1}, {x2, y2}, {x3, y3}};
        // Each corner is fog-tinted separately, so a gradient collapses to the single fog colour
        // while fog is on.
        int[] cs = {tint(c1), tint(c2), tint(c3)};
        for (int k = 0; k < 3; k++) {
            int c = cs[k];
            bb.addVertex(m, vs[k][0], vs[k][1], 0)
                    .setColor(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, alpha);
        }
        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /** 시트 텍스처를 입힌 삼각형. (sx,sy)는 시트 원점, k는 시트 배율 —
     *  uv = (정점 - 원점) / (시트 크기 × k). */
    public static void spriteTri(PoseStack pose, String name, int frame, float sx, float sy,
                                 float k, float[] xy, int rgb, float alpha) {
        Info i = info(name);
        if (i == null) return;
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, tex(name, frame));
        applyBlend();
        rgb = tint(rgb);
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        Matrix4f m = pose.last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int v = 0; v < 3; v++) {
            float x = xy[v * 2], y = xy[v * 2 + 1];
            // Texture coordinates come from the vertex position itself, e.g. sx=100, w=40, k=2 and
            // a vertex at x=140 gives u=0.5. No clamping is done.
            bb.addVertex(m, x, y, 0).setUv((x - sx) / (i.w() * k), (y - sy) / (i.h() * k)).setColor(r, g, b, alpha);
        }
        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /** 정 N각 근사 원(무텍스처 단색). */
    public static void circle(PoseStack pose, float x, float y, float rad, int rgb, float alpha) {
        // A 24-triangle fan around the centre. Each slice is its own tri call and draw, and gets
        // tri's fog tint.
        int n = 24;
        for (int k = 0; k < n; k++) {
            double a0 = Math.PI * 2 * k / n, a1 = Math.PI * 2 * (k + 1) / n;
            tri(pose, x, y, x + (float) Math.cos(a0) * rad, y + (float) Math.sin(a0) * rad,
                    x + (float) Math.cos(a1) * rad, y + (float) Math.sin(a1) * rad, rgb, rgb, rgb, alpha);
        }
    }

    /** RkGfx 를 PoseStack 위에 구현 — 매 프레임 pose 를 새로 세팅해 쓰고,
     *  끝나고 reset() 으로 상태 원복. */
    public static final class Gfx implements RkGfx {
        public com.mojang.blaze3d.vertex.PoseStack pose;
        public net.minecraft.client.gui.GuiGraphics gui; // 스캔·클립 scissor 용(없으면 생략)
        public int cx0, cy0, cx1, cy1;                   // 카드 클립 박스(GUI좌표)
        public float scale = 1f, offX, offY;             // 카드 좌표 → GUI 좌표
        /**
         * A value of −1 draws normally. A value of 0 or more is the row offset added to the
         * 4-pixel band grid.
         */
        private int scan = -1;                           // 스캔 위상(-1=끔) — sprite 를 4px 간격 밴드로 그림

        public Gfx(com.mojang.blaze3d.vertex.PoseStack pose) { this.pose = pose; }
        public void blend(int mode) { blendMode = mode; }
        public void fog(int rgb) { fogRgb = rgb; }
        public void sprite(String name, float frame, float x, float y, float xs, float ys, float angle, int rgb, float alpha) {
            // Banding needs both a phase and a GuiGraphics to scissor with. Otherwise, or for an
            // unknown name, the sprite is drawn plainly.
            Info i = scan >= 0 && gui != null ? info(name) : null;
            if (i == null) { RkSprites.draw(pose, name, frame, x, y, xs, ys, angle, rgb, alpha); return; }
            // 스캔: 바운딩 박스를 4px 간격의 2px 가로 밴드로만 클립해 그린다
            float reach = (float) Math.hypot(i.w() * xs, i.h() * ys);
            // Aligns down to a multiple of 4 and adds the phase. For y=50, reach=10, scan=1, bands
            // start at 41, 45, 49, 53 and 57, each 2 units tall.
            int y0 = (int) Math.floor((y - reach) / 4f) * 4 + scan;
            int y1 = (int) Math.ceil(y + reach);
            for (int yy = y0; yy < y1; yy += 4) {
                // Band edges are converted from card to GUI coordinates with offX/offY and scale,
                // since scissors take GUI pixels.
                gui.enableScissor((int) (offX + (x - reach) * scale), (int) (offY + yy * scale),
                        (int) Math.ceil(offX + (x + reach) * scale), (int) Math.ceil(offY + (yy + 2) * scale));
                // The whole sprite is redrawn once per band, and only the scissored strip shows.
                RkSprites.draw(pose, name, frame, x, y, xs, ys, angle, rgb, alpha);
                gui.disableScissor();
            }
        }
        public void scanlines(int phase) { scan = phase; }
        /**
         * left, top, w and h are a pixel rectangle on the sheet. It is clamped to the sheet
         * bounds, and the clamped part keeps its original position relative to (x,y).
         */
        public void part(String name, int frame, float left, float top, float w, float h,
                         float x, float y, float xs, float ys, int rgb, float alpha) {
            Info i = RkSprites.info(name);
            if (i == null || alpha <= 0.003f) return;
            int f = Math.floorMod(frame, i.frames());
            float l = Math.max(0, left), t = Math.max(0, top);
            // For example, a 40-wide sheet with left=−5 and w=20 gives l=0 and r=15. The quad then
            // spans local x 5..20 with u 0..0.375.
            float r = Math.min(i.w(), left + w), b = Math.min(i.h(), top + h);
            if (r <= l || b <= t) return;
            pose.pushPose();
            pose.translate(x, y, 0);
            pose.scale(xs, ys, 1f);
            RkSprites.quad(pose.last().pose(), RkSprites.tex(name, f),
                    l - left, t - top, r - left, b - top, l / i.w(), t / i.h(), r / i.w(), b / i.h(), rgb, alpha);
            pose.popPose();
        }
        /**
         * Fog tint is applied here because the static rect does not apply it.
         */
        public void rect(float x0, float y0, float x1, float y1, int rgb, float alpha) { RkSprites.rect(pose, x0, y0, x1, y1, tint(rgb), alpha); }
        public void tri(float x1, float y1, float x2, float y2, float x3, float y3,
                        int c1, int c2, int c3, float alpha) { RkSprites.tri(pose, x1, y1, x2, y2, x3, y3, c1, c2, c3, alpha); }
        public void spriteTri(String name, int frame, float sx, float sy, float scale,
                              float x1, float y1, float x2, float y2, float x3, float y3, int rgb, float alpha) {
            RkSprites.spriteTri(pose, name, frame, sx, sy, scale, new float[]{x1, y1, x2, y2, x3, y3}, rgb, alpha);
        }
        /**
         * Tinted here because the static line does not apply fog itself.
         */
        public void line(float ax, float ay, float bx, float by, float hw, int rgb, float alpha) { RkSprites.line(pose, ax, ay, bx, by, hw, tint(rgb), alpha); }
        public void circle(float x, float y, float r, int rgb, float alpha) { RkSprites.circle(pose, x, y, r, rgb, alpha); }
        /**
         * The box is in GUI coordinates, with no scale or offset applied. Without a GuiGraphics
         * the call does nothing.
         */
        public void clipBox(boolean on) {
            if (gui == null) return;
            if (on) gui.enableScissor(cx0, cy0, cx1, cy1);
            else gui.disableScissor();
        }
        /** 매 프레임 시작/끝에 — 설정된 블렌드·안개가 다음으로 새지 않게. */
        public void reset() { blendMode = 0; fogRgb = -1; RenderSystem.defaultBlendFunc(); }
    }

    /**
     * Shorthand for the client singleton, used when reading and registering whitened textures.
     */
    static Minecraft mc() { return Minecraft.getInstance(); }
}
