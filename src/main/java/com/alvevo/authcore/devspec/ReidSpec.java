package com.alvevo.authcore.devspec;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;

/**
 * Who is Reid and in which state: every move, voice clip and refusal asks here. Kept per player
 * UUID on the server.
 */
@EventBusSubscriber(modid = "reauthcore")
public final class ReidSpec {
    private ReidSpec() {}

    /** Players in Reid's form. */
    public static final Set<UUID> REID = new HashSet<>();
    /** Players whose blows never take another player below 1 health. */
    public static final Set<UUID> GENTLE = new HashSet<>();
    /** Players who asked to yield: the rva_die cue kills them, and seizes are no longer refused. */
    static final Set<UUID> YIELDING = new HashSet<>();

    public static boolean is(Player p) { return REID.contains(p.getUUID()); }

    public static boolean gentle(ServerPlayer p) { return GENTLE.contains(p.getUUID()); }

    public static boolean yielding(ServerPlayer p) { return YIELDING.contains(p.getUUID()); }

    /** Marks him as yielding before the yield scene plays. */
    public static void yieldNext(ServerPlayer p) { YIELDING.add(p.getUUID()); }

    /** Back from the death his yield ends in, he yields no more. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) { YIELDING.remove(event.getEntity().getUUID()); }

    /** The "channel" test move: the channel effect at his feet, for everyone who sees him. */
    public static void channelTest(ServerPlayer p) { ReidNet.fx(p, "channel", -1); }

    /**
     * A chat line this class claims is swallowed before any chat listener sees it. No secret line
     * is known here, so every line goes through.
     */
    public static boolean secretChat(ServerPlayer p, String plain) { return false; }
}
