package com.alvevo.authcore;

import com.alvevo.authcore.api.WrathfulFlames;

import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;

/**
 * Scales incoming damage by {@link WrathfulFlames#burnScale}.
 */
@EventBusSubscriber(modid = "reauthcore")
public final class WrathfulFlamesEvents {
    private WrathfulFlamesEvents() {}

    /** At high priority, so later listeners see the scaled amount. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        float scale = WrathfulFlames.burnScale(event.getSource(), event.getEntity());
        // An exact 1 leaves the amount untouched. For example, a scale of 0.5 turns 8 damage into
        // 4.
        if (scale != 1f) event.setAmount(event.getAmount() * scale);
    }
}
