package com.alvevo.authcore.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;

/**
 * Whether a player is crouching right now.
 *
 * A player in the vanilla crouch pose counts as crouching unless any registered rule
 * claims them.
 */
public final class Standing {

    /**
     * Copy-on-write, so rules can be added while crouching() iterates.
     */
    private static final List<Predicate<Player>> RULES = new CopyOnWriteArrayList<>();

    private Standing() {}

    /**
     * @param rule returns {@code true} while the player's pose belongs to your system, so
     *             the core must not treat it as a crouch
     */
    public static void register(Predicate<Player> rule) {
        RULES.add(rule);
    }

    /** Is this player crouching, with no registered rule claiming the pose? */
    public static boolean crouching(Player player) {
        if (!player.isCrouching()) return false;
        // The first rule that claims the pose ends the scan. Unlike Seize, a rule that throws is
        // not caught and reaches the caller.
        for (Predicate<Player> rule : RULES) if (rule.test(player)) return false;
        return true;
    }
}
