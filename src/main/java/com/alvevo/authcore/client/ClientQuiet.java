package com.alvevo.authcore.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayDeque;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The silence.
 *
 * <p>One toggle, and it mutes anything keyed {@code key.reauth*}.</p>
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class ClientQuiet {

    private ClientQuiet() {}

    private static boolean silenced = false;

    // set when the HUD is asked back while silenced
    private static boolean hudShownAnyway = false;

    /** True while every {@code key.reauth*} binding is told its key is not held. */
    public static boolean silenced() { return silenced; }

    /**
     * Whether this binding is muted: our bindings while silenced, apart from the ones that
     * still have to work then.
     */
    public static boolean mutes(KeyMapping m) {
        if (!silenced) return false;
        // These stay live while silenced, so silence can still be turned off, the menu opened and
        // loadouts swapped.
        if (m == Keybinds.SILENCE || m == Keybinds.MENU || m == Keybinds.SWAP_LOADOUT) return false;
        // The HUD toggles also stay live while silenced.
        if (m == HudToggles.HIDE_HUD || m == HudToggles.HIDE_GAUGES) return false;
        // Everything else named with the key.reauth prefix is muted. Bindings without that prefix
        // are never muted here.
        return m.m_90860_().startsWith("key.reauth");
    }

    /** Whether the digits are the loadout now rather than the hotbar. */
    public static boolean numbersAreSlots() { return silenced && ClientLoadouts.on(); }

    /** Which loadout slot this binding is, or -1 if the digits are still the hotbar's. */
    public static int numberSlot(KeyMapping key) {
        if (!numbersAreSlots()) return -1;
        // by the binding rather than by the number it happens to be on
        KeyMapping[] hotbar = Minecraft.m_91087_().f_91066_.f_92056_;
        // Only the first seven hotbar bindings map to slots, matching the seven slots per loadout.
        for (int i = 0; i < hotbar.length && i < 7; i++)
            if (hotbar[i] == key) return i;
        return -1;
    }

    // our digits, queued for the game to read
    private static final ArrayDeque<Integer> NUMBERS = new ArrayDeque<>();

    /** Queue one of our digits, dropping it when the queue is full. */
    public static void pressNumber(int slot) {
        // Capped at 16. Presses beyond that are lost, not queued.
        if (NUMBERS.size() < 16) NUMBERS.add(slot);
    }

    /** Next of our queued digits, or -1 when there is none. */
    public static int nextNumber() {
        Integer n = NUMBERS.poll();
        return n == null ? -1 : n;
    }

    /** Whether the hotbar key for this loadout slot is held right now. */
    public static boolean numberDown(int slot) {
        // Slots past 6 never report held.
        if (!numbersAreSlots() || slot >= 7) return false;
        KeyMapping[] hotbar = Minecraft.m_91087_().f_91066_.f_92056_;
        if (slot >= hotbar.length) return false;
        InputConstants.Key key = hotbar[slot].getKey();
        // Only keyboard keys are polled. A hotbar binding on a mouse button always reads as not
        // held.
        if (key.m_84868_() != InputConstants.Type.KEYSYM) return false;
        return InputConstants.m_84830_(
                Minecraft.m_91087_().m_91268_().m_85439_(), key.m_84873_());
    }

    /** Flip it, and say so above the hotbar. */
    public static void toggle() {
        silenced = !silenced;
        // Toggling clears the override, so the next silence hides the HUD again if the config says
        // so.
        hudShownAnyway = false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) mc.f_91074_.m_5661_(
                Component.m_237115_(silenced ? "reauthcore.silence.on" : "reauthcore.silence.off"),
                true);
    }

    /** Whether the HUD is hidden this frame. */
    public static boolean hidesHud() {
        return silenced && !hudShownAnyway && MenuConfig.get(MenuConfig.SILENCE_HIDES_HUD);
    }

    /** Show the HUD again until the next toggle. */
    public static void showHudAnyway() { hudShownAnyway = true; }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END || Keybinds.SILENCE == null) return;
        // Drains every press queued this tick so none carry over. Two counted presses in one tick
        // cancel out.
        while (Keybinds.SILENCE.m_90859_()) {
            if (!Keybinds.SILENCE.m_90862_()) toggle();
        }
    }

    /** Move our own system chat lines to the overlay when the config asks for quiet chat. */
    @SubscribeEvent
    public static void onChat(ClientChatReceivedEvent.System ev) {
        // Lines that are already overlay are left alone, and nothing moves unless quiet chat is
        // on.
        if (ev.isOverlay() || !MenuConfig.get(MenuConfig.QUIET_CHAT)) return;
        if (!ours(ev.getMessage())) return;
        ev.setCanceled(true);
        // shown above the hotbar instead
        Minecraft.m_91087_().f_91065_.m_93063_(ev.getMessage(), false);
    }

    /** Whether this is one of our lines, by its keys and not by what we happened to say. */
    private static boolean ours(Component m) {
        // by KEY rather than by text, so there is nothing to write per language
        if (m.m_214077_() instanceof TranslatableContents c
                && c.m_237508_().startsWith("reauth")) return true;
        // A line counts if any part, at any depth, has a key starting with reauth.
        for (Component s : m.m_7360_()) if (ours(s)) return true;
        return false;
    }
}
