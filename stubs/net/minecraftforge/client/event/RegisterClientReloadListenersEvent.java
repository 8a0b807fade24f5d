// Stand-in for Forge's RegisterClientReloadListenersEvent (net.minecraftforge.client.event): mods add resource reload listeners (mod bus); the host runs them.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(ResourceManagerReloadListener reloadListener) {
        listeners.add(reloadListener);
    }

    /** What the mods registered, for the host to run on a resource reload. */
    public List<ResourceManagerReloadListener> getListeners() {
        return listeners;
    }
}
