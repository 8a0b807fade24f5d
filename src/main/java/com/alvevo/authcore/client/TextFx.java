/*
 * Draws a string either in one call or glyph by glyph, moving and fading each glyph according to a
 * spec whose first token names the mode and whose later key=value tokens tune it. drawCentered
 * only shifts the left edge and hands off to draw, which reads its tuning values through param and
 * works out every offset from the tick time alone.
 */
package com.alvevo.authcore.client;

import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** TextFx: per-character text effects (wave, shake, glitch) driven by a short spec string. */
public final class TextFx {

    private TextFx() {}

    /** Draw text centered at {@code centerX}; {@code fx} is a spec string like "wave" or "glitch j=0.2". */
    public static void drawCentered(GuiGraphics gg, Font font, String text, float centerX, float topY, int color,
                                    String fx, float ticks) {
        // The left edge is the centre minus half the measured width, so a 40-wide string centred
        // at 100 starts at 80.
        draw(gg, font, text, centerX - font.m_92895_(text) / 2f, topY, color, fx, ticks);
    }

    public static void draw(GuiGraphics gg, Font font, String text, float x, float topY, int color,
                            String fx, float ticks) {
        if (fx == null || fx.isBlank()) {
            gg.m_280056_(font, text, Math.round(x), Math.round(topY), color, true);
            return;
        }
        // Token 0 is the mode; any mode other than wave, shake or glitch matches no case, so each
        // glyph is drawn where it stands.
        String[] tok = fx.trim().split("\\s+");
        String mode = tok[0];
        float amp   = param(tok, "a", 1f);
        float s     = param(tok, "f", 1f);
        float w     = param(tok, "w", 1f);
        float intensity = param(tok, "j", 0.015f);
        float scan  = param(tok, "b", 0.003f);
        float split = param(tok, "s", 0.08f);
        float time  = ticks * 50f; // ticks -> ms

        float cx = x;
        int alpha = color >>> 24;
        for (int idx = 0; idx < text.length(); idx++) {
            String glyph = String.valueOf(text.charAt(idx));
            float gx = cx, gy = topY;
            int ga = alpha;
            switch (mode) {
                case "wave" -> gy += (float) Math.sin(time * 0.01f * s + idx * w) * 2f * amp;
                case "shake" -> {
                    // The seed changes only when time*0.01*s crosses an integer, which is every
                    // 100 ms (two ticks) at f=1, so each glyph holds one offset within ±0.6*a
                    // between jumps.
                    Random r = new Random((long) (time * 0.01f * s) + text.charAt(idx) + idx);
                    gx += (r.nextFloat() - 0.5f) * 1.2f * amp; gy += (r.nextFloat() - 0.5f) * 1.2f * amp;
                }
                case "glitch" -> {
                    double t = time * 0.025 * s;
                    Random h = new Random(idx + text.charAt(idx) + (long) (t * 1000));
                    h.nextFloat(); // advance the stream
                    // t grows by 1.25 per tick at f=1; jitter can happen only while the integer
                    // part of t is 1 mod 3, a third of each cycle, and then with chance j.
                    if (((int) t) % 3 == 1 && h.nextFloat() < intensity) {
                        gx += (h.nextFloat() - 0.5f) * 8f; gy += (h.nextFloat() - 0.5f) * 4f;
                    }
                    float roll = h.nextFloat();
                    if (roll < scan) ga = (int) (ga * (h.nextFloat() < 0.3f ? 0f : 0.3f));
                    // RGB split: red and cyan copies offset to either side, seeded on a faster clock.
                    Random r2 = new Random((long) (t * 2.0) * 1000L + idx * 31L);
                    if (r2.nextFloat() < split) {
                        // The offset is 0.75 to 1.5 pixels to a random side; the ghosts use half
                        // the glyph's alpha, and the glyph then keeps 50 to 100% of its own.
                        float offset = (0.75f + r2.nextFloat() * 0.75f) * (r2.nextBoolean() ? 1 : -1);
                        int fa = (int) (ga * 0.5f);
                        gg.m_280056_(font, glyph, (int) (gx + offset), (int) gy, (fa << 24) | 0xFF3030, false);
                        gg.m_280056_(font, glyph, (int) (gx - offset), (int) gy, (fa << 24) | 0x30FFFF, false);
                        ga = (int) (ga * (0.5f + r2.nextFloat() * 0.5f));
                    }
                }
            }
            // Glyphs with alpha 8 or less are skipped, so on this path the colour must carry alpha
            // in its top byte.
            if (ga > 8) gg.m_280056_(font, glyph, Math.round(gx), Math.round(gy), (ga << 24) | (color & 0xFFFFFF), true);
            cx += font.m_92895_(glyph);
        }
    }

    /**
     * Returns the first token after the mode that starts with k followed by '='; an absent key or
     * an unparseable number gives def.
     */
    private static float param(String[] t, String k, float def) {
        for (int i = 1; i < t.length; i++) {
            if (t[i].startsWith(k + "=")) {
                try { return Float.parseFloat(t[i].substring(k.length() + 1)); }
                catch (NumberFormatException ignored) { return def; }
            }
        }
        return def;
    }
}
