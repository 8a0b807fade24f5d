package com.alvevo.authcore.time;

import com.alvevo.authcore.time.client.ClientZones;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The zone's only wire. The server sends <em>facts about the zone</em>;
 * the client derives everything it shows from them.
 *
 * <h2>What travels</h2>
 *
 * <ul>
 *   <li>{@link #START}: to the dimension when a zone forms, or to one
 *       player who joins it. Carries the shell and the source's identity.</li>
 *   <li>{@link #EXTEND}: the zone's new duration.</li>
 *   <li>{@link #END}: once. Carries the source's recorded motion as a
 *       {@link Zone.Sample} list, so the client can <em>replay</em> it.</li>
 * </ul>
 */
public final class TimeNet {

    /**
     * This is passed to the registrar as the payload version.
     */
    private static final String PROTOCOL = "1";
    private static SimpleChannel channel;

    /**
     * The kind is sent as a varint, and the client dispatches on these values.
     */
    public static final int START = 0, END = 1, EXTEND = 2;

    /**
     * Cap on the replayed path. Above the cap the list is
     * <em>sampled evenly across the whole ended window</em> rather than
     * truncated, and the last sample is always kept.
     */
    private static final int MAX_SAMPLES = 600;

    private TimeNet() {}

    public static void register() {
        channel = NetworkRegistry.newSimpleChannel(new ResourceLocation("reauthcore", "time"),
                () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
        // Work is queued onto the client's main thread. The raw bytes are rewrapped so ClientZones
        // can read them as a buffer.
        channel.registerMessage(0, Msg.class, (m, buf) -> Msg.encode(buf, m), Msg::decode, (m, ctx) -> {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    ClientZones.handle(m.kind(), new FriendlyByteBuf(Unpooled.wrappedBuffer(m.data())))));
            ctx.get().setPacketHandled(true);
        });
    }

    private static Msg msg(int kind, Consumer<FriendlyByteBuf> w) {
        // The message is written into a scratch buffer and copied out as bytes. One payload type
        // then carries all three kinds.
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        w.accept(out);
        byte[] data = new byte[out.readableBytes()];
        out.readBytes(data);
        return new Msg(kind, data);
    }

    private static void send(ServerLevel level, int kind, Consumer<FriendlyByteBuf> w) {
        channel.send(PacketDistributor.DIMENSION.with(level::dimension), msg(kind, w));
    }

    // ---- start ------------------------------------------------------

    /** Send the shell to every player in the dimension. */
    static void start(Zone z) {
        send(z.level, START, b -> writeStart(b, z));
    }

    /** The same shell, to one player. Used on login and dimension change. */
    public static void startTo(ServerPlayer p, Zone z) {
        channel.send(PacketDistributor.PLAYER.with(() -> p), msg(START, b -> writeStart(b, z)));
    }

    /**
     * The field order here is the START wire format. The client must read these fields in exactly
     * this order.
     */
    private static void writeStart(FriendlyByteBuf b, Zone z) {
        b.writeVarInt(z.id);
        b.writeVarInt(z.source.getId());
        b.writeDouble(z.radius);
        b.writeDouble(z.rate);
        b.writeDouble(z.ramp);
        // Duration in ticks.
        b.writeVarInt((int) (z.end - z.start));
        b.writeUtf(z.kind);
        b.writeBoolean(z.hideSource);
        b.writeVarInt(z.easeIn);
        // No hit reaction is announced while the zone's hits are frozen.
        b.writeBoolean(z.hitReaction && !z.frozenHits);
        b.writeDouble(z.easeFrom);
        // The source's pose at zone start.
        z.first.write(b);
        b.writeBoolean(z.slowsPlayers);
        b.writeBoolean(z.mobsOnly);
    }

    // ---- extend -----------------------------------------------------

    /** Send the zone's new duration to every player in the dimension. */
    static void extend(Zone z) {
        send(z.level, EXTEND, b -> {
            b.writeVarInt(z.id);
            b.writeVarInt((int) (z.end - z.start));
        });
    }

    // ---- end --------------------------------------------------------

    /**
     * The source's motion over the zone's lifetime, as the client should
     * <em>relive</em> it. Downsampled so the packet stays bounded no
     * matter how long the zone ran. When not replaying, an empty list is
     * sent.
     */
    static void end(Zone z, boolean replay) {
        send(z.level, END, b -> {
            b.writeVarInt(z.id);
            b.writeBoolean(replay);
            // Without replay the flag is still written, followed by a count of 0.
            List<Zone.Sample> all = replay ? z.path : List.of();
            int n = all.size();
            // The step is the ceiling of n / MAX_SAMPLES, so at most 600 evenly spaced samples are
            // sent. For example, n = 1500 gives step 3 and indices 0, 3, …, 1497. Lists of 600 or
            // fewer go out whole, and an empty list sends nothing.
            int step = Math.max(1, (n + MAX_SAMPLES - 1) / MAX_SAMPLES);
            List<Zone.Sample> path = new ArrayList<>(n / step + 1);
            for (int i = 0; i < n; i += step) path.add(all.get(i));
            // The last sample is appended unless the stepping already landed on it. With n = 1500
            // and step 3, index 1499 is added, for 501 entries.
            if (n > 0 && (n - 1) % step != 0) path.add(all.get(n - 1));
            b.writeVarInt(path.size());
            for (Zone.Sample s : path) s.write(b);
        });
    }

    // ---- payload ----------------------------------------------------

    public record Msg(int kind, byte[] data) {
        /**
         * Layout: kind as a varint, then the length-prefixed bytes. decode reads them back in the
         * same order.
         */
        static void encode(FriendlyByteBuf buf, Msg m) {
            buf.writeVarInt(m.kind);
            buf.writeByteArray(m.data);
        }

        static Msg decode(FriendlyByteBuf buf) {
            return new Msg(buf.readVarInt(), buf.readByteArray());
        }
    }
}
