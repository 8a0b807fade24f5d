package com.alvevo.authcore.cinema;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Guscio "scena con comandi": gestisce una scena attiva per player, fa
 * passare gli input all'handler registrato e chiude per trigger.
 *
 *  - input accettati solo da chi ha la scena attiva (il client manda solo
 *    intenzioni);
 *  - la scena muore se: player hurt (se breakOnHurt), player morto o
 *    sloggato.
 */
@Mod.EventBusSubscriber(modid = "reauthcore")
public final class Interactive {
    private Interactive() {}

    /** Codici bottone (negativo = rotella). */
    public static final int ATTACK = 0, USE = 1, SNEAK = 2;

    public enum End { DONE, HURT, DIED, LEFT }

    /** Una mini-scena implementa questo. */
    public interface Handler {
        void button(ServerPlayer player, int button, boolean down);
        void scroll(ServerPlayer player, double delta);
        void ended(ServerPlayer player, End how);
    }

    private static final Map<String, Handler> HANDLERS = new HashMap<>();
    private static final Map<UUID, Scene> RUNNING = new HashMap<>();

    private record Scene(String id, boolean breakOnHurt) {}

    /** Registra un gioco. */
    public static void on(String id, Handler handler) { HANDLERS.put(id, handler); }

    /** Apre la scena. Una sola per player: quella già attiva chiude con DONE. */
    public static void start(ServerPlayer player, String id, boolean breakOnHurt) {
        // Closing first gives the old handler its ended(DONE) call and the client an "off" state.
        // A plain put would silently overwrite the old scene.
        if (RUNNING.containsKey(player.m_20148_())) stop(player, End.DONE);
        RUNNING.put(player.m_20148_(), new Scene(id, breakOnHurt));
        CinemaNetwork.send(player, new CinemaNetwork.InteractiveState(id, true));
    }

    public static void stop(ServerPlayer player, End how) {
        // The scene is removed before anyone is notified, so a repeated stop (death then logout)
        // returns early. A handler that calls stop or start from ended() also does not see the old
        // scene.
        Scene scene = RUNNING.remove(player.m_20148_());
        if (scene == null) return;
        CinemaNetwork.send(player, new CinemaNetwork.InteractiveState(scene.id(), false));
        // With no handler registered, the client is still told the scene ended.
        Handler handler = HANDLERS.get(scene.id());
        if (handler != null) handler.ended(player, how);
    }

    public static boolean busy(ServerPlayer player) {
        return RUNNING.containsKey(player.m_20148_());
    }

    /** Vero se il player ha attiva proprio la scena id. */
    public static boolean active(ServerPlayer player, String id) {
        Scene s = RUNNING.get(player.m_20148_());
        return s != null && s.id().equals(id);
    }

    /** Input dal client: ignorato se il player non ha una scena attiva. */
    static void input(ServerPlayer player, int button, boolean down, float scroll) {
        Scene scene = RUNNING.get(player.m_20148_());
        if (scene == null) return;
        Handler handler = HANDLERS.get(scene.id());
        if (handler == null) return;
        // Scroll is reduced to its sign, so handlers only ever get -1 or 1, for example 3.5
        // becomes 1. A zero scroll is dropped. Buttons above SNEAK are ignored.
        if (button < 0) { if (scroll != 0) handler.scroll(player, Math.signum(scroll)); }
        else if (button <= SNEAK) handler.button(player, button, down);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Hurts with zero or negative damage never end a scene.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0) return;
        Scene scene = RUNNING.get(player.m_20148_());
        if (scene != null && scene.breakOnHurt()) stop(player, End.HURT);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death ends the scene whether or not breakOnHurt is set.
        if (event.getEntity() instanceof ServerPlayer player) stop(player, End.DIED);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player, End.LEFT);
    }
}
