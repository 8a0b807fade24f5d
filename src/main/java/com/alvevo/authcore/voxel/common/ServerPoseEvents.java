/*
 * Keeps the per-player server pose in VoxelPoseSyncManager. It records the pose after each
 * server-side player tick and drops it on respawn cloning and logout.
 */
package com.alvevo.authcore.voxel.common;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "reauthcore")
public final class ServerPoseEvents {
    private ServerPoseEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase on the server side, so the captured pose reflects that tick's
        // movement.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_() || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        long serverTime = player.m_284548_().m_46467_();
        VoxelPoseSyncManager.setServerPose(player.m_20148_(), VoxelPoseHelper.captureAuthoritative(player), serverTime);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // The pose is cleared for both the new and the original player object, so nothing stale
        // survives the clone.
        if (event.getEntity() instanceof ServerPlayer player) {
            VoxelPoseSyncManager.removeServerPose(player.m_20148_());
        }
        if (event.getOriginal() instanceof ServerPlayer original) {
            VoxelPoseSyncManager.removeServerPose(original.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        VoxelPoseSyncManager.removeServerPose(event.getEntity().m_20148_());
    }
}
