package com.alvevo.authcore.item;

import com.alvevo.authcore.cinema.Cinema;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Conclusioni delle box in attesa della cutscene: si eseguono quando Cinema
 * non la sta più riproducendo, o quando il giocatore esce.
 */
@Mod.EventBusSubscriber(modid = "reauthcore")
public final class BoxFinale {

    /**
     * Holds at most one pending conclusion per player UUID.
     */
    private static final Map<UUID, Runnable> PENDING = new HashMap<>();

    private BoxFinale() {}

    /** Da AuthorityBoxItem: la conclusione da eseguire a cutscene finita. */
    static void queue(ServerPlayer player, Runnable conferma) {
        Runnable stale = PENDING.put(player.m_20148_(), conferma);
        // Queuing again runs the previous conclusion at once, so its deferred takes are applied
        // rather than lost.
        if (stale != null) stale.run(); // la conclusione precedente si esegue subito
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        // Runs once per tick at the end phase, and skips all work when nothing is pending.
        if (e.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        if (!(e.player instanceof ServerPlayer sp)) return;
        // cutscene finita o saltata: si esegue
        if (PENDING.containsKey(sp.m_20148_()) && !Cinema.isPlaying(sp)) {
            // This also fires on the first tick after queuing if Cinema reports it is not playing.
            PENDING.remove(sp.m_20148_()).run();
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        Runnable pending = PENDING.remove(e.getEntity().m_20148_());
        // The conclusion runs on logout, so deferred takes, sync and message still happen before
        // the player is gone.
        if (pending != null) pending.run(); // all'uscita si conclude subito
    }
}
