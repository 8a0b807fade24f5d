package com.alvevo.authcore.devspec.client;

import com.alvevo.authcore.client.fx.CoreFx;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.TickEvent;

/** Client-side rage aura for every entity in ReidClient.AURA, drawn with CoreFx.emanate
 *  and a position trail; falls back to CoreFx.aura when emanate is unavailable. The
 *  public fields are tunable at runtime. */
@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class RageAura {
    private RageAura() {}

    public static float radius = 1.1f, height = 2.6f, density = 0.7f;
    public static float rise = 1.6f;
    private static final int TRAIL_POINTS = 8, TRAIL_EVERY = 2;
    /**
     * Keyed by entity id. Entries are removed only through out().
     */
    private static final Map<Integer, ArrayDeque<double[]>> TRAIL = new HashMap<>();
    public static int red = ReidClient.BLOOD, ink = ReidClient.INK;

    private static final Map<Integer, Long> LIT = new HashMap<>();

    /** Start/stop signals: lighting records the time so the aura swells briefly. */
    static void lit(int id) { Minecraft mc = Minecraft.getInstance(); if (mc.level != null) LIT.put(id, mc.level.getGameTime()); }
    static void out(int id) { LIT.remove(id); TRAIL.remove(id); }

    /** Trail for one entity: pushes the current position every TRAIL_EVERY ticks, keeps the
     *  last TRAIL_POINTS, and returns them flat as [x,y,z,fade]. */
    private static float[] trail(Entity e, long now) {
        ArrayDeque<double[]> q = TRAIL.computeIfAbsent(e.getId(), k -> new ArrayDeque<>());
        // A point is added only on even game ticks, so eight points span about 16 ticks.
        if (now % TRAIL_EVERY == 0) {
            q.addFirst(new double[] {e.getX(), e.getY(), e.getZ()});
            while (q.size() > TRAIL_POINTS) q.removeLast();
        }
        float[] out = new float[q.size() * 4];
        int i = 0;
        for (double[] p : q) {
            out[i * 4] = (float) p[0];
            out[i * 4 + 1] = (float) p[1];
            out[i * 4 + 2] = (float) p[2];
            // Fade is 0.9 for the newest point and falls by 0.1125 per step, down to about 0.11
            // for the eighth.
            out[i * 4 + 3] = 0.9f * (1f - i / (float) TRAIL_POINTS);
            i++;
        }
        return out;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ReidClient.AURA.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // While paused, nothing is emitted and trails do not advance.
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        long now = mc.level.getGameTime();
        for (int id : ReidClient.AURA) {
            Entity e = mc.level.getEntity(id);
            if (e == null || !e.isAlive() || e.isInvisible()) continue;
            // The player's own aura is skipped in first person.
            if (id == mc.player.getId() && mc.options.getCameraType() == CameraType.FIRST_PERSON) continue;
            // Swell: right after lighting the aura is larger and denser, decaying back quickly.
            Long lit = LIT.get(id);
            // since is in seconds. Never lit counts as 99 s, so swell is 1.
            double since = lit == null ? 99.0 : (now - lit) / 20.0;
            // Swell is 2.2 at lighting and about 1.27 half a second later.
            float swell = (float) (1.0 + 1.2 * Math.exp(-since * 3.0));
            // Scale is relative to a 1.8-block-tall entity.
            float scale = e.getBbHeight() / 1.8f;
            // Each entity uses its own key. The fallback runs whenever emanate returns false.
            if (!CoreFx.emanate("rva_aura_" + id, e,
                    radius * scale * (0.8f + 0.2f * swell), height * scale * (0.9f + 0.1f * swell),
                    density * swell, rise,
                    red, ink, null, trail(e, now))) {
                // fallback when emanate is not available
                CoreFx.aura(e, red, ink, 1f, 0.08f, 0.9f);
            }
        }
    }
}
