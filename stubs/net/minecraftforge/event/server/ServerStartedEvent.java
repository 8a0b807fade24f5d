// Stand-in for Forge's ServerStartedEvent (net.minecraftforge.event.server): server lifecycle, on the Forge bus.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
