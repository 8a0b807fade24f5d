package com.alvevo.authcore.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Two toggle keys, unbound by default: one hides the Authority HUD, the
 * other hides only the gauges.
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class HudToggles {

    private static final String CATEGORY = "key.categories.reauthcore";
    public static KeyMapping HIDE_HUD;
    public static KeyMapping HIDE_GAUGES;

    private static boolean hudHidden = false;
    private static boolean gaugesHidden = false;
    /** Conditions other parts of the mod hide the HUD by, beside the keys. */
    private static final List<BooleanSupplier> HIDE_WHILE = new CopyOnWriteArrayList<>();

    private HudToggles() {}

    /** Whether the HUD is hidden by this toggle, or while a {@link #hideWhile} condition holds. */
    public static boolean hudHidden() {
        return hudHidden || HIDE_WHILE.stream().anyMatch(BooleanSupplier::getAsBoolean);
    }

    /** Whether the gauges are hidden, by either toggle. */
    public static boolean barsHidden() { return hudHidden() || gaugesHidden; }

    /** Hide the HUD while {@code condition} holds; the toggles stay as they are. */
    public static void hideWhile(BooleanSupplier condition) { HIDE_WHILE.add(condition); }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Both phases fire every tick, and only END is handled. The keys stay null until
        // Registration runs. HIDE_GAUGES is assigned in the same handler right after HIDE_HUD, so
        // this one check covers both loops.
        if (event.phase != TickEvent.Phase.END || HIDE_HUD == null) return;
        Minecraft mc = Minecraft.m_91087_();
        while (HIDE_HUD.m_90859_()) {
            // Presses still leave the loop while m_90862_ is true, but they change nothing.
            if (HIDE_HUD.m_90862_()) continue;
            /*
             * A HUD hidden by ClientQuiet counts as hidden too: the press
             * then shows it again and this toggle drops its own claim.
             */
            boolean nowHidden = hudHidden || ClientQuiet.hidesHud();
            // Example: if hudHidden is false and ClientQuiet hides the HUD, nowHidden is true.
            // This toggle stays false and the HUD is shown. If nothing hides it, hudHidden becomes
            // true.
            hudHidden = !nowHidden;
            if (nowHidden) ClientQuiet.showHudAnyway();
            say(mc, hudHidden ? "reauthcore.hud.hidden" : "reauthcore.hud.shown");
        }
        while (HIDE_GAUGES.m_90859_()) {
            if (HIDE_GAUGES.m_90862_()) continue;
            gaugesHidden = !gaugesHidden;
            say(mc, gaugesHidden ? "reauthcore.hud.gauges_hidden" : "reauthcore.hud.gauges_shown");
        }
    }

    private static void say(Minecraft mc, String key) {
        // With no player there is no message, but the toggle has already taken effect.
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237115_(key), true);
        }
    }

    /**
     * Keys register on the mod bus; the tick handler above is on the default bus.
     */
    @Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT,
                            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
            HIDE_HUD = new KeyMapping("key.reauthcore.hide_hud",
                    KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
                    InputConstants.f_84822_.m_84873_(), CATEGORY);
            HIDE_GAUGES = new KeyMapping("key.reauthcore.hide_gauges",
                    KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
                    InputConstants.f_84822_.m_84873_(), CATEGORY);
            event.register(HIDE_HUD);
            event.register(HIDE_GAUGES);
        }
    }
}
