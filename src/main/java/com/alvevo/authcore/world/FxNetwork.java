package com.alvevo.authcore.world;

import com.alvevo.authcore.client.fx.BlockDebrisFx;
import com.alvevo.authcore.client.fx.WorldFxPlayer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Server-to-client packets for world effects: block debris and named effects, sent to the
 * players near a point or to a single player.
 */
public final class FxNetwork {

    /**
     * Forge compares this between server and client; change it when a payload layout changes.
     */
    private static final String PROTOCOL = "1";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("reauthcore", "worldfx"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
    /** Debris blocks per packet; longer runs are split over several packets. */
    public static final int MAX_PER_PACKET = 48;

    /** Debris modes, sent as a byte. No enums on the wire. */
    public static final int EXPLODE = 0, SPIRAL = 1, POP = 2, HOVER = 3, PLATE = 4;
    /**
     * Modes travel as a signed byte, so they must stay within 0..127.
     */
    public static final int SINK = 5;
    public static final int DIRECT = 6;

    private FxNetwork() {}

    public static void register() {
        // Handlers run on the network thread; enqueueWork moves the effect onto the client main
        // thread.
        CHANNEL.registerMessage(0, Debris.class, (d, b) -> Debris.encode(b, d), Debris::decode,
            (p, ctx) -> { ctx.get().enqueueWork(() -> BlockDebrisFx.add(p)); ctx.get().setPacketHandled(true); });
        CHANNEL.registerMessage(1, Named.class, (n, b) -> Named.encode(b, n), Named::decode,
            (p, ctx) -> { ctx.get().enqueueWork(() -> WorldFxPlayer.play(p)); ctx.get().setPacketHandled(true); });
    }

    /**
     * Block debris to the clients within {@code range} of {@code near}. Each block travels as a
     * (state id, x, y, z) quad, at most {@link #MAX_PER_PACKET} blocks per packet.
     */
    public static void sendDebris(ServerLevel level, List<BlockPos> positions, List<BlockState> states,
                                  Vec3 near, double range, int mode, Vec3 target, float speed, float spread,
                                  float scale, int life, int hover, boolean massive) {
        // The lists pair up by index, and entries past the shorter list are dropped. If either
        // list is empty, no packet is sent.
        int total = Math.min(positions.size(), states.size());
        for (int from = 0; from < total; from += MAX_PER_PACKET) {
            // For example, 100 blocks go out as packets of 48, 48 and 4.
            int n = Math.min(MAX_PER_PACKET, total - from);
            int[] q = new int[n * 4];
            for (int i = 0; i < n; i++) {
                // The block state id is sent in place of the state itself; the client maps it
                // back.
                q[i * 4] = Block.getId(states.get(from + i));
                BlockPos p = positions.get(from + i);
                q[i * 4 + 1] = p.getX(); q[i * 4 + 2] = p.getY(); q[i * 4 + 3] = p.getZ();
            }
            var d = new Debris(mode, target.x, target.y, target.z, speed, spread, scale, life, hover, massive, q);
            // With a null excluded player, no one in range is skipped.
            CHANNEL.send(PacketDistributor.NEAR.with(PacketDistributor.TargetPoint.p(near.x, near.y, near.z, range,
                level.dimension())), d);
        }
    }

    /** A named effect to one client only. */
    public static void sendNamedTo(ServerPlayer player, String id, Vec3 at, float... p) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Named(id, at.x, at.y, at.z, p));
    }

    /** A named effect to the clients within {@code range} of it.
     *  {@code p} is the per-id parameter run on {@link Named}. See {@link WorldFxPlayer}. */
    public static void sendNamed(ServerLevel level, String id, Vec3 at, double range, float... p) {
        CHANNEL.send(PacketDistributor.NEAR.with(PacketDistributor.TargetPoint.p(at.x, at.y, at.z, range,
            level.dimension())), new Named(id, at.x, at.y, at.z, p));
    }

    /** A named effect at a point, with at most 16 float parameters read back. */
    public record Named(String id, double x, double y, double z, float[] p) {
        static void encode(FriendlyByteBuf b, Named n) {
            // Ids longer than 32 characters fail to encode.
            b.writeUtf(n.id, 32); b.writeDouble(n.x); b.writeDouble(n.y); b.writeDouble(n.z);
            // The count goes out as one byte, and decode keeps at most 16 values, so send no more
            // than 16.
            b.writeByte(n.p.length); for (float f : n.p) b.writeFloat(f);
        }
        static Named decode(FriendlyByteBuf b) {
            String id = b.readUtf(32); double x = b.readDouble(), y = b.readDouble(), z = b.readDouble();
            // The unsigned byte is 0..255 and is capped to the 16 parameters the record documents.
            int n = Math.min(b.readUnsignedByte(), 16); float[] p = new float[n];
            for (int i = 0; i < n; i++) p[i] = b.readFloat();
            return new Named(id, x, y, z, p);
        }
    }

    public record Debris(int mode, double tx, double ty, double tz, float speed, float spread, float scale,
                         int life, int hover, boolean massive, int[] quads) {
        static void encode(FriendlyByteBuf b, Debris d) {
            b.writeByte(d.mode); b.writeDouble(d.tx); b.writeDouble(d.ty); b.writeDouble(d.tz);
            b.writeFloat(d.speed); b.writeFloat(d.spread); b.writeFloat(d.scale);
            b.writeVarInt(d.life); b.writeVarInt(d.hover); b.writeBoolean(d.massive);
            // The count is in blocks, not values; each block is four varints.
            b.writeVarInt(d.quads.length / 4);
            for (int v : d.quads) b.writeVarInt(v);
        }

        static Debris decode(FriendlyByteBuf b) {
            int mode = b.readByte(); double tx = b.readDouble(), ty = b.readDouble(), tz = b.readDouble();
            float speed = b.readFloat(), spread = b.readFloat(), scale = b.readFloat();
            int life = b.readVarInt(), hover = b.readVarInt(); boolean massive = b.readBoolean();
            // Decode caps the count at MAX_PER_PACKET, so sender and receiver must use the same
            // limit.
            int n = Math.min(b.readVarInt(), MAX_PER_PACKET); int[] q = new int[n * 4];
            for (int i = 0; i < q.length; i++) q[i] = b.readVarInt();
            return new Debris(mode, tx, ty, tz, speed, spread, scale, life, hover, massive, q);
        }
    }
}
