package com.alvevo.authcore.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

/**
 * Hit feedback that scales with the hit. The player who dealt the damage and the player who
 * took it are each sent a "hit" effect whose weight is read off the damage; the one who took
 * it gets a lower weight.
 */
@EventBusSubscriber(modid = "reauthcore")
public final class HitFeel {

    /** Damage at or below LIGHTEST gives nothing; at or above HEAVIEST, the full weight. */
    private static final float LIGHTEST = 4, HEAVIEST = 30;
    /** Weight factor for the player who took the hit. */
    private static final float TAKEN = 0.7F;
    /** Fewest game ticks between two effects for one player. */
    private static final int GAP = 3;
    /**
     * The last effect tick for each player, shared by hits dealt and hits taken.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private HitFeel() {}

    /** Damage to stroke weight: <= 4 is nothing, >= 30 is the whole stroke, linear between. */
    static float weight(float damage) {
        return Mth.clamp((damage - LIGHTEST) / (HEAVIEST - LIGHTEST), 0, 1);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent e) {
        float weight = weight(e.getAmount());
        if (weight <= 0) return;
        // Self-inflicted damage is sent only once, as the taken hit.
        if (e.getSource().getEntity() instanceof ServerPlayer dealer && dealer != e.getEntity())
            tell(dealer, weight);
        if (e.getEntity() instanceof ServerPlayer taker) tell(taker, weight * TAKEN);
    }

    private static void tell(ServerPlayer p, float weight) {
        long now = p.serverLevel().getGameTime();
        Long last = LAST.get(p.getUUID());
        // With GAP 3, effects at last + 1 and last + 2 are dropped. If game time is behind the
        // stored tick, the stored tick is ignored.
        if (last != null && now >= last && now - last < GAP) return;
        LAST.put(p.getUUID(), now);
        FxNetwork.sendNamedTo(p, "hit", p.position(), weight);
    }
}
