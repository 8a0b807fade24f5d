/*
 * Defines the cinema network channel and the six message records that travel on it, each with an
 * encode, decode and handle method. The server tells clients to play or stop a cinematic, set a
 * pose or switch an interactive scene on or off. Clients send skip requests and game input back.
 * Client-bound handlers queue their work onto the main thread and run only on the client side.
 * Server-bound handlers pass the sending player to Cinema.skip or Interactive.input. register must
 * run before any message is sent, and sendAround and send are the server's two delivery helpers.
 */
package com.alvevo.authcore.cinema;

import com.alvevo.authcore.cinema.client.CinemaClient;
import com.alvevo.authcore.cinema.client.CinemaPoses;
import com.alvevo.authcore.cinema.client.InteractiveClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Canale di rete cinema: regia server → client, skip e comandi dei giochi
 *  client → server. Payload con limiti di lunghezza. */
public final class CinemaNetwork {
    private CinemaNetwork() {}

    /**
     * Both client and server compare the other side's version string with equals, so a peer
     * reporting any other value is refused the channel; any change to a message layout needs a
     * matching change here on both sides.
     */
    private static final String PROTOCOL = "3";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("reauthcore", "cinema"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    /** Avvia un cinematic: id, JSON completo, ruoli e tick di partenza. */
    /** Roles → id entità cliente. Al massimo 64 ruoli letti in decodifica. */
    public record Play(String id, String json, Map<String, Integer> roles, int from) {
        static void encode(Play p, FriendlyByteBuf b) {
            // Write order must mirror decode field for field: id, then json (up to 262144), then
            // the role count, then each key/value pair, and finally from.
            b.m_130070_(p.id); b.m_130072_(p.json, 262144);
            // No more roles are written than decode reads, so "from" stays where decode looks for it.
            b.m_130130_(Math.min(p.roles.size(), 64));
            p.roles.entrySet().stream().limit(64).forEach(r -> { b.m_130070_(r.getKey()); b.m_130130_(r.getValue()); });
            b.m_130130_(p.from);
        }
        static Play decode(FriendlyByteBuf b) {
            String id = b.m_130277_();
            String json = b.m_130136_(262144);
            // The role count is clamped to 64, and the LinkedHashMap keeps roles in the order they
            // were sent.
            int n = Math.min(b.m_130242_(), 64);
            Map<String, Integer> r = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) r.put(b.m_130277_(), b.m_130242_());
            return new Play(id, json, r, b.m_130242_());
        }
        static void handle(Play p, Supplier<NetworkEvent.Context> ctx) {
            // The work is queued onto the main thread, and DistExecutor runs CinemaClient.start
            // only on the client dist, so a dedicated server never touches client classes.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> CinemaClient.start(p)));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Stop has no payload: its arrival alone makes the client call CinemaClient.stop.
     */
    public record Stop() {
        static void encode(Stop p, FriendlyByteBuf b) {}
        static Stop decode(FriendlyByteBuf b) { return new Stop(); }
        static void handle(Stop p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> CinemaClient::stop));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Regia mob: pose su un'entità clientside. */
    public record Pose(int entity, String pose, int face, int dur) {
        static void encode(Pose p, FriendlyByteBuf b) {
            // The pose name is capped at 64 on both ends, and face and dur follow in the same
            // order decode reads them.
            b.m_130130_(p.entity); b.m_130072_(p.pose, 64);
            b.m_130130_(p.face); b.m_130130_(p.dur);
        }
        static Pose decode(FriendlyByteBuf b) {
            return new Pose(b.m_130242_(), b.m_130136_(64), b.m_130242_(), b.m_130242_());
        }
        static void handle(Pose p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> CinemaPoses.set(
                            p.entity, p.pose, p.face, p.dur)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Client → server: il player salta la sequenza in corso. */
    public record Skip() {
        static void encode(Skip p, FriendlyByteBuf b) {}
        static Skip decode(FriendlyByteBuf b) { return new Skip(); }
        static void handle(Skip p, Supplier<NetworkEvent.Context> ctx) {
            // The sender is read before the work is queued; it is null when the packet arrives on
            // the client, and then the skip is dropped.
            ServerPlayer sender = ctx.get().getSender();
            ctx.get().enqueueWork(() -> { if (sender != null) Cinema.skip(sender); });
            ctx.get().setPacketHandled(true);
        }
    }

    /** Stato della scena interattiva: server → client. */
    public record InteractiveState(String id, boolean on) {
        static void encode(InteractiveState p, FriendlyByteBuf b) {
            b.m_130070_(p.id); b.writeBoolean(p.on);
        }
        static InteractiveState decode(FriendlyByteBuf b) {
            return new InteractiveState(b.m_130277_(), b.readBoolean());
        }
        static void handle(InteractiveState p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> InteractiveClient.set(
                            p.id, p.on)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Comandi del gioco: button negativo = rotella. Validati server-side
     *  (solo se il player ha una scena interactive attiva). */
    public record InteractiveInput(int button, boolean down, float scroll) {
        static void encode(InteractiveInput p, FriendlyByteBuf b) {
            // button travels as a single signed byte, so only -128..127 survives the round trip;
            // for example 200 arrives as -56 and is then treated as a wheel event.
            b.writeByte(p.button); b.writeBoolean(p.down); b.writeFloat(p.scroll);
        }
        static InteractiveInput decode(FriendlyByteBuf b) {
            return new InteractiveInput(b.readByte(), b.readBoolean(), b.readFloat());
        }
        static void handle(InteractiveInput p, Supplier<NetworkEvent.Context> ctx) {
            // The check that a scene is actually running happens in Interactive.input, not here.
            ServerPlayer sender = ctx.get().getSender();
            ctx.get().enqueueWork(() -> { if (sender != null)
                    Interactive.input(sender, p.button, p.down, p.scroll); });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Called on the client to forward one button press, release or wheel step to the server.
     */
    public static void sendInput(int button, boolean down, float scroll) {
        CHANNEL.sendToServer(new InteractiveInput(button, down, scroll));
    }

    private static boolean registered = false;

    public static void register() {
        // The ids 0–5 identify each message type on the wire, so both sides must register the same
        // record under the same id; the flag turns repeated calls into no-ops.
        if (registered) return;   // registra i messaggi una sola volta
        registered = true;
        CHANNEL.registerMessage(0, Play.class, Play::encode, Play::decode, Play::handle);
        CHANNEL.registerMessage(1, Stop.class, Stop::encode, Stop::decode, Stop::handle);
        CHANNEL.registerMessage(2, Pose.class, Pose::encode, Pose::decode, Pose::handle);
        CHANNEL.registerMessage(3, Skip.class, Skip::encode, Skip::decode, Skip::handle);
        CHANNEL.registerMessage(4, InteractiveState.class, InteractiveState::encode,
                InteractiveState::decode, InteractiveState::handle);
        CHANNEL.registerMessage(5, InteractiveInput.class, InteractiveInput::encode,
                InteractiveInput::decode, InteractiveInput::handle);
    }

    static void sendAround(Entity entity, Object msg) {
        // Reaches every player tracking the entity, plus the entity itself when it is a player.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), msg);
    }

    static void send(ServerPlayer to, Object msg) {
        // Reaches only the given player, which suits per-player state such as InteractiveState.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> to), msg);
    }
}
