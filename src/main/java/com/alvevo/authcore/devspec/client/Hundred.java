package com.alvevo.authcore.devspec.client;

import com.mojang.blaze3d.platform.Window;
import com.alvevo.authcore.client.fx.CoreFx;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The hundred-cut effect: chords are drawn across the target, then cut open at
 * {@link #OPEN} with a burst of screen effects. The layout follows from the seed,
 * so the same seed gives the same chords.
 */
final class Hundred {

    /** Chords traced across the body before the cuts begin. */
    static final int LINES = 100;
    /** Ticks over which the chords are drawn. */
    static final int LINES_TICKS = 40;
    /** Tick at which the chords are cut open. */
    static final int OPEN = 52;

    /** Reds picked per chord. */
    private static final int[] REDS = {0xA72018, 0xC3261A, 0xDC341F, 0xE0171D};

    private Hundred() {
    }

    /**
     * Plays the whole scene around {@code centre}.
     * @param target entity id of the target; the vignette is stronger when it is the local player
     */
    static void start(Minecraft mc, Vec3 centre, float radius, long seed, int target) {
        // All randomness comes from this seed, in a fixed order. Adding or removing any random
        // call changes every later chord.
        RandomSource random = RandomSource.create(seed);
        Vec3[][] chords = new Vec3[LINES][];
        for (int i = 0; i < LINES; i++) {
            // The vertical part is scaled by 0.6, so chords tend toward the horizontal.
            Vec3 axis = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.6, random.nextGaussian()).normalize();
            Vec3 jitter = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize()
                    .scale(radius * 0.6 * random.nextDouble());
            // Removes jitter's component along the chord, so the midpoint moves across it, at most
            // 0.6 radius from centre.
            Vec3 mid = centre.add(jitter.subtract(axis.scale(jitter.dot(axis))));
            // Half-length is 0.7 to 1.2 radius.
            double half = radius * (0.7 + 0.5 * random.nextDouble());
            Vec3 a = mid.subtract(axis.scale(half));
            Vec3 b = mid.add(axis.scale(half));
            chords[i] = new Vec3[]{a, b};
            // Chords appear quickly at first, then more slowly.
            int delay = (int) (LINES_TICKS * Math.sqrt(i / (double) LINES));
            int red = REDS[random.nextInt(REDS.length)];
            // Brief white flash as the chord is drawn.
            CutLines.add(a, b, 0.014f * 0 + 0.025f, ReidClient.NONE, ReidClient.WHITE, delay, 3, 1.0f);
            // The red chord itself, held until OPEN.
            CutLines.add(a, b, 0.014f, ReidClient.INK, red, delay + 2, OPEN - delay, 0.15f);
            // A last white flash just before the cut.
            CutLines.add(a, b, 0.012f, ReidClient.NONE, ReidClient.WHITE, LINES_TICKS + 7, 2, 1.0f);
            // At OPEN each chord is cut by a bowed slash.
            Vec3 perp = axis.cross(new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian())).normalize();
            Vec3 fold = perp.scale(half * (0.12 + 0.18 * random.nextDouble()));
            // Cuts land on ticks 52 to 54.
            int seal = OPEN + random.nextInt(3);
            CutLines.slash(a, b, fold, 0.12f + 0.12f * random.nextFloat(), ReidClient.INK, red, seal, 16 + random.nextInt(10), 0.35f);
            // Sparks flung from the slash.
            for (int s = 0; s < 2; s++) {
                Vec3 pop = a.lerp(b, random.nextDouble()).add(fold.scale(0.8));
                Vec3 fling = new Vec3(random.nextGaussian(), random.nextGaussian() + 0.4, random.nextGaussian()).normalize()
                        .scale(0.5 + random.nextDouble());
                CutLines.add(pop, pop.add(fling), 0.02f, ReidClient.NONE,
                        random.nextBoolean() ? ReidClient.HOT : ReidClient.EMBER, seal + 1 + random.nextInt(5), 4, 0.3f);
            }
        }
        // The lines above are queued at any distance. Screen effects are skipped beyond 64 blocks.
        double distance = mc.player.position().distanceTo(centre);
        if (distance > 64) {
            return;
        }

        // Desaturate and darken the screen until the cut.
        boolean onMe = target == mc.player.getId();
        CoreFx.play(OPEN, (age, color, passes) -> {
            // Reaches full strength once age passes one third.
            float gone = Math.min(1.0f, age * 3);
            color.addDesaturate(0.55f * gone);
            color.addVignette(ReidClient.INK, (onMe ? 0.75f : 0.55f) * gone);
            color.contrast += 0.25f * gone;
        });
        // The freeze covers the last 6 ticks before the cut.
        CoreFx.after(OPEN - 6, () -> CoreFx.freeze(6));

        CoreFx.after(OPEN, () -> {
            CoreFx.impact(8, 2, centre);
            CoreFx.after(2, () -> CoreFx.impact(1, 2, centre));
            Window win = mc.getWindow();
            // max(1, ...) keeps a minimised window from dividing by zero.
            float aspect = (float) win.getWidth() / Math.max(1, win.getHeight());
            for (int i = 0; i < 5; i++) {
                // Takes 6-bit windows of the seed (bits 0-5, 6-11, and so on). Each is 0 to 63, so
                // only the first 64 chords can be picked, and picks may repeat.
                Vec3[] chord = chords[(int) ((seed >>> (6 * i)) & 0x3F) % LINES];
                float[] a = CoreFx.uv(chord[0]);
                float[] b = CoreFx.uv(chord[1]);
                // Each burst is aligned with its chord's direction on screen.
                float angle = (float) Math.atan2(b[1] - a[1], (b[0] - a[0]) * aspect);
                CoreFx.basic(14, 1.0f, ReidClient.WHITE, ReidClient.INK, angle, 0.0f, chord[0].lerp(chord[1], 0.5), 16 + 2 * i);
            }
            CoreFx.bloom(1.2f, 18);
            CoreFx.aberration(0.8f, 10);
            CoreFx.zoomBlur(0.8f, 10);
            CoreFx.shake(centre, onMe ? 1.2f : 0.9f, 64);
            CoreFx.shockwave(centre, radius * 1.6f, ReidClient.DUST, 1.0f, 20);
            ReidClient.ground(mc, centre.add(0, -radius * 0.5, 0), 120, 1.1);
            CoreFx.after(5, () -> CoreFx.fade(0xFFF4F0, 0.5f, 0, 2, 12));
        });
    }
}
