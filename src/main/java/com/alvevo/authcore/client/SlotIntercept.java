package com.alvevo.authcore.client;

import com.alvevo.authcore.AuthNetwork;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Lets client code take over the press of a wheel slot, keyed on the name of the slot's move.
 */
public final class SlotIntercept {
    /**
     * Handlers are keyed on the move's name key, so every slot holding the same move shares one
     * handler.
     */
    private static final Map<String, BooleanSupplier> BY_MOVE = new HashMap<>();

    private SlotIntercept() {}

    /**
     * Registers the handler for the move with this name key. It returns true when it took the
     * press. A later registration for the same key replaces the earlier one.
     */
    public static void register(String moveNameKey, BooleanSupplier onPress) {
        BY_MOVE.put(moveNameKey, onPress);
    }

    /**
     * Whether a registered handler took the press of {@code slot}. False for a slot out of range
     * or one whose move has no handler.
     */
    static boolean press(int slot) {
        // Slots are read fresh on each press, so slot indexes the current ClientSlots list.
        List<AuthNetwork.Slot> slots = ClientSlots.slots();
        if (slot < 0 || slot >= slots.size()) {
            return false;
        }
        BooleanSupplier taker = BY_MOVE.get(slots.get(slot).nameKey());
        // A handler returning false counts as not taken, the same as having no handler.
        return taker != null && taker.getAsBoolean();
    }
}
