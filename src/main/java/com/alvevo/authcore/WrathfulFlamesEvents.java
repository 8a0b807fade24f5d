package com.alvevo.authcore;

import com.alvevo.authcore.api.WrathfulFlames;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Scales incoming damage by {@link WrathfulFlames#burnScale}.
 */
@EventBusSubscriber(modid = "reauthcore")
public final class WrathfulFlamesEvents {
    private WrathfulFlamesEvents() {}

    /** At high priority, so later listeners see the scaled amount. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingIncomingDamageEvent event) {
        float scale = WrathfulFlames.burnScale(event.getSource(), event.getEntity());
        // An exact 1 leaves the amount untouched. For example, a scale of 0.5 turns 8 damage into
        // 4.
        if (scale != 1f) event.setAmount(event.getAmount() * scale);
    }
}
