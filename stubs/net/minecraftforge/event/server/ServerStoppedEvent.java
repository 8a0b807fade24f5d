// Stand-in for Forge's ServerStoppedEvent (net.minecraftforge.event.server): server lifecycle, on the Forge bus.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
