package com.alvevo.authcore.api;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.alvevo.authcore.AuthNetwork;
import com.alvevo.authcore.CoreConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Turns mods off for everyone through the config, or per player through operator commands.
 * Per-player grants live in the player's persisted data; the server sends each player the list of mods
 * refused to them, which the client then consults.
 */
@EventBusSubscriber(modid = "reauthcore")
public final class ModGate {

    private ModGate() {}

    /** Command name of each gateable mod, mapped to its mod id. */
    public static final Map<String, String> MODS = new LinkedHashMap<>();

    private static final String TAG = "ReZeroModGate";

    static {
        // Each of these names maps to "reauth" plus the name, e.g. "sloth" to "reauthsloth".
        for (String sin : new String[]{
            "sloth", "greed", "pride", "wrath", "lust", "gluttony", "melancholy", "vainglory", "aldebaran", "divine" })
            MODS.put(sin, "reauth" + sin);
        MODS.put("remagic", "remagic");
        MODS.put("rbd", "returnbydeath");
        MODS.put("cecilus", "firstgeneral");
        MODS.put("tanya", "tanya");
        MODS.put("sancho", "sancho");
        MODS.put("edgerunners", "reedgerunners");
        MODS.put("todd", "toddfang");
        MODS.put("arayashiki", "arayashiki");
        MODS.put("typhon", "retyphon");
    }

    /** Mods refused to the local player, as last sent by the server. Empty until a packet says otherwise. */
    private static volatile Set<String> blocked = Set.of();

    /** Whether the config leaves the mod on for everyone. */
    public static boolean open(String mod) {
        ForgeConfigSpec.BooleanValue v = CoreConfig.MOD_GATE.get(mod);
        // A mod without a config entry is never gated.
        return v == null || v.get();
    }

    /** Whether this player may use the mod: config and grants on the server, the received list on the client. */
    public static boolean allows(Player player, String mod) {
        if (player == null) return true;
        // The client has no config or grants of its own and relies only on the list from the
        // server.
        if (player.level().isClientSide) return !blocked.contains(mod);
        // A closed mod needs an explicit true grant; a missing key reads as false, the same as a
        // grant set off.
        return open(mod) || granted(player).getBoolean(mod);
    }

    /** Client-side check against the received list. */
    public static boolean allowsHere(String mod) { return !blocked.contains(mod); }

    /** Stores the list of refused mods sent by the server. */
    public static void accept(List<String> mods) { blocked = Set.copyOf(mods); }

    /**
     * Wraps a payload handler so that it is skipped when the sending player is not allowed the mod.
     */
    public static <T> BiConsumer<T, Supplier<NetworkEvent.Context>> guard(String mod,
            BiConsumer<T, Supplier<NetworkEvent.Context>> handler) {
        return (msg, ctx) -> {
            var p = ctx.get().getSender();
            // Only a sending server player is checked; on the client there is no sender and the
            // handler runs unchecked.
            if (p != null && !allows(p, mod)) return;
            handler.accept(msg, ctx);
        };
    }

    private static CompoundTag granted(Player player) {
        return player.getPersistentData().getCompound("PlayerPersisted").getCompound(TAG);
    }

    // ---- delivery ----

    private static void grant(ServerPlayer player, String mod, boolean on) {
        CompoundTag data = player.getPersistentData();
        // A missing tag comes back as a new empty one not attached to its parent, so both levels
        // are put back below before the write counts.
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        CompoundTag mine = persisted.getCompound(TAG);
        mine.putBoolean(mod, on);
        persisted.put(TAG, mine);
        data.put("PlayerPersisted", persisted);
        // The player's client gets a fresh refused list after every grant change.
        send(player);
    }

    private static void send(ServerPlayer player) {
        List<String> off = new ArrayList<>();
        // The list holds mod ids, not command names, and covers every gateable mod whether loaded
        // or not.
        for (String mod : MODS.values()) if (!allows(player, mod)) off.add(mod);
        AuthNetwork.gate(player, off);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The refused list is sent on every login, since the client starts with an empty one.
        if (event.getEntity() instanceof ServerPlayer player) send(player);
    }

    // ---- items of a refused mod do nothing when used ----

    private static boolean inert(Player player, ItemStack stack) {
        // Only items whose registry namespace is a gateable mod id can be inert; all others always
        // work.
        return !stack.isEmpty()
            && MODS.containsValue(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace())
            && !allows(player, BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace());
    }

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        // Fires on both sides; the client decides from the received list and the server from
        // config and grants.
        if (inert(event.getEntity(), event.getItemStack())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseOn(PlayerInteractEvent.RightClickBlock event) {
        if (inert(event.getEntity(), event.getItemStack())) event.setCanceled(true);
    }

    // ---- commands: /<name> on|off <target>, only for loaded mods that the config turns off ----

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        MODS.forEach((name, mod) -> {
            // Mods that are not loaded get no command.
            if (!ModList.get().isLoaded(mod)) return;
            // Needs permission level 2, and hides the command while the config leaves the mod on
            // for everyone.
            Predicate<CommandSourceStack> shown = s -> s.hasPermission(2) && !open(mod);
            LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(name).requires(shown);
            // Builds "/<name> on <target>" and "/<name> off <target>".
            for (boolean on : new boolean[]{true, false}) {
                root.then(Commands.literal(on ? "on" : "off").requires(shown)
                    .then(Commands.argument("target", EntityArgument.player()).executes(c -> set(c, name, mod, on))));
            }
            d.register(root);
        });
    }

    private static int set(CommandContext<CommandSourceStack> c, String name, String mod, boolean on)
            throws CommandSyntaxException {
        // Checked again when run, since the config may have opened the mod after the command tree
        // was sent.
        if (open(mod)) {
            c.getSource().sendFailure(Component.literal(name
                + " is on for everyone: turn it off in [modGate] of the core's config first."));
            return 0;
        }
        ServerPlayer target = EntityArgument.getPlayer(c, "target");
        grant(target, mod, on);
        c.getSource().sendSuccess(() -> Component.literal(name + (on ? " on for " : " off for "))
            .append(target.getDisplayName()), true);
        return 1;
    }
}
