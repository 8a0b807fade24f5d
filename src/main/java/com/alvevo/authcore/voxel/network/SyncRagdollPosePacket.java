/*
 * Sends one entity's ragdoll pose snapshot to clients. The entity id is written first and the
 * snapshot follows through VoxelPoseSnapshotCodec; decode reads both back in the same order. On
 * the client, handle queues ClientRagdollPoses.apply for the main thread, wrapped in DistExecutor
 * so the client-only class is reached only on the client distribution.
 */
package com.alvevo.authcore.voxel.network;

import com.alvevo.authcore.voxel.client.ClientRagdollPoses;
import com.alvevo.authcore.voxel.common.VoxelPoseSnapshot;
import com.alvevo.authcore.voxel.common.VoxelPoseSnapshotCodec;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public final class SyncRagdollPosePacket {
    private final int entityId;
    private final VoxelPoseSnapshot poseSnapshot;

    public SyncRagdollPosePacket(int entityId, VoxelPoseSnapshot poseSnapshot) {
        this.entityId = entityId;
        this.poseSnapshot = poseSnapshot;
    }

    /**
     * The snapshot format belongs to VoxelPoseSnapshotCodec, so write and read there must stay in
     * step with each other.
     */
    public static void encode(SyncRagdollPosePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId);
        VoxelPoseSnapshotCodec.write(buffer, packet.poseSnapshot);
    }

    public static SyncRagdollPosePacket decode(FriendlyByteBuf buffer) {
        return new SyncRagdollPosePacket(buffer.m_130242_(), VoxelPoseSnapshotCodec.read(buffer));
    }

    public static void handle(SyncRagdollPosePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            // The nested suppliers mean ClientRagdollPoses is referenced only when running on
            // Dist.CLIENT. A direct call here could fail class loading on a dedicated server.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientRagdollPoses.apply(packet.entityId, packet.poseSnapshot)));
        }
        context.setPacketHandled(true);
    }
}
