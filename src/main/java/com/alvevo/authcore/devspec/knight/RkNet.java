package com.alvevo.authcore.devspec.knight;

import com.alvevo.authcore.devspec.knight.client.RkClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The Knight's channel: one message kind, a name plus ints, floats and a string. Clients hand it
 * to {@link RkClient#onMsg}; the server runs the world attack, the blow and the battle messages.
 */
public final class RkNet {
    private static final String VERSION = "1";
    private static SimpleChannel channel;

    private RkNet() {}

    public static void register() {
        channel = NetworkRegistry.newSimpleChannel(new ResourceLocation("reauthcore", "rk"),
                () -> VERSION, VERSION::equals, VERSION::equals);
        channel.registerMessage(0, Msg.class, Msg::encode, Msg::decode, Msg::handle);
    }

    /** Null arrays travel as empty ones, so receivers index them directly. */
    public record Msg(String kind, int[] i, float[] f, String s) {
        public static void encode(Msg m, FriendlyByteBuf buf) {
            buf.writeUtf(m.kind);
            buf.writeVarInt(m.i == null ? 0 : m.i.length);
            if (m.i != null) for (int v : m.i) buf.writeInt(v);
            buf.writeVarInt(m.f == null ? 0 : m.f.length);
            if (m.f != null) for (float v : m.f) buf.writeFloat(v);
            buf.writeBoolean(m.s != null);
            if (m.s != null) buf.writeUtf(m.s);
        }

        public static Msg decode(FriendlyByteBuf buf) {
            String kind = buf.readUtf();
            int[] i = new int[count(buf)];
            for (int k = 0; k < i.length; k++) i[k] = buf.readInt();
            float[] f = new float[count(buf)];
            for (int k = 0; k < f.length; k++) f[k] = buf.readFloat();
            return new Msg(kind, i, f, buf.readBoolean() ? buf.readUtf() : null);
        }

        /** Reads an array length; each element takes four bytes, so it cannot exceed what remains. */
        private static int count(FriendlyByteBuf buf) {
            int n = buf.readVarInt();
            if (n < 0 || n > buf.readableBytes() / 4) throw new IllegalArgumentException("Bad array length " + n);
            return n;
        }

        public static void handle(Msg m, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().enqueueWork(() -> {
                if (p != null) server(p, m);
                else DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RkClient.onMsg(m));
            });
            ctx.get().setPacketHandled(true);
        }
    }

    private static void server(ServerPlayer p, Msg m) {
        switch (m.kind) {
            case "wattack" -> { if (m.i.length > 0) RkWorldAttack.start(p, m.i[0]); }
            // A blow in form is shown on every client that sees him.
            case "blow" -> { if (KnightSpec.inForm(p)) around(p, "blow", new int[]{p.getId()}, null, null); }
            default -> RkBattle.onMsg(p, m); // choose, kchoose, acc, hit, graze, soul, flee
        }
    }

    /** Client → server. */
    public static void toServer(String kind, int[] i, float[] f, String s) {
        if (channel != null) channel.sendToServer(new Msg(kind, i, f, s));
    }

    /** Server → everyone tracking {@code p}, and p. */
    public static void around(ServerPlayer p, String kind, int[] i, float[] f, String s) {
        if (channel != null) channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), new Msg(kind, i, f, s));
    }

    /** Server → one player. */
    public static void to(ServerPlayer p, String kind, int[] i, float[] f, String s) {
        if (channel != null) channel.send(PacketDistributor.PLAYER.with(() -> p), new Msg(kind, i, f, s));
    }
}
