package com.alvevo.authcore.devspec;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** Server-owned voice clips for Reid mode: a per-player queue played one clip at a time,
 *  each clip blocking the next for its declared length. The "who" self-introduction fires
 *  when a player opens a fight, at most once every WHO_EVERY ticks. */
@EventBusSubscriber(modid = "reauthcore")
public final class ReidVoice {
    private ReidVoice() {}

    /** Key index -> clip base name. */
    static final String[] KEYS = {"eroi_onna", "ii_onna", "zako", "koben", "jari"};

    /** Length in ticks per clip base name. */
    private static final Map<String, Integer> LEN = Map.of("who", 52,
            "eroi_onna", 21, "ii_onna", 22, "zako", 12, "koben", 10, "jari", 11);

    private static final int QUEUE = 6;
    private static final int WHO_EVERY = 2400; // ~2 min
    /** Ticks without fighting after which the next attack counts as a new fight. */
    private static final int OUT_OF_FIGHT = 600;

    private static final class Voice {
        final Deque<String> queue = new ArrayDeque<>();
        long freeAt;
        /**
         * Both timestamps start far in the past, so the first attack by a player counts as a new
         * fight and "who" is allowed at once, even at game time 0.
         */
        long lastFight = -100_000;
        long lastWho = -100_000;
    }

    private static final Map<UUID, Voice> VOICES = new HashMap<>();

    private static Voice of(ServerPlayer p) {
        return VOICES.computeIfAbsent(p.getUUID(), id -> new Voice());
    }

    /** Queues a key clip, only in Reid mode and while the queue has room. */
    static void key(ServerPlayer p, int index) {
        if (ReidSpec.is(p) && index >= 0 && index < KEYS.length) {
            Voice v = of(p);
            // Key clips beyond QUEUE pending ones are dropped. "who" and say() push to the front
            // and ignore this cap.
            if (v.queue.size() < QUEUE) v.queue.addLast(KEYS[index]);
        }
    }

    /** He was attacked: a player opening a new fight puts "who" at the front of the queue.
     *  Mob fights stay quiet. */
    static void attacked(ServerPlayer p, boolean byPlayer) {
        Voice v = of(p);
        long now = p.level().getGameTime();
        // Both gaps must hold: more than 600 ticks without fighting, and more than 2400 ticks
        // since the last "who".
        if (byPlayer && now - v.lastFight > OUT_OF_FIGHT && now - v.lastWho > WHO_EVERY) {
            v.lastWho = now;
            v.queue.addFirst("who");
        }
        // Mob attacks refresh this too, so a player who joins an ongoing mob fight does not
        // trigger "who".
        v.lastFight = now;
    }

    /** Plays "who" next. */
    static void whoNow(ServerPlayer p) {
        of(p).queue.addFirst("who");
    }

    /** He struck someone: marks the fight as ongoing. */
    static void fought(ServerPlayer p) {
        of(p).lastFight = p.level().getGameTime();
    }

    /** Whether he fought within the last OUT_OF_FIGHT ticks. */
    static boolean inFight(ServerPlayer p) {
        // Uses get rather than of, so this query never creates an entry.
        Voice v = VOICES.get(p.getUUID());
        return v != null && p.level().getGameTime() - v.lastFight <= OUT_OF_FIGHT;
    }

    /** Plays the given clip next. */
    static void say(ServerPlayer p, String clip) {
        of(p).queue.addFirst(clip);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        Voice v = VOICES.get(p.getUUID());
        if (v == null || v.queue.isEmpty()) return;
        long now = p.level().getGameTime();
        if (now < v.freeAt) return;
        String clip = v.queue.pollFirst();
        // The clip blocks the queue for its length, or 20 ticks if its name is not in LEN. For
        // example, "zako" at tick 1000 lets the next clip start at tick 1012.
        v.freeAt = now + LEN.getOrDefault(clip, 20);
        // Variable-range sound: its hearing distance scales with the volume.
        SoundEvent sound = SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("reauthcore", "rva." + clip));
        // A null player sends the sound to every nearby listener, including this player.
        p.level().playSound(null, p.getX(), p.getY() + 1.6, p.getZ(),
                sound, SoundSource.PLAYERS, 1.6f, 1.0f);
    }

    /** Any attack on him, even one that does no harm; only a player's opens a fight. */
    @SubscribeEvent
    public static void onAttacked(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && ReidSpec.is(p))
            attacked(p, event.getSource().getEntity() instanceof Player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // State is dropped on logout, so queue and timers start fresh on rejoin.
        VOICES.remove(event.getEntity().getUUID());
    }
}
