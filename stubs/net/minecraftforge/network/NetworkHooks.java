// Stand-in for Forge's NetworkHooks (net.minecraftforge.network): entity spawn packets, plus the launcher's plug for
// the two sides of the one-process game (who the client's player is, who tracks an entity, where deliveries run).
package net.minecraftforge.network;

import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    /** Launcher: the server-side player of the local client, or null while none is logged in. */
    public static Supplier<ServerPlayer> clientPlayer = () -> null;
    /** Launcher: runs a message's decode+handler on the client's side (default: at once). */
    public static Consumer<Runnable> clientExecutor = Runnable::run;
    /** Launcher: runs a message's decode+handler on the server's side (default: at once). */
    public static Consumer<Runnable> serverExecutor = Runnable::run;
    /** Does this player track this entity (TRACKING_ENTITY targets)? Default: another entity in the player's level. */
    public static BiPredicate<ServerPlayer, Entity> tracking =
            (player, entity) -> player != entity && player.m_9236_() == entity.m_9236_();

    private NetworkHooks() {
    }

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new PlayMessages.SpawnEntity(entity);
    }
}
