package com.alvevo.authcore.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client settings for the Gospel menu and the HUD choices it makes.
 * Values are read through get() at use and saved as soon as set()
 * changes them.
 */
public final class MenuConfig {

    /**
     * Every value is assigned in the static block from one builder, and SPEC is built last, after
     * every define.
     */
    public static final ForgeConfigSpec SPEC;

    /** M opens The Gospel; off: M does nothing, the old controls stand. */
    public static final ForgeConfigSpec.BooleanValue GOSPEL;
    /** Whether the Silence also hides the Authority HUD. */
    public static final ForgeConfigSpec.BooleanValue SILENCE_HIDES_HUD;
    /** Authority messages go above the hotbar instead of chat. */
    public static final ForgeConfigSpec.BooleanValue QUIET_CHAT;
    /** The Authorities' spoken lines are muted, and their words not shown. */
    public static final ForgeConfigSpec.BooleanValue MUTE_VOICES;

    // --- appearance ---
    /** A side of the screen. */
    public enum Side { LEFT, RIGHT }
    /** How far the bar of moves sits from the middle of the screen, in
        GUI pixels. */
    public static final ForgeConfigSpec.IntValue ABILITY_BAR_OFFSET;

    public static final ForgeConfigSpec.BooleanValue ABILITY_BAR;
    public static final ForgeConfigSpec.EnumValue<Side> ABILITY_BAR_SIDE;
    /** Size of the bar of moves, in percent. */
    public static final ForgeConfigSpec.IntValue HUD_SCALE;
    /** HUD opacity, in percent. */
    public static final ForgeConfigSpec.IntValue HUD_OPACITY;
    /** Cooldown and madness cost shown on the bar. */
    public static final ForgeConfigSpec.BooleanValue BAR_NUMBERS;
    /** Damage shown among those numbers. */
    public static final ForgeConfigSpec.BooleanValue BAR_DAMAGE;
    /** Which side the Authority gauges sit on. */
    public static final ForgeConfigSpec.EnumValue<Side> GAUGES_SIDE;
    /** Gauges hidden individually, by id. */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> HIDDEN_GAUGES;

    // --- the bar of moves ---
    /** How the moves are laid out. */
    public enum BarStyle { LIST, STRIP, COMPACT }

    public static final ForgeConfigSpec.EnumValue<BarStyle> BAR_STYLE;
    /** Free placement instead of a side. */
    public static final ForgeConfigSpec.BooleanValue BAR_FREE;
    /** Free position of the bar, in thousandths of the free screen per axis. */
    public static final ForgeConfigSpec.IntValue BAR_X;
    /**
     * Same scale as BAR_X on the free height. The default of 400 puts the bar 40% of the way down.
     */
    public static final ForgeConfigSpec.IntValue BAR_Y;
    /** The bar's accent colour. */
    public enum Accent {
        /**
         * AUTHORITY's -1 is not a colour, so check for AUTHORITY before using rgb.
         */
        AUTHORITY(-1), CRIMSON(0xB02A2A), VIOLET(0x8A5CC8),
        IVORY(0xE6DCC0), GOLD(0xD4A537), MONO(0x9A9A9A);

        public final int rgb;
        Accent(int rgb) { this.rgb = rgb; }
    }
    /** AUTHORITY (-1) follows the Authority's own colour. */
    public static final ForgeConfigSpec.EnumValue<Accent> BAR_ACCENT;
    public static final ForgeConfigSpec.BooleanValue SHOW_KEYS;
    public static final ForgeConfigSpec.BooleanValue SHOW_NAMES;
    public static final ForgeConfigSpec.BooleanValue BAR_PANEL;
    /** Hotbar mode: how many of the hotbar's left slots stay items. */
    public static final ForgeConfigSpec.IntValue HOTBAR_KEEP;


    // --- the book itself ---
    /** The Gospel's paper. */
    public enum GospelTheme { IVORY, NIGHT }

    public static final ForgeConfigSpec.EnumValue<GospelTheme> GOSPEL_THEME;
    /** The book's opening animation; off, it is simply open. */
    public static final ForgeConfigSpec.BooleanValue GOSPEL_ANIMATION;
    /** Reopen on the page you left it on. */
    public static final ForgeConfigSpec.BooleanValue GOSPEL_REMEMBER;

    static {
        // The sections are menu, hud and gospel. Every push is popped before build, so keys are
        // paths like menu.gospel and hud.barX.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("The Gospel: the Re:Zero menu (M) and the HUD choices it makes.")
                .push("menu");
        // GOSPEL also picks the wheel Keybinds opens: the ribbon when on, the plain wheel when
        // off.
        GOSPEL = b.comment("The Gospel menu on M. False = no menu: the old "
                        + "controls only (wheel, hide-HUD keys, config files).")
                .define("gospel", true);
        SILENCE_HIDES_HUD = b.comment("The Silence key turns every Re:Zero key off "
                        + "until pressed again. True: it hides the Authority HUD too.")
                .define("silenceHidesHud", true);
        QUIET_CHAT = b.comment("Authority messages that would go to chat go above "
                        + "the hotbar instead.")
                .define("quietChat", false);
        MUTE_VOICES = b.comment("The Authorities' voices are not played, and their "
                        + "words are not shown.")
                .define("muteVoices", false);

        // pop leaves menu before hud is pushed; without it, hud would nest inside menu.
        b.pop().push("hud");
        ABILITY_BAR = b.comment("The bar of moves.").define("abilityBar", true);
        ABILITY_BAR_SIDE = b.comment("Which side of the screen the bar of moves "
                        + "is on.").defineEnum("abilityBarSide", Side.LEFT);
        ABILITY_BAR_OFFSET = b.comment("How far the bar of moves sits from the "
                        + "middle of the screen, in GUI pixels (negative = higher).")
                .defineInRange("abilityBarOffset", 0, -400, 400);
        HUD_SCALE = b.comment("Size of the bar of moves, in percent.")
                .defineInRange("hudScale", 100, 50, 150);
        HUD_OPACITY = b.comment("How solid the bar of moves is, in percent.")
                .defineInRange("hudOpacity", 100, 20, 100);
        BAR_NUMBERS = b.comment("Show each move's cooldown and madness cost on the "
                        + "bar of moves, not only the seconds left while it cools.")
                .define("barNumbersShown", false);
        BAR_DAMAGE = b.comment("Also show each move's damage among those numbers "
                        + "(Wren, 14 Oct: off unless asked for).")
                .define("barDamage", false);
        GAUGES_SIDE = b.comment("Which side of the screen the Authority gauges "
                        + "(Composure, Life, Mood...) are on.")
                .defineEnum("gaugesSide", Side.RIGHT);
        // The list may be empty. The validator accepts only strings, so any other entry fails
        // validation.
        HIDDEN_GAUGES = b.comment("Gauges this player never sees, by id "
                        + "(reauthgreed:composure, reauthlust:life, reauthwrath:mood).")
                .defineListAllowEmpty("hiddenGauges", List.of(),
                        o -> o instanceof String);
        BAR_STYLE = b.comment("LIST: a column of moves. STRIP: a row of cells "
                        + "(above the hotbar unless placed). COMPACT: a thin column.")
                .defineEnum("barStyle", BarStyle.LIST);
        BAR_FREE = b.comment("True: the bar sits where barX/barY say (drag it in "
                        + "the Gospel). False: on abilityBarSide at abilityBarOffset.")
                .define("barFree", false);
        // Example: barX 500 puts the bar halfway across the free width. The default of 10 sits
        // near the left edge.
        BAR_X = b.comment("Free position, thousandths of the free width of the "
                        + "screen (0 = left edge, 1000 = right edge).")
                .defineInRange("barX", 10, 0, 1000);
        BAR_Y = b.comment("Free position, thousandths of the free height of the "
                        + "screen (0 = top, 1000 = bottom).")
                .defineInRange("barY", 400, 0, 1000);
        BAR_ACCENT = b.comment("Colour of the bar: AUTHORITY follows the one on "
                        + "your wheel.").defineEnum("barAccent", Accent.AUTHORITY);
        SHOW_KEYS = b.comment("Show the key on each move of the bar.")
                .define("showKeys", true);
        SHOW_NAMES = b.comment("Show the name of each move on the bar.")
                .define("showNames", true);
        BAR_PANEL = b.comment("The dark panel behind each move of the bar.")
                .define("barPanel", true);
        // The cap of 8 leaves at least one of the nine hotbar slots for the addon.
        HOTBAR_KEEP = b.comment("Hotbar mode (R): how many slots on the left stay "
                        + "items; the rest become the addon's (Re:Magic: spells).")
                .defineInRange("hotbarKeep", 2, 0, 8);

        b.pop().push("gospel");
        GOSPEL_THEME = b.comment("The Gospel's paper.")
                .defineEnum("theme", GospelTheme.IVORY);
        GOSPEL_ANIMATION = b.comment("The book opening when M is pressed. "
                        + "False: it is simply open.")
                .define("animation", true);
        GOSPEL_REMEMBER = b.comment("Open on the page you left it on.")
                .define("rememberPage", false);

        b.pop();
        SPEC = b.build();
    }

    private MenuConfig() {}

    /** Reads the value, or its default if the config is not loaded yet. */
    public static <T> T get(net.minecraftforge.common.ForgeConfigSpec.ConfigValue<T> v) {
        try {
            return v.get();
        } catch (IllegalStateException notLoaded) {
            return v.getDefault();
        }
    }

    /** Writes the value and saves the config at once. */
    public static <T> void set(net.minecraftforge.common.ForgeConfigSpec.ConfigValue<T> v, T value) {
        // Every call saves the file, so one preset call writes it twelve times.
        v.set(value);
        v.save();
    }

    /**
     * The quick presets. Each writes the whole bar setup at once: the bar
     * on the left, not free, keys and names shown, the Authority's accent.
     *  - 0 — a list at full size and opacity, with numbers and panel.
     *  - 1 — compact, 90% size, 70% opacity, no panel.
     *  - 2 — a strip at 90% opacity, with panel.
     *  - 3 — the bar of moves off. Gauges are left as found.
     */
    public static void preset(int index) {
        set(ABILITY_BAR, index != 3);
        set(BAR_STYLE, index == 1 ? BarStyle.COMPACT
                      : index == 2 ? BarStyle.STRIP : BarStyle.LIST);
        set(BAR_FREE, false);
        set(ABILITY_BAR_SIDE, Side.LEFT);
        set(ABILITY_BAR_OFFSET, 0);
        set(HUD_SCALE, index == 1 ? 90 : 100);
        set(HUD_OPACITY, index == 1 ? 70 : index == 2 ? 90 : 100);
        set(BAR_NUMBERS, index == 0);
        set(SHOW_KEYS, true);
        set(SHOW_NAMES, true);
        set(BAR_PANEL, index != 1);
        set(BAR_ACCENT, Accent.AUTHORITY);
    }

    public static boolean gaugeHidden(String id) {
        // This is an exact match on the full id, such as "reauthgreed:composure".
        return get(HIDDEN_GAUGES).contains(id);
    }

    public static void toggleGauge(String id) {
        // The stored list can be immutable, like the List.of() default, so it is copied before
        // editing.
        List<String> list = new ArrayList<>(get(HIDDEN_GAUGES));
        // This removes one copy if the id is present and adds it otherwise. An id listed twice
        // stays hidden after one toggle.
        if (!list.remove(id)) list.add(id);
        set(HIDDEN_GAUGES, list);
    }
}
