/*
 * Owns the one Forge channel for voxel sync packets and registers its two message types. The
 * version supplier and both acceptance checks use the same protocol string with equals, so a peer
 * on a different string is refused.
 */
package com.alvevo.authcore.voxel.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class VoxelNetwork {
    private static final String PROTOCOL = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("reauthcore", "voxel"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );
    /**
     * Makes repeat calls to register() return early instead of registering the same message ids a
     * second time.
     */
    private static boolean registered;

    private VoxelNetwork() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        // Ids 0 and 1 identify the packets on the wire, so client and server must register them
        // with the same ids.
        CHANNEL.registerMessage(
                0,
                SyncPlayerDamagePacket.class,
                SyncPlayerDamagePacket::encode,
                SyncPlayerDamagePacket::decode,
                SyncPlayerDamagePacket::handle
        );
        CHANNEL.registerMessage(
                1,
                SyncRagdollPosePacket.class,
                SyncRagdollPosePacket::encode,
                SyncRagdollPosePacket::decode,
                SyncRagdollPosePacket::handle
        );
    }
}
