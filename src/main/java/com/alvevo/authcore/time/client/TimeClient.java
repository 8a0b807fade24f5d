package com.alvevo.authcore.time.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class TimeClient {

    private TimeClient() {}

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // Runs after each client tick; this is the only thing that advances the zone clock.
        ClientZones.tick();
    }

    @SubscribeEvent
    public static void onSound(net.neoforged.neoforge.client.event.sound.PlaySoundEvent event) {
        SlowSound.onPlay(event);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Leaving the server drops all views and banks.
        ClientZones.clear();
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        // Changing level drops every view.
        if (event.getOldPlayer().level() != event.getNewPlayer().level()) {
            ClientZones.clear();
        }
    }
}
