// Stand-in for Forge's ServerStoppingEvent (net.minecraftforge.event.server): server lifecycle, on the Forge bus.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
