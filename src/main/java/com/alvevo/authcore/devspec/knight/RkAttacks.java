package com.alvevo.authcore.devspec.knight;

import com.alvevo.authcore.devspec.knight.attack.Flurry;
import com.alvevo.authcore.devspec.knight.attack.Nothing;
import com.alvevo.authcore.devspec.knight.attack.Roaring;
import com.alvevo.authcore.devspec.knight.attack.Rotating;
import com.alvevo.authcore.devspec.knight.attack.Stars;
import com.alvevo.authcore.devspec.knight.attack.Tracking;
import com.alvevo.authcore.devspec.knight.attack.Tunnel;
import com.alvevo.authcore.devspec.knight.attack.Vortex;

import java.util.List;
import java.util.function.IntFunction;

/**
 * The Roaring Knight move registry and fight sequencer.
 *
 * <p>{@link #turn(int, int)} maps (phase, turn) to an attack and its difficulty:
 *
 * <pre>
 *   t1.1 stars 0    t1.2 tracking 0    t1.3 flurry 0    t1.4 tunnel 0    t1.5 rotating 0
 *   t2.1 stars 1    t2.2 flurry 1      t2.3 tunnel 3    t2.4 vortex 0    t2.5 rotating 1
 *   t3.1 stars 2    t3.2 flurry 3      t3.3 tracking 3  t3.4 tunnel 4    t3.5 rotating 2
 *   t4.1 rotating 2 t4.2 none 1        t4.3+ roaring 0
 * </pre>
 */
public final class RkAttacks {
    private RkAttacks() {}

    /** Every attack the registry contains. */
    public record Kind(String id, String name, IntFunction<RkAttack> make) {}

    /**
     * byId returns the first entry with a matching id, so ids must stay unique. The int given to
     * make goes to the attack's constructor; the "none" entry ignores it.
     */
    public static final List<Kind> ALL = List.of(
        new Kind("stars", "Crystal Barrage", Stars::new),
        new Kind("tracking", "Knife Dance", Tracking::new),
        new Kind("flurry", "Board Rend", Flurry::new),
        new Kind("tunnel", "Sword Tunnel", Tunnel::new),
        new Kind("rotating", "Sanguine Slash", Rotating::new),
        new Kind("vortex", "Sword Vortex", Vortex::new),
        new Kind("roaring", "Crystal Nova", Roaring::new),
        new Kind("none", "(hands glow)", slot -> new Nothing())
    );

    /**
     * Linear, case-sensitive scan. An unknown or null id yields null, so callers must check the
     * result.
     */
    public static Kind byId(String id) {
        for (Kind k : ALL) if (k.id.equals(id)) return k;
        return null;
    }

    // === dialogue ===
    public static final String GUARD_DOWN = "* The enemy suddenly let down its guard!";
    public static final String COUGH = "* Kris coughed.&* The enemy slowly tilted its head...";

    /**
     * What the turn-counter shows for a given (phase, turn) slot, and which move runs.
     *
     * @param attack     the attack id, or {@code "none"}
     * @param difficulty the move's difficulty index
     * @param text       the chat line printed for the slot
     */
    public record Turn(String attack, int difficulty, String text) {}

    /** The move for slot {@code turn} of {@code phase} (phases other than 1–3 use the last table). */
    public static Turn turn(int phase, int turn) {
        // Turns outside 1–4 (0, negatives, 6 and up) all land on each table's default slot, so
        // every turn past the fourth repeats the fifth move.
        return switch (phase) {
            case 1 -> switch (turn) {
                case 1 -> new Turn("stars", 0, "* You felt lightheaded.&* You saw silver stars...");
                case 2 -> new Turn("tracking", 0, "* You felt something hovering close behind your head...");
                case 3 -> new Turn("flurry", 0, "* Suddenly, the north wind blew fiercely.");
                case 4 -> new Turn("tunnel", 0, "* Your vision narrows.");
                default -> new Turn("rotating", 0, "* Your chest feels tight.");
            };
            case 2 -> switch (turn) {
                case 1 -> new Turn("stars", 1, "* You felt lightheaded.&* You saw golden stars...");
                case 2 -> new Turn("flurry", 1, "* Suddenly, the north and east winds blew fiercely.");
                case 3 -> new Turn("tunnel", 3, "* Your vision narrows.&* ... Your head is spinning.");
                case 4 -> new Turn("vortex", 0, "* You feel surrounded.");
                default -> new Turn("rotating", 1, "* You felt your chest twisting.");
            };
            case 3 -> switch (turn) {
                case 1 -> new Turn("stars", 2, "* You felt lightheaded.&* You felt a migraine coming on...");
                case 2 -> new Turn("flurry", 3, "* Suddenly, a tempest.");
                case 3 -> new Turn("tracking", 3, "* Your vision narrows.&* ... The world revolves around you.");
                case 4 -> new Turn("tunnel", 4, "* You feel cornered.");
                default -> new Turn("rotating", 2, "* Your heartbeat becomes twisted.");
            };
            // Phase 0, negative phases and phases 4 and up all read this table. Turn 3 and every
            // later turn is roaring.
            default -> switch (turn) {
                case 1 -> new Turn("rotating", 2, "* Your heartbeat becomes twisted.");
                case 2 -> new Turn("none", 1, "* The Knight's hands glow a strange color...");
                default -> new Turn("roaring", 0, "* The Knight's hands glow a strange color...");
            };
        };
    }

    /**
     * The difficulty of a move for the given phase: searches the turn tables from the effective
     * phase (clamped to 1–4) downwards and returns the difficulty of the first slot that runs the
     * attack, else 0.
     */
    public static int variant(String attack, int phase) {
        // Clamping maps phase 0 to 1 and phase 9 to 4. Within a phase the earliest matching turn
        // wins, and earlier phases supply moves the phase lacks: variant("vortex", 3) finds
        // nothing in phase 3 and returns phase 2's 0. An id absent from every searched table, such
        // as "roaring" below phase 4, gives 0.
        for (int ph = Math.max(1, Math.min(4, phase)); ph >= 1; ph--)
            for (int t = 1; t <= 5; t++) {
                Turn tr = turn(ph, t);
                if (tr.attack().equals(attack)) return tr.difficulty();
            }
        return 0;
    }
}
