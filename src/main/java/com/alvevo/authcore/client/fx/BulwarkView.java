package com.alvevo.authcore.client.fx;

import com.alvevo.authcore.world.FxNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Keeps the wards received from {@link FxNetwork} and hands them out per
 * frame relative to the camera.
 */
final class BulwarkView {
    private BulwarkView() {
    }

    /** At most this many wards are kept; a new one drops the oldest. */
    private static final int MAX = 8;

    /** One ward as received: its centre, its six floats, and when to forget it. */
    private record Seen(Vec3 centre, float kind, float one, float two, float three, float four, long until) {
    }

    private static final List<Seen> WARDS = new ArrayList<>();

    /**
     * Record a ward. Needs at least six floats: kind, four parameters, and a
     * lifetime in ticks.
     */
    static void add(FxNetwork.Named n) {
        float[] p = n.p();
        if (p.length < 6) {
            return;
        }
        if (WARDS.size() >= MAX) {
            // The list is in arrival order, so index 0 is the oldest.
            WARDS.remove(0);
        }
        // Ticks count 50 ms each, truncated to whole ticks: 40 ticks give 2 s, and 2.9 gives 0.1
        // s.
        WARDS.add(new Seen(new Vec3(n.x(), n.y(), n.z()), p[0], p[1], p[2], p[3], p[4],
                System.nanoTime() + (long) p[5] * 50_000_000L));
    }

    /**
     * This frame's wards, 8 floats each: centre relative to the camera, kind,
     * and the four parameters. Expired wards are dropped first.
     */
    static float[] frame(Vec3 camera) {
        long now = System.nanoTime();
        WARDS.removeIf(ward -> ward.until() < now);
        // With no wards, the array is empty.
        float[] out = new float[WARDS.size() * 8];
        int i = 0;
        for (Seen w : WARDS) {
            // Subtracted in double before the cast, keeping precision far from the world origin.
            out[i++] = (float) (w.centre().x - camera.x);
            out[i++] = (float) (w.centre().y - camera.y);
            out[i++] = (float) (w.centre().z - camera.z);
            out[i++] = w.kind();
            out[i++] = w.one();
            out[i++] = w.two();
            out[i++] = w.three();
            out[i++] = w.four();
        }
        return out;
    }
}
