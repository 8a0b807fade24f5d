package com.alvevo.authcore.client;

import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.api.Authority;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Columns of gauge bars beside the crosshair, registered by whoever owns each gauge, so two
 * gauges never share the same pixels.
 *
 * <p>The order is the registration order: each column reserves after every column before it.
 * On the right side each column sits to the left of the previous one; on the left side to the
 * right instead, so the whole side flips together.
 */
public final class SideBars {
    /** Distance of the first right-side column from the screen edge. */
    public static final int MARGIN = 6;

    /** Extra strip reserved beside each shown column. */
    public static final int LABEL = 12;

    private static final int GAP = 4;

    private record Column(String id, int width, BooleanSupplier shown) {}

    /**
     * Copy-on-write lets a layout pass iterate a snapshot while registrations change the list.
     */
    private static final List<Column> COLUMNS = new CopyOnWriteArrayList<>();

    private SideBars() {}

    /**
     * Registers one column for {@code owner}, with the width its gauge paints. A column whose
     * {@code shown} is false this frame reserves nothing.
     *
     * <p>An owner already registered replaces its column in place, keeping its position.
     */
    public static void register(String owner, int width, BooleanSupplier shown) {
        for (int i = 0; i < COLUMNS.size(); i++) {
            if (COLUMNS.get(i).id().equals(owner)) {
                COLUMNS.set(i, new Column(owner, width, shown));
                return;
            }
        }
        COLUMNS.add(new Column(owner, width, shown));
    }

    /**
     * {@code owner}'s column X for the live side, walking the columns in registration order and
     * reserving every shown, visible column before it. {@code -100000} when this owner is not
     * visible, so it paints off screen.
     */
    public static int right(String owner, int screenWidth) {
        if (!visible(owner)) {
            return -100000;
        }
        // The left side starts 18 pixels in and grows rightward. The right side starts MARGIN in
        // from the edge and grows leftward.
        boolean left = MenuConfig.get(MenuConfig.GAUGES_SIDE) == MenuConfig.Side.LEFT;
        int x = left ? 18 : screenWidth - MARGIN;
        for (Column column : COLUMNS) {
            if (column.id().equals(owner)) {
                // On the left, x is the column's left edge, so its width is added. Either way the
                // value returned is the column's right edge.
                return left ? x + column.width() : x;
            }
            // The owner's own shown flag is not checked. Earlier columns take space only when both
            // shown and visible, each taking width + LABEL + GAP. Example: one earlier 10-wide
            // column on a 400-wide screen gives 394 - 26 = 368.
            if (shown(column) && visible(column.id())) {
                x += (left ? 1 : -1) * (column.width() + LABEL + GAP);
            }
        }
        return x; // not registered: placed after every shown column
    }

    /**
     * Whether {@code owner} gets to paint right now: the per-gauge menu hide, the configured
     * hides, and the filter on the authority bound on the wheel.
     */
    public static boolean visible(String owner) {
        if (MenuConfig.gaugeHidden(owner)) return false; // the per-gauge menu hide
        try {
            // The checks run in order: the config hide list wins over ALL_BARS, which wins over
            // the wheel filter.
            if (CoreConfig.HIDDEN_BARS.get().contains(owner)) return false;
            if (CoreConfig.ALL_BARS.get()) return true;
        } catch (IllegalStateException notLoaded) {
            return true;
        }
        // with fewer than two entries on the wheel every bar shows
        List<Authority> wheel = ClientMadness.wheel();
        if (wheel.size() < 2) return true;
        int at = ClientMadness.active();
        // An active index outside the wheel also shows every bar.
        if (at < 0 || at >= wheel.size()) return true;
        Authority bound = wheel.get(at);
        if (bound == null) return false; // a bound entry without an authority shows none
        // The text before the first colon, or the whole owner without one, is compared:
        // "mymod:mana" compares "mymod".
        int colon = owner.indexOf(':');
        return bound.id().m_135827_().equals(colon < 0 ? owner : owner.substring(0, colon));
    }

    /**
     * Whether the side bars are hidden, by the player's toggle or because the HUD is quieted.
     */
    public static boolean hidden() {
        return HudToggles.barsHidden() || ClientQuiet.hidesHud();
    }

    /** The registered column ids, in registration order. */
    public static List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (Column column : COLUMNS) ids.add(column.id());
        return ids;
    }

    private static boolean shown(Column column) {
        try {
            return column.shown().getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
