package com.alvevo.authcore.client;

import com.alvevo.authcore.api.ModGate;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;

/**
 * Hides a GUI layer when {@link ModGate} does not allow the layer's namespace
 * here. Checked at draw time.
 */
@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class ModGateClient {

    private ModGateClient() {}

    @SubscribeEvent
    public static void onLayer(RenderGuiLayerEvent.Pre event) {
        // Cancelling the Pre event skips only this layer for this frame. The gate is asked every
        // frame, so a change takes effect at once.
        if (!ModGate.allowsHere(event.getName().getNamespace()))
            event.setCanceled(true);
    }
}
