package com.alvevo.authcore.client.fx;

import com.alvevo.authcore.api.Film;
import com.alvevo.authcore.toolkit.WorldMath;
import com.alvevo.authcore.world.FxNetwork;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/// The world transformation family, client side: chunk warp, chunk
/// heave, gravity wave. Each is one view-space [PostPass] registered for
/// the current frame; they only bend what the receiving client sees.
public final class WorldFxPlayer {
    private WorldFxPlayer() {}

    public static void warmUp() {
        CoreFx.warm("world_warp");
        CoreFx.warm("world_heave");
        CoreFx.warm("gravity_wave");
    }

    private static float envelope(float t, float in, float out) {
        return WorldMath.envelope(t, in, out);
    }

    private static float[] rgb(int rgb) {
        return new float[]{((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f};
    }

    /// The world splits along a line through `at` with the given xz
    /// normal, and the split is slid apart by `offset`, with a coloured
    /// edge. False when world effects are turned off.
    public static boolean warp(Vec3 at, Vec3 normal, Vec3 offset,
                               float halfLength, float falloff, double surfaceY,
                               int edge, float edgeStrength, float strata, int ticks) {
        if (!CoreFx.worldEffects()) return false;
        // Only the horizontal direction counts; y is dropped before normalising.
        Vec3 n = new Vec3(normal.x, 0, normal.z).normalize();
        float[] c = rgb(edge);
        return CoreFx.play(ticks, (t, s, list) -> {
            // The camera is read per frame, so the target stays camera-relative while the viewer
            // moves.
            Vec3 cam = CoreFx.camera();
            Vec3 rel = at.subtract(cam);
            float slide = Mth.clamp(WorldMath.separation(t), 0f, 1f);
            // quick fade in, slower fade out
            float alpha = envelope(t, 0.05f, 0.20f);
            list.add(new PostPass("world_warp", u -> {
                u.v3("Target", rel);
                u.f4("P0", (float) n.x, (float) n.z, halfLength, alpha);
                u.f4("P1", (float) offset.x * slide, (float) offset.y * slide,
                    (float) offset.z * slide, falloff);
                // Progress times length in ticks over 20 ticks per second gives elapsed seconds
                // for the shader's animation.
                u.f4("P2", (float) (surfaceY - cam.y), t * ticks / 20f, strata, 0);
                u.f4("P3", c[0], c[1], c[2], edgeStrength);
            }));
        });
    }

    /// The chunks around `at` rise and fall in a seeded wave, with a
    /// glow. False when world effects are turned off.
    public static boolean heave(Vec3 at, float radius, float amount, float period,
                                float variation, long seed, int glow, float glowStrength, int ticks) {
        if (!CoreFx.worldEffects()) return false;
        float[] c = rgb(glow);
        // Folds any seed into a small float that float precision holds exactly: -996..996 becomes
        // 0.37..996.37. For example, seed 1000 gives 3.37.
        float seedF = Math.abs(seed % 997L) + 0.37f;
        return CoreFx.play(ticks, (t, s, list) -> {
            Vec3 cam = CoreFx.camera();
            Vec3 rel = at.subtract(cam);
            // The corner of the camera's chunk; floor keeps negatives right, so x = -5 snaps to
            // -16.
            double cx = Math.floor(cam.x / 16.0) * 16.0;
            double cz = Math.floor(cam.z / 16.0) * 16.0;
            float alpha = envelope(t, 0.10f, 0.25f);
            list.add(new PostPass("world_heave", u -> {
                u.v3("Target", rel);
                u.f4("P0", amount, period, seedF, variation);
                // The edge width is a quarter of the radius, but never under 8 blocks.
                u.f4("P1", radius, Math.max(8f, radius * 0.25f), t * ticks / 20f, alpha);
                u.f4("P2", 16f, (float) (cx - cam.x), (float) (cz - cam.z), 0.8f);
                u.f4("P3", c[0], c[1], c[2], glowStrength);
                // chunk coordinates of the camera, wrapped to 4096 so they
                // stay exact in float
                u.f2("ChunkBase", Math.floorMod((long) (cx / 16.0), 4096L),
                    Math.floorMod((long) (cz / 16.0), 4096L));
            }));
        });
    }

    /// Up to four concentric rings leave the impact point and grow to
    /// `maxRadius`, each one weaker than the last and wearing a rim.
    /// False when world effects are turned off.
    public static boolean gravityWave(Vec3 at, int count, float maxRadius, float gap,
                                      float width, float amount, float aberration, int rim,
                                      float rimStrength, int ticks) {
        if (!CoreFx.worldEffects()) return false;
        float[] c = rgb(rim);
        // The shader has four ring slots; unused ones stay at radius and strength 0.
        int n = Mth.clamp(count, 1, 4);
        return CoreFx.play(ticks, (t, s, list) -> {
            Vec3 rel = at.subtract(CoreFx.camera());
            float front = maxRadius * t;
            float[] r = new float[4];
            float[] st = new float[4];
            for (int i = 0; i < n; i++) {
                // Ring i trails the front by i gaps and counts only once its radius is positive.
                // Strengths are 1, 0.8, 0.6 and 0.4.
                r[i] = front - i * gap;
                st[i] = r[i] > 0 ? 1f - 0.2f * i : 0;
            }
            float alpha = envelope(t, 0.03f, 0.15f);
            list.add(new PostPass("gravity_wave", u -> {
                u.v3("Target", rel);
                u.f4("P0", amount, width, aberration, alpha);
                u.f4("P1", r[0], r[1], r[2], r[3]);
                u.f4("P2", st[0], st[1], st[2], st[3]);
                u.f4("P3", c[0], c[1], c[2], rimStrength);
                u.vec4s("Pts", new float[]{maxRadius, 0, 0, 0});
            }));
            // Raises bloom to at least 0.3, never lowering a stronger request from another effect.
            s.bloom = Math.max(s.bloom, 0.3f);
        });
    }

    /// Plays a named effect sent over the network; unknown ids and
    /// messages with too few parameters are ignored.
    public static void play(FxNetwork.Named n) {
        Vec3 at = new Vec3(n.x(), n.y(), n.z());
        float[] p = n.p();
        // film:<key> starts a registered film on the client
        if (n.id().startsWith("film:")) {
            Film.clientStart(n);
            return;
        }
        switch (n.id()) {
            case "ward" -> BulwarkView.add(n);
            case "hit" -> { if (p.length >= 1 && GraphicsConfig.flag(GraphicsConfig.HIT_FEEL, true)) CoreFx.hit(p[0]); }
            // p = normal x, z; offset x, z; half length; surface y; ticks. Falloff is fixed at 0.
            case "warp" -> { if (p.length >= 7) warp(at, new Vec3(p[0], 0, p[1]), new Vec3(p[2], 0, p[3]),
                p[4], 0f, p[5], 0xFF6A2A, 1f, 0.8f, Math.round(p[6])); }
            // p = radius, amount, period, ticks. The seed is fixed at 1.
            case "heave" -> { if (p.length >= 4) heave(at, p[0], p[1], p[2], 0.7f, 1, 0xFF6A2A, 0.8f, Math.round(p[3])); }
            // p = count, max radius, gap, width, amount, ticks.
            case "wave" -> { if (p.length >= 6) gravityWave(at, Math.round(p[0]), p[1], p[2], p[3],
                p[4], 0.6f, 0xB8C8FF, 1f, Math.round(p[5])); }
        }
    }
}
