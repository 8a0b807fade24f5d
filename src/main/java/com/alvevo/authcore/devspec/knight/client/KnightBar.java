package com.alvevo.authcore.devspec.knight.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * The Knight's cooldowns as this client last heard them (RkNet "cd"), by slot.
 */
public final class KnightBar {
    private KnightBar() {}

    /** slot -> {expiryMs, totalTicks} */
    private static final Map<Integer, long[]> CD = new HashMap<>();

    /** The slot keys are the Knight's while he is in form, with no screen open. */
    static boolean takesSlot() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.screen == null && RkClient.FORMS.contains(mc.player.getId());
    }

    /** Slot 3 pressed: the attack wheel; releasing it there picks (KnightWheelScreen). */
    static void slot(int slot, int clicks, boolean held) {
        if (slot == 2 && (clicks > 0 || held)) Minecraft.getInstance().setScreen(new KnightWheelScreen());
    }

    static void cooldown(int slot, int totalTicks) {
        // One tick is taken as 50 ms, as ReidBar does.
        CD.put(slot, new long[]{System.currentTimeMillis() + totalTicks * 50L, totalTicks});
    }
}
