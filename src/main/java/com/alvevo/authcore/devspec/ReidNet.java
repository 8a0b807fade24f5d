/*
 * Registers a Forge channel with two messages, both encoded through their records' stream codecs.
 * Key carries an input code and a target id from client to server, where ReidMoves.handle runs on
 * the main thread. Fx carries an effect kind, an entity id, another id and a value array from
 * server to clients, where ReidClient.fx presents it. register must run before key, fx or fxTo,
 * because all three use the static channel it sets.
 */
package com.alvevo.authcore.devspec;

import com.alvevo.authcore.devspec.client.ReidClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The dev-spec channel: the client tells the server which input it pressed and
 * at what, the server does the gameplay work, then sends a small "fx" message
 * to every player tracking the entity, which each client presents locally.
 */
public final class ReidNet {
    /**
     * Both acceptance predicates compare the peer's channel version to this string with equals, so
     * a peer announcing any other string fails the check.
     */
    private static final String VERSION = "1";
    /**
     * Stays null until register runs; the send methods use it without a check.
     */
    private static SimpleChannel channel;

    // Input kinds.
    public static final int CHAIN = 1;
    public static final int DASH = 2;
    public static final int SKY_CHARGE = 4;
    public static final int SKY_RELEASE = 5;
    public static final int DISCHARGE = 6;
    public static final int SPACE_CHARGE = 7;
    public static final int SPACE_RELEASE = 8;
    public static final int SEVER = 9;
    public static final int HUNDRED_CHARGE = 10;
    public static final int HUNDRED_RELEASE = 11;
    public static final int AURA = 12;
    public static final int THROW = 13;
    public static final int YIELD_ASK = 14;
    public static final int YIELD_CONFIRM = 15;
    public static final int CANCEL = 16;
    public static final int VOICE = 17;
    public static final int RUSH = 18;
    public static final int RUSH_END = 19;
    public static final int STAB = 20;
    public static final int THROW_ALL = 21;

    private ReidNet() {
    }

    public static void register() {
        channel = NetworkRegistry.newSimpleChannel(ResourceLocation.fromNamespaceAndPath("reauthcore", "rva"),
                () -> VERSION, VERSION::equals, VERSION::equals);
        // Discriminator 0. The sender is read on the network thread, but the move runs later on
        // the main thread through enqueueWork; the null check skips messages that arrive without a
        // sending player.
        channel.registerMessage(0, Key.class, (k, b) -> Key.CODEC.encode(b, k), Key.CODEC::decode, (k, ctx) -> {
            ServerPlayer player = ctx.get().getSender();
            ctx.get().enqueueWork(() -> {
                if (player != null) {
                    ReidMoves.handle(player, k.action, k.target);
                }
            });
            // Set outside the queued task, so the packet is marked handled as soon as the work is
            // queued, not after it runs.
            ctx.get().setPacketHandled(true);
        });
        // Discriminator 1. The nested supplier given to DistExecutor is only evaluated on the
        // client, so ReidClient is not touched on a dedicated server.
        channel.registerMessage(1, Fx.class, (f, b) -> Fx.CODEC.encode(b, f), Fx.CODEC::decode, (f, ctx) -> {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ReidClient.fx(f.kind, f.entity, f.other, f.d)));
            ctx.get().setPacketHandled(true);
        });
    }

    /** Client → server. */
    public record Key(int action, int target) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Key> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("reauthcore", "rva_key"));
        /**
         * Action is written as a VarInt and target as a fixed four-byte int; the reader must use
         * the same order and widths.
         */
        public static final StreamCodec<FriendlyByteBuf, Key> CODEC =
                StreamCodec.of((b, k) -> { b.writeVarInt(k.action); b.writeInt(k.target); },
                        b -> new Key(b.readVarInt(), b.readInt()));
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → clients: an effect kind, the entity it is on, another id and up to 64 values. */
    public record Fx(String kind, int entity, int other, double[] d) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Fx> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("reauthcore", "rva_fx"));
        public static final StreamCodec<FriendlyByteBuf, Fx> CODEC =
                StreamCodec.of((b, f) -> {
                    // The kind string is capped at 64 characters, on both the write side and the
                    // read side.
                    b.writeUtf(f.kind, 64);
                    b.writeInt(f.entity);
                    b.writeInt(f.other);
                    // The value count goes first as a VarInt so the reader knows how many doubles
                    // follow.
                    b.writeVarInt(f.d.length);
                    for (double v : f.d) b.writeDouble(v);
                }, b -> {
                    String kind = b.readUtf(64);
                    int entity = b.readInt();
                    int other = b.readInt();
                    // A count above 64 is cut down to 64, so a prefix announcing 100 values
                    // decodes into a 64-element array.
                    int n = Math.min(64, b.readVarInt());
                    double[] d = new double[n];
                    for (int i = 0; i < n; i++) d[i] = b.readDouble();
                    return new Fx(kind, entity, other, d);
                });
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client side: send one input to the server. */
    public static void key(int action, int target) {
        // Runs on the client; the server treats this player as the sender in the Key handler.
        channel.sendToServer(new Key(action, target));
    }

    /** Server side: send an effect to everyone tracking {@code on}, and to {@code on} itself. */
    public static void fx(Entity on, String kind, int other, double... d) {
        // Fx.entity is always the network id of on; d may be empty when no values are passed.
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> on), new Fx(kind, on.getId(), other, d));
    }

    /** Same, but only to one player. */
    public static void fxTo(ServerPlayer to, Entity on, String kind, int other, double... d) {
        // Goes only to the player to, while the entity id still comes from on, which can be a
        // different entity.
        channel.send(PacketDistributor.PLAYER.with(() -> to), new Fx(kind, on.getId(), other, d));
    }
}
