package com.alvevo.authcore.divine;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Wires login/respawn handling onto the player lifecycle. */
@Mod.EventBusSubscriber(modid = "reauthcore")
public final class DivineEvents {

    private DivineEvents() {}

    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are handled. Respawn does no new roll, because onClone copies the
        // stored data instead.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Settle claims before the spawn roll.
            DivineRoll.settleClaims(player);
            DivineRoll.rollOnSpawn(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Protections ride along on death and in-world respawn.
        DivineData.copyOnRespawn(event.getOriginal(), event.getEntity());
    }
}
