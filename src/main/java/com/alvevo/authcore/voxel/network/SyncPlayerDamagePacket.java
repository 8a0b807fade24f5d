/*
 * Carries one player's voxel damage state, as an NBT tag, from the server to clients. encode
 * writes the UUID and then the tag, and decode reads them back in that order. handle rebuilds a
 * VoxelDamageState from the tag and stores it as that player's client state, with the work queued
 * onto the main thread.
 */
package com.alvevo.authcore.voxel.network;

import com.alvevo.authcore.voxel.common.VoxelDamageManager;
import com.alvevo.authcore.voxel.common.VoxelDamageState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public final class SyncPlayerDamagePacket {
    private final UUID playerId;
    private final CompoundTag stateTag;

    public SyncPlayerDamagePacket(UUID playerId, CompoundTag stateTag) {
        this.playerId = playerId;
        this.stateTag = stateTag;
    }

    /**
     * The write order must match the read order in decode, or the UUID and tag would be read from
     * the wrong bytes.
     */
    public static void encode(SyncPlayerDamagePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.playerId);
        buffer.m_130079_(packet.stateTag);
    }

    public static SyncPlayerDamagePacket decode(FriendlyByteBuf buffer) {
        return new SyncPlayerDamagePacket(buffer.m_130259_(), buffer.m_130260_());
    }

    public static void handle(SyncPlayerDamagePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Packets arriving in any other direction are ignored but still marked as handled.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> VoxelDamageManager.setClientState(packet.playerId, VoxelDamageState.load(packet.stateTag)));
        }
        context.setPacketHandled(true);
    }
}
