/*
 * Draws text from a bitmap font whose glyph table is read from a text resource, with the atlas
 * image read only for its size. The table is loaded lazily by the first width or draw call while
 * the glyph map is empty. Drawing walks the string char by char, advancing a pen by each glyph's
 * shift, and breaks lines on '&' or newline.
 */
package com.alvevo.authcore.devspec.knight.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * 基于 font_main.png + font_main.txt 的位图字体渲染。
 * 按字前进，支持 & 和换行符换行。
 */
public final class DrFont {
    /**
     * Source rectangle in the atlas, pen advance (shift) and horizontal draw offset, all in
     * unscaled pixels.
     */
    private record Glyph(int x, int y, int w, int h, int shift, int offset) {
    }

    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("reauthcore", "rk/font_main.png");
    private static final Map<Integer, Glyph> GLYPHS = new HashMap<>();
    /**
     * Fallback atlas size used for UV scaling when the image can't be read.
     */
    private static int texW = 256, texH = 256;
    /** 换行步进像素。 */
    public static final int LINE = 32;

    private DrFont() {
    }

    /**
     * Any exception ends loading silently and keeps the glyphs parsed so far; if the table
     * resource is missing the map stays empty and loading is tried again on the next call.
     */
    private static void load() {
        try (InputStream in = DrFont.class.getResourceAsStream("/assets/reauthcore/rk/font_main.txt")) {
            if (in == null)
                return;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                // Each line is "code x y w h shift offset", separated by single spaces; lines with
                // fewer than seven fields are skipped.
                String[] f = line.trim().split(" ");
                if (f.length < 7)
                    continue;
                GLYPHS.put(Integer.parseInt(f[0]), new Glyph(Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6])));
            }
            try (InputStream png = DrFont.class.getResourceAsStream("/assets/reauthcore/rk/font_main.png")) {
                if (png != null) {
                    NativeImage img = NativeImage.read(png);
                    texW = img.getWidth();
                    texH = img.getHeight();
                    img.close();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** 文本像素宽度（不计字号缩放）。 */
    public static int width(String s) {
        if (GLYPHS.isEmpty())
            load();
        int w = 0;
        // Adds up advances for the whole string: line-break chars are not treated as breaks, so a
        // multi-line string yields the sum of all lines, and chars without a glyph add 0.
        for (char c : s.toCharArray()) {
            Glyph g = GLYPHS.get((int) c);
            if (g != null)
                w += g.shift;
        }
        return w;
    }

    /**
     * 画文本。chars 限制显示字数。
     */
    public static void draw(PoseStack pose, String s, float x, float y, float xs, float ys, int rgb, float alpha,
            int chars) {
        if (GLYPHS.isEmpty())
            load();
        float cx = x, cy = y;
        int n = 0;
        for (char c : s.toCharArray()) {
            // chars counts every char, including breaks and ones without a glyph, so chars = 0
            // draws nothing.
            if (n++ >= chars)
                break;
            if (c == '&' || c == '\n') {
                cx = x;
                cy += LINE * ys;
                continue;
            }
            Glyph g = GLYPHS.get((int) c);
            if (g == null)
                continue;
            // A zero-width glyph such as a space only moves the pen.
            if (g.w > 0) {
                float gx = cx + g.offset * xs;
                // UVs are pixel coordinates over the atlas size: x = 32, w = 16 on a 256-wide
                // atlas gives u from 0.125 to 0.1875.
                RkSprites.quad(pose.last().pose(), TEX, gx, cy, gx + g.w * xs, cy + g.h * ys, g.x / (float) texW,
                        g.y / (float) texH, (g.x + g.w) / (float) texW, (g.y + g.h) / (float) texH, rgb, alpha);
            }
            cx += g.shift * xs;
        }
    }

    /**
     * Unscaled, fully opaque and with no char limit.
     */
    public static void draw(PoseStack pose, String s, float x, float y, int rgb) {
        draw(pose, s, x, y, 1f, 1f, rgb, 1f, Integer.MAX_VALUE);
    }
}
