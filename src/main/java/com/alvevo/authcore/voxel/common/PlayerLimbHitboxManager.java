/*
 * Holds per-player limb hitbox entities keyed by player UUID and removes them on server events. On
 * the end phase of each server player tick, on clone and on logout, the player's entry is taken
 * out of the map and every hitbox in it that is not yet removed is discarded.
 */
package com.alvevo.authcore.voxel.common;

import com.alvevo.authcore.voxel.common.entity.PlayerLimbHitboxEntity;

import java.util.EnumMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "reauthcore")
public final class PlayerLimbHitboxManager {
    /**
     * Concurrent map so event handlers can remove entries without extra locking; each value maps
     * body parts to their hitbox entity.
     */
    private static final ConcurrentHashMap<UUID, EnumMap<VoxelBodyPart, PlayerLimbHitboxEntity>> HITBOXES = new ConcurrentHashMap<>();

    private PlayerLimbHitboxManager() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Skips the start phase, players whose level answers true to m_5776_, and anything that is
        // not a ServerPlayer.
        if (event.phase != TickEvent.Phase.END
            || event.player.m_9236_().m_5776_()
            || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // Runs every end tick, so any hitboxes present are discarded by the player's next tick.
        removeHitboxes(player);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            removeHitboxes(player);
        }
        // Both the new and the original player are handled, so an entry under either UUID is
        // dropped.
        if (event.getOriginal() instanceof ServerPlayer original) {
            removeHitboxes(original);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            removeHitboxes(player);
        }
    }

    private static void removeHitboxes(ServerPlayer player) {
        // remove is atomic, so only one caller gets a given map and discards its entities.
        EnumMap<VoxelBodyPart, PlayerLimbHitboxEntity> byPart = HITBOXES.remove(player.m_20148_());
        if (byPart == null) {
            return;
        }
        for (PlayerLimbHitboxEntity hitbox : byPart.values()) {
            // Skips null slots and hitboxes already reporting removal before calling m_146870_.
            if (hitbox != null && !hitbox.m_213877_()) {
                hitbox.m_146870_();
            }
        }
    }
}
