package com.alvevo.authcore;

import com.alvevo.authcore.api.UnstuckEvent;
import com.alvevo.authcore.cinema.Cinema;
import com.alvevo.authcore.voxel.Knockdown;
import com.alvevo.authcore.voxel.common.VoxelDamageManager;
import com.alvevo.authcore.voxel.common.VoxelDamageState;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;

@EventBusSubscriber(modid = "reauthcore")
public final class Unstuck {

    /**
     * Counted in game ticks: 20 ticks make one second, so this is 600 ticks.
     */
    private static final int SELF_COOLDOWN_TICKS = 20 * 30; // 30s per player, self /unstuck only
    /**
     * Keyed by player UUID. An entry is dropped at logout, so the cooldown does not carry over a
     * relog.
     */
    private static final Map<UUID, Long> LAST_SELF = new HashMap<>();

    private Unstuck() {}

    /**
     * {@code /unstuck} on oneself, under the self cooldown; {@code /unstuck <player>} for operators.
     * The same node also hangs under {@code /auth}, whose own requirement stays.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(node());
        dispatcher.register(Commands.literal("auth").then(node()));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("unstuck")
                .executes(c -> selfAllowed(c.getSource().getPlayerOrException())
                        ? run(c.getSource().getPlayerOrException()).size()
                        : refuse(c.getSource()))
                .then(Commands.argument("player", EntityArgument.player())
                        .requires(s -> s.hasPermission(2))
                        .executes(c -> run(EntityArgument.getPlayer(c, "player")).size()));
    }

    private static int refuse(CommandSourceStack source) {
        source.sendFailure(Component.literal("§cUnstuck: once every 30 seconds."));
        return 0;
    }

    /** May {@code player} run /unstuck on themselves right now? Consumes their cooldown. */
    public static boolean selfAllowed(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        Long last = LAST_SELF.get(player.getUUID());
        // Refused only while fewer than 600 ticks have passed. For example, last=1000 and now=1300
        // is refused, while now=1600 is allowed. If game time is behind the stored value (now <
        // last), the cooldown does not apply.
        if (last != null && (now - last) < SELF_COOLDOWN_TICKS && now >= last) {
            return false;
        }
        // The timestamp is only written on success, so refused attempts never push the cooldown
        // further out.
        LAST_SELF.put(player.getUUID(), now);
        return true;
    }

    /**
     * Full runaway recovery. Clears what the core tracks, then posts {@link
     * com.alvevo.authcore.api.UnstuckEvent} so any add-on can clear its own state, and
     * re-syncs the player. Returns the things it actually had to put right — empty
     * means the core saw nothing wrong.
     */
    public static List<String> run(ServerPlayer player) {
        List<String> fixed = new ArrayList<>();

        if (numbers(player)) fixed.add("health/absorption");
        if (player.invulnerableTime > 0) {
            player.invulnerableTime = 0;
            fixed.add("hit immunity");
        }
        // The flag stays set when the player's abilities grant invulnerability.
        if (player.isInvulnerable() && !player.getAbilities().invulnerable) {
            player.setInvulnerable(false);
            fixed.add("invulnerable flag");
        }
        // Invisibility that comes from the effect is kept; only a bare flag is cleared.
        if (player.isInvisible() && !player.hasEffect(MobEffects.INVISIBILITY)) {
            player.setInvisible(false);
            fixed.add("invisibility");
        }
        if (player.deathTime != 0) {
            player.deathTime = 0;
            fixed.add("death timer");
        }
        if (Knockdown.isKnockedDown(player)) {
            Knockdown.rilascia(player);
            fixed.add("knock-down");
        }
        // Runs whether or not the player is knocked down, and it is not reported.
        Knockdown.forget(player);
        if (Cinema.isPlaying(player)) {
            Cinema.stop(player);
            fixed.add("cutscene");
        }
        VoxelDamageState voxel = VoxelDamageManager.serverState(player.getUUID());
        if (voxel.hasDamage()) {
            voxel.reset();
            // Sync is sent only when the state was actually reset.
            VoxelDamageManager.syncByAnyId(player.getServer(), player.getUUID());
            fixed.add("voxel wounds");
        }

        // Everything the core doesn't own belongs to whoever listens for the event.
        MinecraftForge.EVENT_BUS.post(new UnstuckEvent(player));

        // The re-sync follows the event, so listeners have already cleared their own state by
        // then.
        AuthNetwork.sync(player);
        AuthNetwork.syncSlots(player);

        // Lists only what the core fixed; nothing done by event listeners shows up here.
        player.sendSystemMessage(Component.literal("§5Unstuck" + (fixed.isEmpty()
                ? ": nothing the core could see was wrong."
                : ": " + String.join(", ", fixed) + ".")));
        return fixed;
    }

    /**
     * Force max health, {@code health} and {@code absorption} back to usable numbers: a
     * non-finite or non-positive max health loses its modifiers and returns to 20, a
     * non-finite health is reset to max, and a non-finite or negative absorption to 0.
     * Returns whether anything had to be put right.
     */
    public static boolean numbers(ServerPlayer player) {
        boolean changed = false;
        AttributeInstance max = player.getAttribute(Attributes.MAX_HEALTH);
        if (max != null) {
            // A max of zero or below counts as broken, the same as NaN or infinity.
            if (Double.isNaN(max.getValue()) || Double.isInfinite(max.getValue()) || max.getValue() <= 0) {
                max.removeModifiers();
                max.setBaseValue(20.0);
                changed = true;
            }
        }
        // Read after the max may have been reset, so a broken health takes the repaired max.
        float cap = player.getMaxHealth();
        float health = player.getHealth();
        // A finite health is left alone, even one that is zero, negative or over the cap.
        if (Float.isNaN(health) || Float.isInfinite(health)) {
            player.setHealth(cap);
            changed = true;
        }
        float absorption = player.getAbsorptionAmount();
        if (Float.isNaN(absorption) || Float.isInfinite(absorption) || absorption < 0) {
            player.setAbsorptionAmount(0f);
            changed = true;
        }
        return changed;
    }

    // Once a second, on the server.
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Client-side players are skipped. tickCount belongs to each player, so players are
        // checked on different ticks.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        if (numbers(player)) {
            ReAuthCore.LOGGER.warn("[Unstuck] {} had a health/absorption that was not a number: put right",
                    player.getGameProfile().getName());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The cooldown is forgotten when the player leaves.
        LAST_SELF.remove(event.getEntity().getUUID());
    }
}
