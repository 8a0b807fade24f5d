package com.alvevo.authcore.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.alvevo.authcore.AuthNetwork;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import org.lwjgl.glfw.GLFW;

/**
 * The power keys. Defaults: the first six slots on Z X C V B N, the seventh
 * unbound; everything stays rebindable.
 *
 * Migration: slots 4–6 are bound to their defaults once per profile,
 * guarded by a marker file. Only slots still unbound are touched.
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT,
                        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Keybinds {

    private static final String CATEGORY = "key.categories.reauthcore";

    /** Defaults for slots 1–6 (Z X C V B N). */
    private static final int[] DEFAULT_KEYS = {
            GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_C,
            GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_N };

    /**
     * SLOTS.length also sizes wasDown and swallowed below.
     */
    public static final KeyMapping[] SLOTS = new KeyMapping[7];
    /** The Authority wheel; opens only for two or more entries. */
    public static KeyMapping AUTHORITY_WHEEL;
    /** Opens the Gospel menu. */
    public static KeyMapping MENU;
    /** The Silence key. */
    public static KeyMapping SILENCE;
    /** Swaps the loadout. */
    public static KeyMapping SWAP_LOADOUT;
    /** Hotbar mode. */
    public static KeyMapping HOTBAR_MODE;

    private Keybinds() {}

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        for (int i = 0; i < SLOTS.length; i++) {
            // Slots past the end of DEFAULT_KEYS start unbound; with 7 slots, that is only slot 7.
            int def = i < DEFAULT_KEYS.length ? DEFAULT_KEYS[i]
                                              : InputConstants.f_84822_.m_84873_();
            SLOTS[i] = new KeyMapping("key.reauthcore.slot_" + (i + 1),
                    KeyConflictContext.IN_GAME,
                    InputConstants.Type.KEYSYM, def, CATEGORY);
            event.register(SLOTS[i]);
        }
        AUTHORITY_WHEEL = new KeyMapping("key.reauthcore.authority_wheel",
                KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
                InputConstants.f_84822_.m_84873_(), CATEGORY);
        event.register(AUTHORITY_WHEEL);
        // the Gospel menu: M
        MENU = new KeyMapping("key.reauthcore.menu",
                KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_M, CATEGORY);
        event.register(MENU);
        SILENCE = new KeyMapping("key.reauthcore.silence",
                KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
                InputConstants.f_84822_.m_84873_(), CATEGORY);
        event.register(SILENCE);
        // loadout swap: grave accent
        SWAP_LOADOUT = new KeyMapping("key.reauthcore.loadout_swap",
                KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_GRAVE_ACCENT, CATEGORY);
        event.register(SWAP_LOADOUT);
        // hotbar mode: R
        HOTBAR_MODE = new KeyMapping("key.reauthcore.hotbar_mode",
                KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_R, CATEGORY);
        event.register(HOTBAR_MODE);
    }

    public static void poll() {
        // the Gospel menu, when enabled
        if (MENU != null) {
            while (MENU.m_90859_()) {
                // With GOSPEL off, M does nothing, as MenuConfig describes.
                if (MenuConfig.get(MenuConfig.GOSPEL)) {
                    net.minecraft.client.Minecraft.m_91087_()
                            .m_91152_(new GospelScreen());
                }
            }
        }
        // the wheel opens for two or more entries
        if (AUTHORITY_WHEEL != null) {
            while (AUTHORITY_WHEEL.m_90859_()) {
                // With fewer than two entries, the press is used up and nothing opens.
                if (ClientMadness.wheel().size() >= 2) {
                    // the ribbon with the Gospel on, the plain wheel without
                    net.minecraft.client.Minecraft.m_91087_().m_91152_(
                            MenuConfig.get(MenuConfig.GOSPEL)
                                    ? new RibbonWheelScreen()
                                    : new AuthorityWheelScreen());
                }
            }
        }
        if (SWAP_LOADOUT != null) {
            while (SWAP_LOADOUT.m_90859_()) {
                // swap to the other loadout
                AuthNetwork.editLoadout(3, 0, 0, null);
            }
        }

        // --- number keys forwarded by ClientQuiet; SlotIntercept may
        // claim a press before it is sent ---
        int n;
        // A negative value ends the queue. Numbers of 7 or more are dropped.
        while ((n = ClientQuiet.nextNumber()) >= 0) {
            if (n < SLOTS.length && !SlotIntercept.press(n)) {
                AuthNetwork.requestActivate(n);
            }
        }

        // --- the slot keys: every click requests activation and the held
        // state is reported whenever it changes. A press that SlotIntercept
        // claims is swallowed until the key is released.
        for (int i = 0; i < SLOTS.length; i++) {
            KeyMapping key = SLOTS[i];
            if (key == null) continue;
            int clicks = 0;
            while (key.m_90859_()) clicks++;
            boolean down = key.m_90857_() || ClientQuiet.numberDown(i);
            // A feature that took the slot (SlotTakers) gets the key instead of the ability.
            SlotTakers.Handler taker = SlotTakers.taker(i);
            if (taker != null) { taker.slot(i, clicks, down); continue; }
            // Clearing happens before the claim check, so the first press after a release can be
            // claimed again. A claim lasts as long as the key, or ClientQuiet's number for this
            // slot, stays down.
            if (!down) swallowed[i] = false;
            // a new press (click or fresh hold) may be claimed
            if ((clicks > 0 || (down && !wasDown[i])) && !swallowed[i]
                    && SlotIntercept.press(i)) {
                swallowed[i] = true;
            }
            // Clicks from the tick that made the claim are dropped too, because swallowed is
            // already set. Three clicks in that tick send nothing.
            for (int c = 0; c < clicks; c++) {
                if (!swallowed[i]) AuthNetwork.requestActivate(i);
            }
            // a swallowed press is never reported as held
            boolean grip = down && !swallowed[i];
            // Only changes are sent. A key held across many ticks sends true once on the first
            // tick and false once on release.
            if (grip != wasDown[i]) {
                wasDown[i] = grip;
                com.alvevo.authcore.AuthNetwork.reportHeld(i, grip);
            }
        }
    }

    /** Per slot: the held state last reported. */
    private static final boolean[] wasDown = new boolean[SLOTS.length];
    /**
     * Per slot: the current press was claimed by SlotIntercept; cleared
     * once the key is up again.
     */
    private static final boolean[] swallowed = new boolean[SLOTS.length];

    /**
     * Binds slots 4–6 to their defaults once, if they are still unbound.
     */
    @Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
    public static final class KeyMigration {
        private KeyMigration() {}

        private static boolean done;

        /** The mod's keys are read once a client tick. */
        @SubscribeEvent
        public static void onPoll(TickEvent.ClientTickEvent event) {
            if (event.phase == TickEvent.Phase.END) poll();
        }

        @SubscribeEvent
        public static void onTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END || done) return;
            var mc = net.minecraft.client.Minecraft.m_91087_();
            if (mc.f_91074_ == null) return;
            // This is set before the marker check, so the migration runs at most once per session.
            // It only runs after a player exists.
            done = true;
            // once per profile, guarded by the marker file
            Path marker = FMLPaths.CONFIGDIR.get().resolve("reauthcore-keys-v2.done");
            // Deleting this file from the config folder makes the defaulting run once more.
            if (Files.exists(marker)) return;
            boolean changed = false;
            // With 7 slots and 6 defaults, the bounds give indices 3 to 5, which are slots 4–6.
            for (int i = 3; i < Math.min(SLOTS.length, DEFAULT_KEYS.length); i++) {
                // Slots where m_90862_ is false were bound by the player and are left as they are.
                if (SLOTS[i] == null || !SLOTS[i].m_90862_()) continue;
                SLOTS[i].m_90848_(InputConstants.Type.KEYSYM.m_84895_(DEFAULT_KEYS[i]));
                changed = true;
            }
            if (changed) {
                KeyMapping.m_90854_();
                mc.f_91066_.m_92169_(); // persist the new bindings
            }
            try {
                // The marker is written even when nothing changed. A slot the player unbinds later
                // is therefore not rebound on the next launch.
                Files.writeString(marker, "slots 4-6 defaulted once\n");
            } catch (IOException ignored) {
                // non-critical: the defaulting will simply run again
            }
        }
    }
}
