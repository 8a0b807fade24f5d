package com.alvevo.authcore.client.fx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/// Marks in the world that fade out over time.
/// Each mark is a position, a radius, a colour and a lifetime; all live
/// marks are drawn by one shared "decal" post pass.
final class Decals {
    /// The shader reads one `vec4` array: the first eight entries are the
    /// camera-relative offsets and radii, the next eight the rgba colour
    /// (colour alpha = current strength, ramping down over the last 30%
    /// of life). The oldest mark is dropped when all eight are in use.
    private static final int MAX = 8;
    /**
     * Strength stays full until 30% of life remains, then falls linearly: with 15% left it is 0.15
     * / 0.3 = 0.5.
     */
    private static final float FADE = 0.3f;

    private record Mark(Vec3 at, float radius, float r, float g, float b,
                        long start, long end) {}

    private static final List<Mark> MARKS = new ArrayList<>();

    private Decals() {}

    static void add(Vec3 at, float radius, int rgb, int ticks) {
        // Drop the oldest first so the list never exceeds the eight slots each half of the shader
        // array holds.
        if (MARKS.size() >= MAX) MARKS.remove(0);
        long now = System.nanoTime();
        // Ticks become nanoseconds at 50 ms each, in long arithmetic: 20 ticks = 1,000,000,000 ns
        // = one second.
        MARKS.add(new Mark(at, radius, ((rgb >> 16) & 0xFF) / 255f,
            ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f,
            now, now + ticks * 50_000_000L));
    }

    static boolean active() {
        return !MARKS.isEmpty();
    }

    static void clear() {
        MARKS.clear();
    }

    /// The shared pass, or null when no marks survive. Expired marks are
    /// pruned here rather than on a schedule.
    static PostPass pass(Vec3 camera) {
        long now = System.nanoTime();
        MARKS.removeIf(mark -> mark.end < now);
        if (MARKS.isEmpty()) return null;
        // 64 floats = 16 vec4: mark n's position and radius at entry n, its colour at entry n + 8.
        float[] v = new float[64];
        int n = 0;
        for (Mark m : MARKS) {
            float left = (float) (m.end - now) / (float) (m.end - m.start);
            v[n * 4] = (float) (m.at.x - camera.x);
            v[n * 4 + 1] = (float) (m.at.y - camera.y);
            v[n * 4 + 2] = (float) (m.at.z - camera.z);
            v[n * 4 + 3] = m.radius;
            v[(n + MAX) * 4] = m.r;
            v[(n + MAX) * 4 + 1] = m.g;
            v[(n + MAX) * 4 + 2] = m.b;
            v[(n + MAX) * 4 + 3] = Math.min(1f, left / FADE);
            n++;
        }
        // The lambda needs an effectively final copy of the count.
        int count = n;
        return new PostPass("decal", u -> {
            u.f4("P0", count, 0, 0, 0);
            u.vec4s("Pts", v);
        });
    }
}
