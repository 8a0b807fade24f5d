package com.alvevo.authcore.client;

import com.alvevo.authcore.api.ModGate;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;

/**
 * Hides a GUI layer when {@link ModGate} does not allow the layer's namespace
 * here. Checked at draw time.
 */
@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class ModGateClient {

    private ModGateClient() {}

    @SubscribeEvent
    public static void onLayer(RenderGuiOverlayEvent.Pre event) {
        // Cancelling the Pre event skips only this layer for this frame. The gate is asked every
        // frame, so a change takes effect at once.
        if (!ModGate.allowsHere(event.getOverlay().id().getNamespace()))
            event.setCanceled(true);
    }
}
