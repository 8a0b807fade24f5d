package com.alvevo.authcore.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.alvevo.authcore.AuthNetwork;
import com.alvevo.authcore.api.Ability;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.Variant;
import com.alvevo.authcore.client.fx.GraphicsConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The Gospel, drawn as an open book. A leather cover, a spine in the
 * middle, and the two facing pages hold everything.
 *
 * One ribbon per section hangs out of the top of the book; there is no
 * sidebar. The opening is a 1600ms page turn, played only when
 * GOSPEL_ANIMATION is on. Clicking skips it.
 *
 * Page colours come from the theme chosen in the constructor, so a theme is
 * one block to edit.
 */
public class GospelScreen extends Screen {

    // ---- the book ---------------------------------------------------------
    // Theme colours are picked from MenuConfig.GOSPEL_THEME when the screen is
    // created. Cover and ribbon colours are the same in every theme.
    private static final int COVER      = 0xFF121011;
    private static final int COVER_LINE = 0xFF3B3236;
    /**
     * Set once in the constructor and never reassigned, so a theme picked on the settings page
     * recolours the book only when a new GospelScreen is created.
     */
    private int cPage, cShade, cEdgeA, cEdgeB, cGutter;
    private int cInk, cText, cFaint, cHover;

    private static final int RIBBON      = 0xFF6E1414; // inactive ribbon
    private static final int RIBBON_ON   = 0xFFA51D1D; // active ribbon
    private static final int RIBBON_TEXT = 0xFFF2E6CC; // text on ribbons

    /**
     * Row height in pixels, shared by drawing, the hover test and the click test, so the three
     * always agree on which row sits under the cursor.
     */
    private static final int ROW = 11;

    private enum Section { AUTHORITIES, KEYS, HUD, SETTINGS, STACK }

    /** A page row. {@code value} floats right-aligned. A null {@code click}
        makes a plain line; {@code category} rows fold their section and show
        no "&gt;" marker. */
    private record Row(Component label, Component value, int colour, int indent,
                       Component title, List<Component> detail,
                       Component action, Runnable click, boolean category) {}

    // ---- extensibility -------------------------------------------------------
    /** Addons register their own config toggles here so they appear in their
     *  own category of the Gospel's settings. Call this before the Gospel is
     *  opened. */
    private record AddonToggle(ForgeConfigSpec.BooleanValue value, String key, Runnable changed) {}
    /**
     * Static and never cleared, so registrations last for the whole session and are not
     * de-duplicated: registering the same toggle twice shows two rows. A toggle added while the
     * Gospel is open appears after the next rebuild.
     */
    private static final List<AddonToggle> ADDON_TOGGLES = new ArrayList<>();
    public static void addToggle(ForgeConfigSpec.BooleanValue value, String key, Runnable changed) {
        ADDON_TOGGLES.add(new AddonToggle(value, key, changed));
    }

    /**
     * Keyed by the category's lang key, so fold state outlives the screen and is shared by any two
     * categories that use the same key.
     */
    private static final Set<String> FOLDED = new HashSet<>();   // collapsed categories (session only)

    private Section section = Section.AUTHORITIES;
    private final List<Row> rows = new ArrayList<>();
    private Row shown, lastShown, pinned;       // shown = whatever the detail pane describes
    private int scroll, detailScroll;
    private KeyMapping listening;
    private boolean confirmOff;

    // Book geometry, resolved at init and read by the opening as well.
    private int bookX, bookY, bookW, bookH;

    // ---- page turn ----------------------------------------------------------
    // The closed cover shows for SHUT_MS, then the cover turns open over TURN_MS.
    private static final long SHUT_MS = 500L, TURN_MS = 1100L;
    /**
     * Taken when the screen is constructed, not on init, so resizing mid-opening does not restart
     * the page turn.
     */
    private final long openedAt = Util.m_137550_();
    private boolean skipped;

    /**
     * Static, so it survives between openings. It is written on every ribbon click but read only
     * in init, and only when GOSPEL_REMEMBER is on.
     */
    private static Section lastSection;

    public GospelScreen() {
        super(Component.m_237115_("reauthcore.gospel.title"));
        // Resolve every themed colour once; everything else reads these fields.
        boolean night = MenuConfig.get(MenuConfig.GOSPEL_THEME) == MenuConfig.GospelTheme.NIGHT;
        if (night) {
            cPage   = 0xFF1C1819;   // left page
            cShade  = 0xFF151213;   // right page, in shadow
            cEdgeA  = 0xFF2B2427;   // undershadow band, darker
            cEdgeB  = 0xFF372F32;   // undershadow band, lighter
            cGutter = 0xFF0A0809;   // spine and the shadow it throws
            cInk    = 0xFFD2483F;   // headings and accents
            cText   = 0xFFE6DABF;   // body text
            cFaint  = 0xFF9A8C78;   // quiet text
            cHover  = 0x30FFFFFF;   // hover wash
        } else {
            cPage   = 0xFFEFE6D0;   // left page
            cShade  = 0xFFE2D6BC;   // right page, in shadow
            cEdgeA  = 0xFFD9CDB1;   // undershadow band, darker
            cEdgeB  = 0xFFC4B696;   // undershadow band, lighter
            cGutter = 0xFF9C8C70;   // spine and the shadow it throws
            cInk    = 0xFF8E1414;   // headings and accents
            cText   = 0xFF2B211C;   // body text
            cFaint  = 0xFF8A7B66;   // quiet text
            cHover  = 0x1E5A1010;   // hover wash
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        // The width is capped at 440 with at least 12px each side, and the height at 270 with 44px
        // kept free. For a 480x300 screen: bookW 440, bookH 256, bookX 20, bookY 32.
        bookW = Math.min(f_96543_ - 24, 440);
        bookH = Math.min(f_96544_ - 44, 270);
        bookX = (f_96543_ - bookW) / 2;
        // Nudged down to leave room for the ribbons above the book.
        bookY = (f_96544_ - bookH) / 2 + 10;
        // A remembered STACK is dropped when the wheel has shrunk below two entries, since
        // sections() no longer offers it.
        if (lastSection != null && MenuConfig.get(MenuConfig.GOSPEL_REMEMBER)
                && sections().contains(lastSection)) section = lastSection;
        rebuild();
    }

    // ---- sections -------------------------------------------------------------

    /** Stack only appears once there is something to stack. */
    private List<Section> sections() {
        List<Section> s = new ArrayList<>(List.of(Section.AUTHORITIES, Section.KEYS, Section.HUD, Section.SETTINGS));
        // Built fresh on every call, so ribbon positions shift as soon as STACK appears or
        // disappears.
        if (ClientMadness.wheel().size() >= 2) s.add(Section.STACK);
        return s;
    }

    private static String sectionKey(Section s) { return s.name().toLowerCase(Locale.ROOT); }

    private void rebuild() {
        rows.clear();
        pinned = null;
        switch (section) {
            case AUTHORITIES -> authorities();
            case KEYS        -> keys();
            case HUD         -> hud();
            case SETTINGS    -> settings();
            case STACK       -> stack();
        }
        // The min is taken before the max, so a list shorter than a page pins scroll to 0. With 30
        // rows and 20 visible, a scroll of 15 becomes 10.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visibleRows()));
    }

    private void authorities() {
        Map<Authority, Variant> faces = ClientMadness.faces();
        if (faces.isEmpty()) {
            info(tr("reauthcore.gospel.blank"), cFaint, 0, tr("reauthcore.gospel.blank"),
                    lines("reauthcore.gospel.blank.desc"));
            return;
        }

        // Facts come from the authority and ability classes, which know their
        // own keys and costs.
        boolean stacked = ClientMadness.wheel().size() >= 2;
        for (var entry : faces.entrySet()) {
            Authority authority = entry.getKey();
            Variant face = entry.getValue();

            // Authorities with more than one variant name the active face first.
            List<Component> about = new ArrayList<>(lines(authority.nameKey() + ".desc"));
            if (authority.variants().size() > 1)
                about.add(0, tr("reauthcore.gospel.face", tr(face.nameKey())));

            category(authority.nameKey(), about, () -> {
            for (Ability ability : face.abilities()) {
                List<Component> detail = new ArrayList<>(lines(ability.nameKey() + ".desc"));
                detail.add(Component.m_237119_());
                String key = keyOf(ability);
                if (key != null) detail.add(tr("reauthcore.gospel.key", key));
                else if (stacked) detail.add(tr("reauthcore.gospel.not_on_bar"));
                // Cooldown is stored in ticks at 20 per second, so 50 ticks reads as 2.5.
                if (ability.cooldownTicks() > 0)
                    detail.add(tr("reauthcore.gospel.cooldown",
                            String.format("%.1f", ability.cooldownTicks() / 20f)));
                if (ability.madnessCost() > 0)
                    detail.add(tr("reauthcore.gospel.madness", ability.madnessCost()));
                // Damage, read from the ability, in HP with the hearts beside it.
                if (ability.damageDeclared()) {
                    // A negative HP means no number is shown, only the note or the damage_none
                    // line. Hearts are half the HP: 7 HP reads as 7 and 3.5.
                    float hp = ability.damageHp();
                    if (hp >= 0f) detail.add(tr("reauthcore.gospel.damage",
                            niceNumber(hp), niceNumber(hp / 2f)));
                    if (ability.damageNote() != null) detail.add(tr(ability.damageNote()));
                    if (hp < 0f && ability.damageNote() == null)
                        detail.add(tr("reauthcore.gospel.damage_none"));
                }
                Component label = key == null
                        ? tr(ability.nameKey())
                        : Component.m_237113_("[" + key + "] ").m_7220_(tr(ability.nameKey()));
                // With no numbers the row has no value, and because its click is null it gets no
                // ">" marker either.
                String n = AbilityBarOverlay.numbersOf(ability, true);
                rows.add(new Row(label, n.isEmpty() ? null : val(n, cFaint), cText, 8,
                        tr(ability.nameKey()), detail, null, null, false));
            }

            // Passives come from the face's lang entry, else the authority's;
            // each line reads "name: description".
            String passivesKey = I18n.m_118936_(face.nameKey() + ".passives")
                    ? face.nameKey() + ".passives"
                    : authority.nameKey() + ".passives";
            if (I18n.m_118936_(passivesKey))
                for (String line : I18n.m_118938_(passivesKey, new Object[0]).split("\n")) {
                    // Only the first colon splits, so a description may hold further colons. A
                    // line without one becomes a name with an empty description.
                    int cut = line.indexOf(':');
                    String name = cut < 0 ? line : line.substring(0, cut).trim();
                    String what = cut < 0 ? "" : line.substring(cut + 1).trim();
                    info(Component.m_237113_("~ " + name), cFaint, 8, Component.m_237113_(name),
                            List.of(tr("reauthcore.gospel.passive"), Component.m_237119_(), Component.m_237113_(what)));
                }
            });  // authority category
        }
    }

    /** Whole numbers without a decimal point, so 2 reads as 2, not 2.0. */
    static String niceNumber(float v) {
        // Values with a fraction keep one decimal: 1.5 reads as 1.5.
        return v == Math.rint(v) ? String.valueOf((int) v) : String.format("%.1f", v);
    }

    // The key bound to the bar slot holding this ability, or null if it is
    // not on the bar.
    private static String keyOf(Ability ability) {
        List<AuthNetwork.Slot> slots = ClientSlots.slots();
        // Slot i is read with key mapping i, so both lists are walked in step and the shorter one
        // bounds the search. A matching slot with no mapping does not end the search; a later slot
        // holding the same ability can still supply a key.
        for (int i = 0; i < slots.size() && i < Keybinds.SLOTS.length; i++) {
            if (!slots.get(i).nameKey().equals(ability.nameKey())) continue;
            if (Keybinds.SLOTS[i] != null) return Keybinds.SLOTS[i].m_90863_().getString();
        }
        return null;
    }

    private void keys() {
        Minecraft mc = Minecraft.m_91087_();
        // Pulled out of each mapping rather than written down here, so a
        // rebound key and the page cannot disagree.
        category("reauthcore.gospel.cat.keys_core", () -> {
            // Listed in the order of the options' key list.
            for (KeyMapping km : mc.f_91066_.f_92059_)
                if (km.m_90860_().startsWith("key.reauthcore")) keyRow(km);
        });
        category("reauthcore.gospel.cat.keys_auth", () -> {
            // Every "key.reauthcore" id also starts with "key.reauth", so the core keys must be
            // excluded here or they would appear in both categories.
            for (KeyMapping km : mc.f_91066_.f_92059_)
                if (km.m_90860_().startsWith("key.reauth") && !km.m_90860_().startsWith("key.reauthcore"))
                    keyRow(km);
        });
        category("reauthcore.gospel.cat.silence",
                () -> toggle(MenuConfig.SILENCE_HIDES_HUD, "reauthcore.gospel.silence_hud"));
    }

    private void keyRow(KeyMapping km) {
        // Mid-capture the row says so.
        boolean busy = km == listening;
        Component bound = busy ? val(I18n.m_118938_("reauthcore.gospel.press_key", new Object[0]), cInk)
                               : km.m_90863_();
        add(tr(km.m_90860_()), bound, busy ? cInk : cText, 8,
                tr(km.m_90860_()), lines(km.m_90860_() + ".desc"),
                tr("reauthcore.gospel.rebind"), () -> { listening = km; rebuild(); });
    }

    private void hud() {
        category("reauthcore.gospel.cat.presets", () -> {
            String[] names = { "default", "minimal", "row", "hidden" };
            for (int i = 0; i < names.length; i++) {
                // The index goes to MenuConfig.preset, so the order of names decides which preset
                // each row applies.
                int n = i;
                String key = "reauthcore.gospel.preset." + names[i];
                add(tr(key), null, cText, 8, tr(key), lines(key + ".desc"),
                        tr("reauthcore.gospel.act.apply"), () -> MenuConfig.preset(n));
            }
        });

        category("reauthcore.gospel.cat.bar", () -> {
            toggle(MenuConfig.ABILITY_BAR, "reauthcore.gospel.ability_bar");
            pick(MenuConfig.BAR_STYLE, "reauthcore.gospel.bar_style", MenuConfig.BarStyle.class);
            pick(MenuConfig.BAR_ACCENT, "reauthcore.gospel.bar_accent", MenuConfig.Accent.class);
            // The HUD editor places the bar by dragging; a freely placed bar
            // replaces the side and height rows below.
            add(tr("reauthcore.gospel.hud_edit"), null, cText, 8, tr("reauthcore.gospel.hud_edit"),
                    lines("reauthcore.gospel.hud_edit.desc"), tr("reauthcore.gospel.act.open"),
                    () -> Minecraft.m_91087_().m_91152_(new HudEditScreen(this)));
            if (MenuConfig.get(MenuConfig.BAR_FREE)) {
                add(tr("reauthcore.gospel.bar_free"),
                        val(I18n.m_118938_("reauthcore.gospel.on", new Object[0]), cInk), cText, 8,
                        tr("reauthcore.gospel.bar_free"), lines("reauthcore.gospel.bar_free.desc"),
                        tr("reauthcore.gospel.act.turn_off"),
                        () -> MenuConfig.set(MenuConfig.BAR_FREE, false));
            } else {
                side(MenuConfig.ABILITY_BAR_SIDE, "reauthcore.gospel.ability_bar_side");
                // Steps by 20 and wraps to the minimum once a step would pass the maximum: 100
                // goes to 120, and 120 goes to -120.
                cycle(MenuConfig.ABILITY_BAR_OFFSET, "reauthcore.gospel.ability_bar_height", 20, -120, 120, "");
            }
            // Same wrapping: 140 goes to 150, and 150 goes back to 50.
            cycle(MenuConfig.HUD_SCALE, "reauthcore.gospel.ability_bar_scale", 10, 50, 150, "%");
            cycle(MenuConfig.HUD_OPACITY, "reauthcore.gospel.ability_bar_opacity", 10, 20, 100, "%");
            toggle(MenuConfig.BAR_PANEL, "reauthcore.gospel.bar_panel");
            toggle(MenuConfig.SHOW_KEYS, "reauthcore.gospel.show_keys");
            toggle(MenuConfig.SHOW_NAMES, "reauthcore.gospel.show_names");
            toggle(MenuConfig.BAR_NUMBERS, "reauthcore.gospel.bar_numbers");
            toggle(MenuConfig.BAR_DAMAGE, "reauthcore.gospel.bar_damage");
        });

        // Each gauge row says whether it is shown and flips it when clicked.
        category("reauthcore.gospel.cat.gauges", () -> {
            side(MenuConfig.GAUGES_SIDE, "reauthcore.gospel.gauges_side");
            for (String id : SideBars.ids()) {
                boolean hidden = MenuConfig.gaugeHidden(id);
                // Namespaced ids become lang keys by swapping the colon, so "mod:thing" looks up
                // "reauthcore.gauge.mod.thing".
                Component name = Component.m_264568_("reauthcore.gauge." + id.replace(':', '.'), id);
                add(name, val(I18n.m_118938_(hidden ? "reauthcore.gospel.hidden" : "reauthcore.gospel.shown", new Object[0]),
                                hidden ? cFaint : cInk),
                        hidden ? cFaint : cText, 8, name,
                        lines("reauthcore.gospel.gauge.desc"), null,
                        () -> MenuConfig.toggleGauge(id));
            }
        });
    }

    private void settings() {
        category("reauthcore.gospel.cat.messages",
                () -> toggle(MenuConfig.QUIET_CHAT, "reauthcore.gospel.quiet_chat"));

        category("reauthcore.gospel.cat.effects", () -> {
            GraphicsConfig.Mode mode = MenuConfig.get(GraphicsConfig.MODE);
            add(tr("reauthcore.gospel.graphics"), val(mode.name(), cInk), cText, 8,
                    tr("reauthcore.gospel.graphics"), lines("reauthcore.gospel.graphics.desc"),
                    tr("reauthcore.gospel.act.cycle"),
                    () -> MenuConfig.set(GraphicsConfig.MODE,
                            GraphicsConfig.Mode.values()[(mode.ordinal() + 1) % GraphicsConfig.Mode.values().length]));
            // One press for comfort: shake and flash at a quarter, impact
            // frames and aberration off.
            add(tr("reauthcore.gospel.comfort"), null, cText, 8,
                    tr("reauthcore.gospel.comfort"), lines("reauthcore.gospel.comfort.desc"),
                    tr("reauthcore.gospel.act.apply"), () -> {
                        MenuConfig.set(GraphicsConfig.SCREEN_SHAKE, 0.25D);
                        MenuConfig.set(GraphicsConfig.FLASH_STRENGTH, 0.25D);
                        MenuConfig.set(GraphicsConfig.IMPACT_FRAMES, false);
                        MenuConfig.set(GraphicsConfig.ABERRATION, false); });

            toggle(GraphicsConfig.IMPACT_FRAMES, "reauthcore.gospel.impact_frames");
            toggle(GraphicsConfig.ABERRATION, "reauthcore.gospel.aberration");
            toggle(GraphicsConfig.WORLD_EFFECTS, "reauthcore.gospel.world_effects");
            toggle(GraphicsConfig.RBD_REWIND, "reauthcore.gospel.rbd_rewind");
            step(GraphicsConfig.SCREEN_SHAKE, "reauthcore.gospel.screen_shake");
            step(GraphicsConfig.FLASH_STRENGTH, "reauthcore.gospel.flash");
        });

        // Addon toggles appear here, in their own category, only once an
        // addon has registered something.
        if (!ADDON_TOGGLES.isEmpty()) {
            category("reauthcore.gospel.cat.authorities", () -> {
                for (AddonToggle t : ADDON_TOGGLES)
                    toggle(t.value(), t.key(), t.changed());
            });
        }

        category("reauthcore.gospel.cat.gospel", () -> {
            pick(MenuConfig.GOSPEL_THEME, "reauthcore.gospel.theme", MenuConfig.GospelTheme.class);
            toggle(MenuConfig.GOSPEL_ANIMATION, "reauthcore.gospel.animation");
            toggle(MenuConfig.GOSPEL_REMEMBER, "reauthcore.gospel.remember");
            // The first click asks for confirmation, the second turns the Gospel off.
            add(tr(confirmOff ? "reauthcore.gospel.off_confirm" : "reauthcore.gospel.off"), null, cInk, 8,
                    tr("reauthcore.gospel.off"), lines("reauthcore.gospel.off.desc"), null, () -> {
                        // The first click only arms the confirmation; the page rebuild that
                        // follows every click shows the confirm label.
                        if (!confirmOff) { confirmOff = true; return; }
                        MenuConfig.set(MenuConfig.GOSPEL, false);
                        m_7379_();
                    });
        });
    }

    /** The ClientLoadouts.version the stack page was last built from; the
     *  page rebuilds on its own when it changes. */
    private int seenLoadouts = -1;

    private void stack() {
        // While a slot is being chosen, the picker replaces the whole stack page.
        if (choosing != null) { chooseMove(); return; }

        // The loadout master switch sits on top of the rest.
        boolean on = ClientLoadouts.on();
        add(tr("reauthcore.gospel.loadouts"),
                val(I18n.m_118938_(on ? "reauthcore.gospel.on" : "reauthcore.gospel.off_word", new Object[0]),
                        on ? cInk : cFaint),
                cText, 0, tr("reauthcore.gospel.loadouts"),
                lines("reauthcore.gospel.loadouts.desc"),
                tr(on ? "reauthcore.gospel.act.turn_off" : "reauthcore.gospel.act.turn_on"),
                () -> AuthNetwork.editLoadout(2, 0, on ? 0 : 1, null));
        // The two loadouts, A and B, are only listed while the master switch is on. Each has seven
        // slots, shown numbered from 1.
        if (on) for (int loadout = 0; loadout < 2; loadout++) {
            final int l = loadout;
            boolean active = ClientLoadouts.active() == l;
            Component name = tr("reauthcore.gospel.loadout", loadout == 0 ? "A" : "B");
            // The active loadout is marked and inked.
            add(Component.m_237113_(active ? "> " : "  ").m_7220_(name),
                    active ? val(I18n.m_118938_("reauthcore.gospel.on_bar", new Object[0]), cInk) : null,
                    active ? cInk : cText, 0,
                    name, lines("reauthcore.gospel.loadout.desc"), null,
                    () -> AuthNetwork.editLoadout(1, l, 0, null));
            for (int s = 0; s < 7; s++) {
                final int slot = s;
                // An empty id resolves to null and is shown as an empty slot. An id whose ability
                // is not among the current faces shows the same way.
                Ability move = moveById(ClientLoadouts.slot(l, s));
                Component label = Component.m_237113_((s + 1) + "  ")
                        .m_7220_(move == null ? tr("reauthcore.gospel.empty_slot") : tr(move.nameKey()));
                // An empty slot stays faint; clicking opens the move picker.
                add(label, null, move == null ? cFaint : cText, 8,
                        label, lines("reauthcore.gospel.loadout_slot.desc"), null,
                        () -> choosing = new int[] { l, slot });
            }
        }

        List<Authority> wheel = ClientMadness.wheel();
        for (int i = 0; i < wheel.size(); i++) {
            Authority entry = wheel.get(i);
            boolean active = i == ClientMadness.active();
            // A null wheel entry is labelled as the virtues.
            Component name = tr(entry == null ? "reauthcore.wheel.virtues" : entry.nameKey());
            final int seat = i;
            // The selected authority is marked and inked.
            add(Component.m_237113_(active ? "> " : "  ").m_7220_(name),
                    active ? val(I18n.m_118938_("reauthcore.gospel.on_bar", new Object[0]), cInk) : null,
                    active ? cInk : cText, 0,
                    name, lines("reauthcore.gospel.stack.desc"),
                    null, () -> AuthNetwork.requestSelect(seat));
        }
    }

    // The move picker a loadout slot opens onto. Clicking a move sends the
    // choice to the server and returns to the stack page.
    private int[] choosing;   // {loadout, slot} while picking, null otherwise

    private void chooseMove() {
        final int[] slot = choosing;
        // Slots are 0-based internally and shown from 1.
        Component title = tr("reauthcore.gospel.choose", slot[0] == 0 ? "A" : "B", slot[1] + 1);
        add(tr("reauthcore.gospel.back"), null, cFaint, 0,
                title, lines("reauthcore.gospel.choose.desc"), null, () -> choosing = null);
        // Empty stays an option.
        add(tr("reauthcore.gospel.empty_slot"), null, cFaint, 0,
                title, lines("reauthcore.gospel.choose.desc"), null,
                () -> { AuthNetwork.editLoadout(0, slot[0], slot[1], null); choosing = null; });

        for (var faceEntry : ClientMadness.faces().entrySet()) {
            // Moves are listed under the authority whose active face casts them.
            info(tr(faceEntry.getKey().nameKey()), cInk, 0,
                    tr(faceEntry.getKey().nameKey()), lines(faceEntry.getKey().nameKey() + ".desc"));
            for (Ability ability : faceEntry.getValue().abilities()) {
                add(tr(ability.nameKey()), null, cText, 8,
                        tr(ability.nameKey()), lines(ability.nameKey() + ".desc"), null,
                        () -> { AuthNetwork.editLoadout(0, slot[0], slot[1], ability.id().toString()); choosing = null; });
            }
        }
    }

    private static Ability moveById(String id) {
        // An empty id marks an empty slot.
        if (id.isEmpty()) return null;
        for (Variant face : ClientMadness.faces().values())
            for (Ability a : face.abilities())
                if (a.id().toString().equals(id)) return a;
        return null;
    }

    // ---- row factories -----------------------------------------------------

    private void toggle(ForgeConfigSpec.BooleanValue value, String key) { toggle(value, key, () -> { }); }

    private void toggle(ForgeConfigSpec.BooleanValue value, String key, Runnable changed) {
        boolean on = MenuConfig.get(value);
        add(tr(key), val(I18n.m_118938_(on ? "reauthcore.gospel.on" : "reauthcore.gospel.off_word", new Object[0]), on ? cInk : cFaint),
                on ? cText : cFaint, 8, tr(key), lines(key + ".desc"),
                tr(on ? "reauthcore.gospel.act.turn_off" : "reauthcore.gospel.act.turn_on"),
                () -> { MenuConfig.set(value, !on); changed.run(); });
    }

    private void side(ForgeConfigSpec.EnumValue<MenuConfig.Side> value, String key) {
        MenuConfig.Side now = MenuConfig.get(value);
        add(tr(key), val(I18n.m_118938_("reauthcore.gospel." + now.name().toLowerCase(Locale.ROOT), new Object[0]), cInk),
                cText, 8, tr(key), lines(key + ".desc"), tr("reauthcore.gospel.act.side"),
                () -> MenuConfig.set(value, now == MenuConfig.Side.LEFT ? MenuConfig.Side.RIGHT : MenuConfig.Side.LEFT));
    }

    private void step(ForgeConfigSpec.DoubleValue value, String key) {
        double now = MenuConfig.get(value);
        // Shown as a percentage: 0.25 reads as 25%.
        add(tr(key), val(Math.round(now * 100) + "%", cInk), cText, 8,
                tr(key), lines(key + ".desc"), null,
                () -> MenuConfig.set(value, now >= 0.999 ? 0.0 : Math.min(1.0, now + 0.25)));
    }

    // Cycling for anything with more than two states. The value is the
    // constant's name in title case.
    private <E extends Enum<E>> void pick(ForgeConfigSpec.EnumValue<E> value, String key, Class<E> type) {
        E now = MenuConfig.get(value);
        E[] all = type.getEnumConstants();
        // Title case from the constant's name, so NIGHT reads as Night.
        String name = now.name().charAt(0) + now.name().substring(1).toLowerCase(java.util.Locale.ROOT);
        add(tr(key), val(name, cInk), cText, 8,
                tr(key), lines(key + ".desc"), tr("reauthcore.gospel.act.cycle"),
                () -> MenuConfig.set(value, all[(now.ordinal() + 1) % all.length]));
    }

    private void cycle(ForgeConfigSpec.IntValue value, String key, int onBy, int min, int max, String unit) {
        int now = MenuConfig.get(value);
        add(tr(key), val(now + unit, cInk), cText, 8, tr(key), lines(key + ".desc"),
                tr("reauthcore.gospel.act.cycle"),
                () -> MenuConfig.set(value, now + onBy > max ? min : now + onBy));
    }

    // ---- building rows -------------------------------------------------------

    private void info(Component label, int colour, int indent, Component title, List<Component> detail) {
        rows.add(new Row(label, null, colour, indent, title, detail, null, null, false));
    }

    private void add(Component label, Component value, int colour, int indent,
                     Component title, List<Component> detail, Component action, Runnable click) {
        rows.add(new Row(label, value, colour, indent, title, detail, action, click, false));
    }

    private void category(String key, Runnable body) { category(key, lines(key + ".desc"), body); }

    private void category(String key, List<Component> detail, Runnable body) {
        // Every category starts open; only a click adds it to FOLDED.
        boolean open = !FOLDED.contains(key);
        Component name = tr(key);
        rows.add(new Row(Component.m_237113_(open ? "v " : "> ").m_7220_(name), null, cInk, 0,
                name, detail, tr(open ? "reauthcore.gospel.act.fold" : "reauthcore.gospel.act.unfold"),
                () -> { if (!FOLDED.remove(key)) FOLDED.add(key); }, true));
        // A folded category contributes only its header row; its body never runs.
        if (open) body.run();
    }

    private static Component tr(String key, Object... args) { return Component.m_237110_(key, args); }

    private static Component val(String text, int argb) {
        // The alpha is dropped because the text style takes a plain RGB colour.
        return Component.m_237113_(text).m_130938_(s -> s.m_178520_(argb & 0xFFFFFF));
    }

    /** Every line of a lang description is its own detail line. */
    private static List<Component> lines(String key) {
        // A missing lang key yields a single "-" line, so a detail list is never empty.
        if (!I18n.m_118936_(key)) return List.of(Component.m_237113_("-"));
        List<Component> out = new ArrayList<>();
        for (String line : I18n.m_118938_(key, new Object[0]).split("\n"))
            out.add(Component.m_237113_(line));
        return out;
    }

    // ---- geometry ---------------------------------------------------------------

    private int pageW() { return bookW / 2 - 6; }
    private int leftX() { return bookX + 10; }
    private int rightX() { return bookX + bookW / 2 + 10; }
    private int listTop() { return bookY + 26; }

    private int visibleRows() {
        // The list area runs from listTop to 12px above the book's bottom edge. For bookH 256 that
        // is 218px, or 19 rows. At least one row is always reported, even on a tiny screen.
        return Math.max(1, (bookY + bookH - 12 - listTop()) / ROW);
    }

    private boolean animating() {
        // The config is read every frame, so switching the animation off ends an opening already
        // under way.
        return !skipped && MenuConfig.get(MenuConfig.GOSPEL_ANIMATION)
                && Util.m_137550_() - openedAt < SHUT_MS + TURN_MS;
    }

    private static float ease(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Eases in and out: t 0.25 gives 0.15625, and t 0.5 gives 0.5.
        return t * t * (3 - 2 * t); // smoothstep
    }

    // ---- render ------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        // The version is polled every frame, but the page is rebuilt only when it has moved.
        if (section == Section.STACK && seenLoadouts != ClientLoadouts.version) {
            seenLoadouts = ClientLoadouts.version;
            rebuild();   // loadouts changed; refresh the A/B rows so they update live
        }
        if (animating()) {
            // p stays negative for the first SHUT_MS, which keeps the cover shut. At 250ms, p is
            // (250 - 500) / 1100, about -0.23. The return skips the page contents and super's
            // render until the turn ends.
            drawOpening(g, (Util.m_137550_() - openedAt - SHUT_MS) / (float) TURN_MS);
            return;
        }

        drawBook(g);
        drawRibbons(g, mouseX, mouseY);

        Component heading = tr("reauthcore.gospel.section." + sectionKey(section));
        g.m_280614_(f_96547_, heading, leftX(), bookY + 10, cInk, false);
        g.m_280509_(leftX(), bookY + 20, leftX() + pageW() - 16, bookY + 21, 0x608E1414);

        // Reset every frame: a hovered row overrides the pin, and leaving the list falls back to
        // it.
        shown = pinned; // nothing hovered: the detail pane leans back on the pinned row
        int y = listTop();
        int end = Math.min(rows.size(), scroll + visibleRows());
        int valueRight = leftX() + pageW() - 14;
        for (int i = scroll; i < end; i++) {
            Row r = rows.get(i);
            int x = leftX() + r.indent();
            // The hover area stops 12px short of the page width, matching the click test in
            // m_6375_.
            boolean hover = mouseX >= leftX() && mouseX < leftX() + pageW() - 12
                    && mouseY >= y && mouseY < y + ROW;
            if (hover) {
                g.m_280509_(leftX() - 2, y - 1, leftX() + pageW() - 12, y + ROW - 1, cHover);
                shown = r;
            }

            // Clickable rows without a value get a ">" marker. Category headers carry their own
            // "v" or ">" prefix instead.
            Component v = r.value() != null ? r.value()
                    : (r.click() != null && !r.category() ? Component.m_237113_(">") : null);
            // The 8 leaves a gap between the label and the right-aligned value.
            int vw = v == null ? 0 : f_96547_.m_92852_(v) + 8;
            // The label is cut to the width left after the indent, the value and the margins.
            String label = f_96547_.m_92834_(r.label().getString(), pageW() - 16 - r.indent() - vw);
            g.m_280056_(f_96547_, label, x, y + 1, r.colour(), false);

            if (v != null)
                g.m_280614_(f_96547_, v, valueRight - f_96547_.m_92852_(v), y + 1, cFaint, false);
            y += ROW;
        }
        // The counter is 1-based: "1-19 / 40".
        if (rows.size() > visibleRows())
            g.m_280056_(f_96547_, (scroll + 1) + "-" + end + " / " + rows.size(),
                    leftX(), bookY + bookH - 10, cFaint, false);

        drawRight(g);
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    private record Line(FormattedCharSequence text, int colour, int advance) {}

    private void drawRight(GuiGraphics g) {
        int x = rightX();
        int wrap = pageW() - 18;
        Component title;
        List<Component> detail;
        Component action;
        if (shown != null) {
            title = shown.title();
            detail = shown.detail();
            action = shown.action();
        } else {
            title = tr("reauthcore.gospel.section." + sectionKey(section));
            detail = lines("reauthcore.gospel.intro." + sectionKey(section));
            action = tr("reauthcore.gospel.hint");
        }
        // The passage scroll restarts whenever a different row is described, even when the hover
        // just passes over another row.
        if (shown != lastShown) { lastShown = shown; detailScroll = 0; }

        // The action claims its own foot of the page before the body is
        // measured, so the scroll below knows exactly how much it may spend.
        List<FormattedCharSequence> foot = action == null ? List.of() : f_96547_.m_92923_(action, wrap);
        // Each action line takes 10px plus 6px for the rule above it, so a two-line action claims
        // 26px.
        int footH = foot.isEmpty() ? 0 : foot.size() * 10 + 6;
        int bottom = bookY + bookH - 12;
        int bodyBottom = bottom - footH;

        int y = bookY + 10;
        for (FormattedCharSequence line : f_96547_.m_92923_(title, wrap)) {
            g.m_280649_(f_96547_, line, x, y, cInk, false);
            y += 10;
        }
        g.m_280509_(x, y + 1, x + wrap, y + 2, 0x608E1414);
        y += 7;

        List<Line> body = new ArrayList<>();
        for (Component c : detail)
            if (c.getString().isEmpty()) body.add(new Line(null, cText, 5));
            else for (FormattedCharSequence line : f_96547_.m_92923_(c, wrap))
                body.add(new Line(line, cText, 10));

        // How many lines fit between the title and the foot, and the scroll
        // clamped to what exists - so a short description never scrolls into
        // empty page, and a long one never quietly cuts off its last line.
        int fits = 0, used = 0;
        for (int i = body.size() - 1; i >= 0 && y + used + body.get(i).advance() <= bodyBottom; i--) {
            used += body.get(i).advance();
            fits++;
        }
        // The fit is measured back from the last line, so with 12 lines of which the last 8 fit,
        // the furthest scroll is 4. This is the only upper bound on detailScroll; the wheel raises it
        // freely and it is pulled back here on the next frame.
        detailScroll = Math.max(0, Math.min(detailScroll, Math.max(0, body.size() - Math.max(1, fits))));

        int end = detailScroll;
        while (end < body.size() && y + body.get(end).advance() <= bodyBottom) {
            Line line = body.get(end);
            if (line.text() != null) g.m_280649_(f_96547_, line.text(), x, y, line.colour(), false);
            y += line.advance();
            end++;
        }
        // Scroll marks are only drawn when there is actually more to see.
        if (detailScroll > 0)
            g.m_280056_(f_96547_, "^", x + wrap - 4, bookY + 10, cFaint, false);
        if (end < body.size())
            g.m_280056_(f_96547_, "v", x + wrap - 4, bodyBottom - 8, cFaint, false);

        if (!foot.isEmpty()) {
            int ay = bodyBottom + 4;
            g.m_280509_(x, ay - 3, x + wrap, ay - 2, 0x608E1414);
            for (FormattedCharSequence line : foot) {
                g.m_280649_(f_96547_, line, x, ay, cFaint, false);
                ay += 10;
            }
        }
    }

    /** The opening page turn. While {@code p} is at or below zero the closed
        cover shows; from 0 to 1 the cover swings open about the spine and
        the book slides from its left-shifted start into place. */
    private void drawOpening(GuiGraphics g, float p) {
        int half = bookW / 2;
        int sx = bookX + half;

        float e = ease(p);
        // The book starts shifted left by a quarter of its width and slides to 0 as e reaches 1.
        // For bookW 440 it starts at -110px.
        float drift = -half / 2f * (1f - e);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(drift, 0, 0);

        if (p <= 0f) {
            // Still shut: the closed book, not raw panels.
            GospelArt.cover(g, sx, bookY - 4, half + 6, bookH + 10);
        } else {
            // Runs from 1 to -1 and crosses 0 at e = 0.5, which splits the turn into its two
            // halves.
            float cx = (float) Math.cos(Math.PI * e);
            // The clip rectangle is given in screen coordinates, so it uses the spine position
            // with the drift already added rather than relying on the pose shift.
            int pivot = Math.round(sx + drift);
            if (cx >= 0f) {
                // First half: the cover narrows toward the spine over the revealed right page.
                int coverW = (int) (half * cx);
                g.m_280588_(pivot + coverW, 0, f_96543_, f_96544_);
                drawBook(g);
                g.m_280618_();
                // A cover narrower than 3px is not drawn.
                if (coverW > 2) GospelArt.cover(g, sx, bookY - 4, coverW + 6, bookH + 10);
            } else {
                // Second half: the right page plain, the left page unfolding mirrored from the spine.
                g.m_280588_(pivot, 0, f_96543_, f_96544_);
                drawBook(g);
                g.m_280618_();
                g.m_280588_(0, 0, pivot, f_96544_);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(sx, 0, 0);
                // In this half -cx rises from 0 to 1. Scaling about the spine therefore squeezes
                // the left page against it and lets it widen out to full size.
                g.m_280168_().m_85841_(-cx, 1, 1);
                g.m_280168_().m_252880_(-sx, 0, 0);
                drawBook(g);
                g.m_280168_().m_85849_();
                g.m_280618_();
            }
        }
        // Matches the push before the drift; the inner push and pop in the second half are
        // balanced on their own.
        g.m_280168_().m_85849_();
    }

    /** The book itself: cover, the raked pages, the gutter. Assumes nothing
        about what sits on the pages - section views draw their ink over it. */
    private void drawBook(GuiGraphics g) {
        int x0 = bookX, y0 = bookY, x1 = bookX + bookW, y1 = bookY + bookH;
        // The cover, with an outline inset from its edge.
        g.m_280509_(x0 - 9, y0 - 7, x1 + 9, y1 + 9, COVER);
        g.m_280637_(x0 - 6, y0 - 4, bookW + 12, bookH + 10, COVER_LINE);
        // The page block raked back: three undershadow bands under the pages.
        for (int i = 3; i >= 1; i--) {
            int col = (i % 2 == 0) ? cEdgeA : cEdgeB;
            g.m_280509_(x0 - i, y0 + i, x1 + i, y1 + i, col);
        }
        g.m_280509_(x0, y0, bookX + bookW / 2, y1, cPage);
        g.m_280509_(bookX + bookW / 2, y0, x1, y1, cShade);
        // Shading strips down both fore-edges.
        for (int i = 0; i < 4; i++) {
            // The alpha rises 48, 68, 88, 108 from the outer strip inward.
            int edgeAlpha = (48 + i * 20) << 24;
            g.m_280509_(x0 + 1 + i * 2, y0 + 2, x0 + 2 + i * 2, y1 - 2, edgeAlpha | 0x3a2e22);
            g.m_280509_(x1 - 2 - i * 2, y0 + 2, x1 - 1 - i * 2, y1 - 2, edgeAlpha | 0x3a2e22);
        }
        // The gutter: the crease with a shadow falling off it.
        int sx = bookX + bookW / 2;
        for (int i = 0; i < 6; i++) {
            // The alpha falls by 18 per step away from the crease, from 112 to 22.
            int a = (112 - i * 18) << 24;
            g.m_280509_(sx - 1 - i, y0, sx - i, y1, a | (cGutter & 0xFFFFFF));
            g.m_280509_(sx + i, y0, sx + i + 1, y1, a | (cGutter & 0xFFFFFF));
        }
    }

    /**
     * Each earlier ribbon adds its label width plus 16: 10px of padding inside the ribbon and a
     * 6px gap. It must use the same labels as drawRibbons, or drawing and clicking would land on
     * different spans.
     */
    private int[] ribbonAt(int index, Component label) {
        int x = bookX + 12;
        for (int i = 0; i < index; i++) {
            Section s = sections().get(i);
            x += f_96547_.m_92852_(tr("reauthcore.gospel.section." + sectionKey(s))) + 16;
        }
        return new int[] { x, x + f_96547_.m_92852_(label) + 10 };
    }

    private void drawRibbons(GuiGraphics g, int mouseX, int mouseY) {
        List<Section> sections = sections();
        for (int i = 0; i < sections.size(); i++) {
            Section s = sections.get(i);
            Component label = tr("reauthcore.gospel.section." + sectionKey(s));
            int[] span = ribbonAt(i, label);
            boolean on = s == section;
            boolean hover = mouseX >= span[0] && mouseX < span[1]
                    && mouseY >= bookY - 22 && mouseY < bookY;
            // Active ribbons hang 20px above the book and reach 4px down over it; hovered ones
            // rise to 18px and others to 15px.
            int top = bookY - (on ? 20 : hover ? 18 : 15);
            // A slip of cloth with a notch at its top, hung from the top edge.
            g.m_280509_(span[0], top, span[1], bookY + (on ? 4 : 0), on ? RIBBON_ON : RIBBON);
            g.m_280509_(span[0] + (span[1] - span[0]) / 2 - 2, top,
                    span[0] + (span[1] - span[0]) / 2 + 2, top + 2, COVER);
            g.m_280614_(f_96547_, label, span[0] + 5, top + 5, RIBBON_TEXT, false);
        }
    }

    // ---- input ---------------------------------------------------------------

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A click during the opening only skips it and is not passed on to the page.
        if (animating()) { skipped = true; return true; }

        // While a key is being captured, any mouse button becomes the binding, so clicking another
        // row binds the button rather than acting on the row.
        if (listening != null) {
            bind(InputConstants.Type.MOUSE.m_84895_(button));
            return true;
        }

        List<Section> sections = sections();
        for (int i = 0; i < sections.size(); i++) {
            Section s = sections.get(i);
            int[] span = ribbonAt(i, tr("reauthcore.gospel.section." + sectionKey(s)));
            // The area spans from 22px above the book to 4px into it, covering the tallest hover
            // and the active ribbon's overhang.
            if (mouseX >= span[0] && mouseX < span[1]
                    && mouseY >= bookY - 22 && mouseY < bookY + 4) {
                section = s;
                lastSection = s;
                scroll = 0;
                pinned = null;
                confirmOff = false;
                rebuild();
                return true;
            }
        }

        int y = listTop();
        for (int i = scroll; i < Math.min(rows.size(), scroll + visibleRows()); i++, y += ROW) {
            if (mouseX < leftX() || mouseX >= leftX() + pageW() - 12
                    || mouseY < y || mouseY >= y + ROW) continue;
            Row r = rows.get(i);
            // Every click rebuilds the page, so toggled values relabel at once. Rows without a
            // click toggle the pin instead. A rebuild clears the pin, because the rows are
            // recreated.
            if (r.click() != null) { r.click().run(); rebuild(); }
            else pinned = (pinned == r) ? null : r;   // pin it and read, as a book lets you
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** Two columns, two jobs: the left page is the list, the right page is a
        passage - so the wheel scrolls whichever one the cursor is over, and
        reading can never move the list out from under the cursor. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Only the sign is used, so one wheel notch moves one line whatever the delta's size.
        int dir = (int) Math.signum(delta);
        // Only a lower bound here; drawRight clamps the top on the next frame.
        if (mouseX >= bookX + bookW / 2) detailScroll = Math.max(0, detailScroll - dir);
        else scroll = Math.max(0, Math.min(rows.size() - visibleRows(), scroll - dir));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (listening != null) {
            // Escape (256) clears the binding.
            bind(keyCode == 256 ? InputConstants.f_84822_
                    : InputConstants.m_84827_(keyCode, scanCode));
            return true;
        }
        // Checked only after key capture, so the menu key itself can still be rebound from this
        // page.
        if (Keybinds.MENU != null && Keybinds.MENU.isActiveAndMatches(InputConstants.m_84827_(keyCode, scanCode))) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void bind(InputConstants.Key key) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.m_92159_(listening, key);
        KeyMapping.m_90854_();
        mc.f_91066_.m_92169_();
        // Cleared only after the key has been applied. The rebuild then shows the new key in place
        // of the prompt.
        listening = null;
        rebuild();
    }
}
