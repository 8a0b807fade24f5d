// Stand-in for Forge's NetworkEvent (net.minecraftforge.network): the Context a message handler gets (direction, sender, work queue).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The sending player for client-to-server messages; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs the work at once (the stand-in game is on one thread); a failure is logged, as the game's task queue does. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                System.err.println("[forge] Error executing task: " + e);
                e.printStackTrace();
                return CompletableFuture.failedFuture(e);
            }
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
