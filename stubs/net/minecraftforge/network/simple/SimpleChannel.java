// Stand-in for Forge's SimpleChannel (net.minecraftforge.network.simple): indexed messages, each encoded into a
// FriendlyByteBuf and decoded into a new instance on the other side of the one-process game.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<MSG>(int index, BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder,
                                BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final boolean versionsAccepted;
    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name, boolean versionsAccepted) {
        this.name = name;
        this.versionsAccepted = versionsAccepted;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder,
                                      BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        Message<MSG> m = new Message<>(index, encoder, decoder, messageConsumer);
        byClass.put(messageType, m);
        byIndex.put(index, m);
    }

    /** Server to client: reaches the local client when the target includes its player. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        ServerPlayer client = NetworkHooks.clientPlayer.get();
        // Only the one local client can receive, so other players a target reaches get nothing;
        // Forge sends to each matching player's connection.
        if (client == null || !target.includes(client)) return;
        deliver(message, NetworkDirection.PLAY_TO_CLIENT, null, NetworkHooks.clientExecutor);
    }

    /** Client to server: handled on the server with the client's server-side player as sender. */
    public <MSG> void sendToServer(MSG message) {
        ServerPlayer sender = NetworkHooks.clientPlayer.get();
        if (sender == null) return;
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender, NetworkHooks.serverExecutor);
    }

    @SuppressWarnings("unchecked")
    private <MSG> void deliver(MSG message, NetworkDirection direction, ServerPlayer sender, Consumer<Runnable> side) {
        Message<MSG> m = (Message<MSG>) byClass.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + name);
        // When the version is refused, the message is dropped silently here, after the
        // registration check. In Forge, a channel version the other side refuses fails the
        // connection handshake instead.
        if (!versionsAccepted) return;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(m.index());
        m.encoder().accept(message, buf);
        side.accept(() -> receive(buf, direction, sender));
    }

    @SuppressWarnings("unchecked")
    private <MSG> void receive(FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer sender) {
        Message<MSG> m = (Message<MSG>) byIndex.get(buf.m_130242_());
        if (m == null) return;
        MSG decoded = m.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        m.handler().accept(decoded, () -> context);
    }
}
