/*
 * Forge client hooks that drive ClientZones: the clock advances once per client tick, living ticks
 * the zones gate are cancelled, sound plays go to SlowSound, and every view is dropped on logout
 * or level change.
 */
package com.alvevo.authcore.time.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;

@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class TimeClient {

    private TimeClient() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Client tick events fire in both phases, so filtering to END advances the clock exactly
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        ClientZones.tick();
    }

    /** The client's tick hook {@link ClientZones#skip} is asked by; the skipped ticks are what partial() stretches. */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // The side check keeps server-side ticks in the same process from banking rate; at rate
        // 0.2, four of every five ticks are cancelled.
        if (event.getEntity().level().isClientSide() && ClientZones.skip(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onSound(net.minecraftforge.client.event.sound.PlaySoundEvent event) {
        SlowSound.onPlay(event);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientZones.clear();
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        // Changing level drops every view.
        if (event.getOldPlayer().level() != event.getNewPlayer().level()) {
            // clear also empties the tick banks, so no stale fractions carry into the new level.
            ClientZones.clear();
        }
    }
}
