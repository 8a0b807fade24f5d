package com.alvevo.authcore.devspec.knight;

/**
 * What the board attacks draw with, in board pixels (y down, angles in degrees y-up). The client
 * implements it ({@code RkSprites.Gfx}); the attacks stay free of Minecraft classes.
 */
public interface RkGfx {
    /** 0 normal, 1 additive, 2 subtractive. */
    void blend(int mode);
    /** Flat colour over every sprite; -1 turns it off. */
    void fog(int rgb);
    void sprite(String name, float frame, float x, float y, float xs, float ys, float angle, int rgb, float alpha);
    /** Draws sprites as 2 px bands every 4 px from the given phase; -1 turns it off. */
    void scanlines(int phase);
    void part(String name, int frame, float left, float top, float w, float h,
              float x, float y, float xs, float ys, int rgb, float alpha);
    void rect(float x0, float y0, float x1, float y1, int rgb, float alpha);
    void tri(float x1, float y1, float x2, float y2, float x3, float y3, int c1, int c2, int c3, float alpha);
    void spriteTri(String name, int frame, float sx, float sy, float scale,
                   float x1, float y1, float x2, float y2, float x3, float y3, int rgb, float alpha);

    static float lenX(float len, float dir) { return (float) Math.cos(Math.toRadians(dir)) * len; }

    static float lenY(float len, float dir) { return (float) -Math.sin(Math.toRadians(dir)) * len; }

    /** Per-channel lerp, truncated: merge(0xFFFFFF, 0, 0.5f) = 0x7F7F7F. */
    static int merge(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Runs 0 → len → 0 as t grows by 2·len. */
    static float pingpong(float t, float len) {
        float m = t % (2 * len);
        if (m < 0) m += 2 * len;
        return len - Math.abs(m - len);
    }

    /**
     * A tapered beam from (x, y) along dir: width wide at the base, a point at len. The base has
     * rgb and the tip {@code second} (black fades out under additive blending); full keeps rgb to
     * the tip.
     */
    static void beam(RkGfx g, float x, float y, float len, float width, float dir, int rgb, int second,
                     float alpha, boolean full) {
        if (alpha <= 0 || len <= 0) return;
        float sx = lenX(width / 2f, dir + 90), sy = lenY(width / 2f, dir + 90);
        g.tri(x + sx, y + sy, x - sx, y - sy, x + lenX(len, dir), y + lenY(len, dir),
                rgb, rgb, full ? rgb : second, alpha);
    }

    /** The bullet's sprite frame drawn one scaled pixel off in four directions, in rgb. */
    static void outline(RkGfx g, RkBullet b, String sprite, float frame, float scale, int rgb, float alpha) {
        if (sprite == null || alpha <= 0) return;
        g.sprite(sprite, frame, b.x + scale, b.y, scale, scale, b.angle, rgb, alpha);
        g.sprite(sprite, frame, b.x - scale, b.y, scale, scale, b.angle, rgb, alpha);
        g.sprite(sprite, frame, b.x, b.y + scale, scale, scale, b.angle, rgb, alpha);
        g.sprite(sprite, frame, b.x, b.y - scale, scale, scale, b.angle, rgb, alpha);
    }
}
