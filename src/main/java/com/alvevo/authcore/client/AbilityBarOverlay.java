/*
 * Draws the ability bar on the HUD after each GUI render, in one of three layouts chosen in
 * MenuConfig: a centred strip of cells, a compact list, or a default list whose width depends on
 * whether numbers are shown. onHud checks a chain of gates and picks its slot list from ReidBar
 * when that is active, or from ClientSlots otherwise. It asks origin where the scaled box goes,
 * then hands off to draw. size describes the layout in base pixels, which draw uses under a pose
 * scale, while screenSize and origin apply the scale to place the box.
 */
package com.alvevo.authcore.client;

import com.alvevo.authcore.AuthNetwork;
import com.alvevo.authcore.api.Ability;
import com.alvevo.authcore.api.Variant;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ability bar HUD — a side column, a compact list or a centred strip of cells.
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class AbilityBarOverlay {
    private AbilityBarOverlay() {}

    /**
     * Row pitch of the default list; each row's fills stop 2 pixels short, leaving a gap between
     * rows.
     */
    private static final int SLOT_HEIGHT = 13;
    private static final int COMPACT_HEIGHT = 11;
    private static final int WIDTH = 92;
    /**
     * Default list width when numbers are on, wide enough for a suffix like "3s +20 12hp".
     */
    private static final int WIDTH_NUMBERS = 140;
    private static final int COMPACT_WIDTH = 66;

    /** Celle della striscia: 36×26 (dimensioni base, prima della scala). */
    private static final int CELL_W = 36, CELL_H = 26, CELL_GAP = 2;

    /** The bar's current style. */
    private static MenuConfig.BarStyle style() {
        return MenuConfig.get(MenuConfig.BAR_STYLE);
    }

    /** The bar's scale, as a multiplier on its base pixels. */
    private static float scale() {
        return MenuConfig.get(MenuConfig.HUD_SCALE) / 100f;
    }

    /** Base (unscaled) size of the bar's box, for this style and this many slots. */
    static int[] size(int slots) {
        // Example: STRIP with 3 slots gives 3*36 + 2*2 = 112 by 26. COMPACT with 3 slots gives 66
        // by 33.
        return switch (style()) {
            case STRIP -> new int[]{slots * CELL_W + (slots - 1) * CELL_GAP, CELL_H};
            case COMPACT -> new int[]{COMPACT_WIDTH, slots * COMPACT_HEIGHT};
            default -> new int[]{
                    MenuConfig.get(MenuConfig.BAR_NUMBERS) ? WIDTH_NUMBERS : WIDTH,
                    slots * SLOT_HEIGHT};
        };
    }

    /** Screen-pixel size of the bar's box — base pixels times the scale knob. */
    static int[] screenSize(int slots) {
        int[] s = size(slots);
        // Both sides are truncated to int. At scale 150 the 112 by 26 strip becomes 168 by 39.
        return new int[]{(int) (s[0] * scale()), (int) (s[1] * scale())};
    }

    /** Screen origin of the bar — free placement, else the style's or side's anchor. */
    static int[] origin(int width, int height, int slots) {
        int[] size = screenSize(slots);
        // BAR_X and BAR_Y are read as thousandths of the free space. With width 480, box 168 and
        // BAR_X 500, x = 0.5 * 312 = 156. The max(0, ...) pins a box wider than the screen at 0.
        if (MenuConfig.get(MenuConfig.BAR_FREE)) {
            // The bar's box slides inside the screen, not off it.
            return new int[]{
                    (int) (MenuConfig.get(MenuConfig.BAR_X) / 1000.0 * Math.max(0, width - size[0])),
                    (int) (MenuConfig.get(MenuConfig.BAR_Y) / 1000.0 * Math.max(0, height - size[1]))};
        }
        // Example: width 480, height 270 and a 168 by 39 box give (156, 169).
        if (style() == MenuConfig.BarStyle.STRIP) {
            // Centred low, just over the hotbar.
            return new int[]{(width - size[0]) / 2, height - 62 - size[1]};
        }
        // Side placement keeps a 6 pixel margin from the chosen edge. It centres vertically, then
        // shifts by the configured offset, which may push the box off screen.
        int x = MenuConfig.get(MenuConfig.ABILITY_BAR_SIDE) == MenuConfig.Side.LEFT
                ? 6 : width - 6 - size[0];
        int y = height / 2 - size[1] / 2 + MenuConfig.get(MenuConfig.ABILITY_BAR_OFFSET);
        return new int[]{x, y};
    }

    /** The accent the bar paints with — Authority uses the active madness's own colour. */
    private static int accent() {
        MenuConfig.Accent pick = MenuConfig.get(MenuConfig.BAR_ACCENT);
        // Any other choice uses its fixed rgb value, which carries no alpha; callers OR in the
        // alpha they need.
        return pick == MenuConfig.Accent.AUTHORITY ? ClientMadness.activeColour() : pick.rgb;
    }

    @SubscribeEvent
    public static void onHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;
        if (HudToggles.hudHidden() || ClientQuiet.hidesHud()
                || !MenuConfig.get(MenuConfig.ABILITY_BAR)) return;
        // Reid is checked before hasSin, so an armed Reid still gets a bar without a sin. An empty
        // slot list draws nothing, which also keeps size away from zero slots.
        if (!ClientMadness.showHud()) return;
        // While Reid is armed the bar shows his moves (ReidBar) instead.
        boolean reid = com.alvevo.authcore.devspec.client.ReidBar.active();
        if (!reid && !ClientMadness.hasSin()) return;

        List<AuthNetwork.Slot> slots = reid ? com.alvevo.authcore.devspec.client.ReidBar.slots() : ClientSlots.slots();
        if (slots.isEmpty()) return;

        int[] at = origin(event.getWindow().m_85445_(),
                event.getWindow().m_85446_(), slots.size());
        draw(event.getGuiGraphics(), mc, slots, at[0], at[1]);
    }

    /**
     * Draw the bar at ({@code x},{@code y}) in the chosen style. The whole bar draws under
     * one pose scale, so size and opacity obey the knobs everywhere.
     */
    static void draw(GuiGraphics graphics, Minecraft mc, List<AuthNetwork.Slot> slots, int x, int y) {
        int accent = accent();
        float scale = scale();
        float opacity = MenuConfig.get(MenuConfig.HUD_OPACITY) / 100f;
        boolean numbers = MenuConfig.get(MenuConfig.BAR_NUMBERS);
        boolean showKeys = MenuConfig.get(MenuConfig.SHOW_KEYS);
        boolean showNames = MenuConfig.get(MenuConfig.SHOW_NAMES);
        boolean panel = MenuConfig.get(MenuConfig.BAR_PANEL);
        MenuConfig.BarStyle style = style();

        // The panel tint is 0x70 alpha over a 10% shade of the accent, before the opacity knob. It
        // is only computed when the panel is on.
        int cardTint = panel ? fade(0x70000000 | shade(accent, 0.10f), opacity) : 0;
        // Width comes in base pixels, not screen pixels, because everything below is drawn inside
        // the scaled pose.
        int width = size(slots.size())[0];

        // Push, translate to the origin, then scale. The matching pop at the end of the method
        // must stay paired with this push.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1f);

        for (int i = 0; i < slots.size(); i++) {
            AuthNetwork.Slot slot = slots.get(i);
            // Unnamed slots are skipped, but the index still advances, so later slots keep their
            // own position and key.
            if (slot.nameKey().isEmpty()) continue;
            // ReidBar's rows are counted at the draw already.
            float left = com.alvevo.authcore.devspec.client.ReidBar.active() ? slot.cooldownLeft() : ClientSlots.cooldownLeft(slot);
            // Cooldown times are in ticks. fraction is the share still to wait, capped at 1. A
            // zero total with time left divides to infinity and is capped to a full overlay.
            boolean ready = left <= 0f;
            float fraction = ready ? 0f : Math.min(1f, left / slot.cooldownTotal());
            String slotKey = keyOf(i);

            if (style == MenuConfig.BarStyle.STRIP) {
                // A small card per slot — key and cooldown on top, name below, and an
                // accent line along the bottom.
                int sx = i * (CELL_W + CELL_GAP);
                if (panel) graphics.m_280509_(sx, 0, sx + CELL_W, CELL_H, cardTint);
                if (!ready) {
                    // The dark overlay covers the top part of the cell, with a height of CELL_H
                    // times the remaining fraction. It shrinks upward to nothing as the cooldown
                    // ends.
                    graphics.m_280509_(sx, 0, sx + CELL_W, (int) (CELL_H * fraction), fade(0x90000000, opacity));
                }
                graphics.m_280509_(sx, CELL_H - 2, sx + CELL_W, CELL_H,
                        fade(0xFF000000 | (ready ? accent : shade(accent, 0.22f)), opacity));
                if (showKeys) {
                    graphics.m_280056_(mc.f_91062_, slotKey, sx + 3, 2,
                            fade(0xFF000000 | (ready ? lift(accent, 0.45f) : shade(accent, 0.45f)), opacity), false);
                }
                if (!ready) {
                    // The strip shows whole seconds, rounded up: 30 ticks is 1.5 seconds, shown as
                    // "2". The list style below shows "1.5".
                    String seconds = String.format("%.0f", Math.ceil(left / 20f));
                    graphics.m_280056_(mc.f_91062_, seconds, sx + CELL_W - mc.f_91062_.m_92895_(seconds) - 3, 2,
                            fade(0xFF8A7FA0, opacity), false);
                }
                if (showNames) {
                    // Names are cut to the cell's inner width minus padding, so they never spill
                    // into the next cell.
                    String name = mc.f_91062_.m_92834_(
                            Component.m_237115_(slot.nameKey()).getString(), CELL_W - 5);
                    graphics.m_280056_(mc.f_91062_, name, sx + 3, CELL_H - 13,
                            fade(0xFF000000 | (ready ? 0xC8C0D8 : 0x6A6276), opacity), false);
                }
                continue;
            }

            boolean compact = style == MenuConfig.BarStyle.COMPACT;
            int lineHeight = compact ? COMPACT_HEIGHT : SLOT_HEIGHT;
            int top = i * lineHeight;
            // In the list styles the overlay grows from the left, across width times the remaining
            // fraction, and a 1 pixel accent bar marks the left edge.
            if (panel) graphics.m_280509_(0, top, width, top + lineHeight - 2, cardTint);
            if (!ready) {
                graphics.m_280509_(0, top, (int) (width * fraction), top + lineHeight - 2, fade(0x90000000, opacity));
            }
            graphics.m_280509_(0, top, 1, top + lineHeight - 2,
                    fade(0xFF000000 | (ready ? accent : shade(accent, 0.22f)), opacity));
            int textY = top + (compact ? 1 : 2);
            int textLeft = 4;

            if (showKeys) {
                graphics.m_280056_(mc.f_91062_, slotKey, 4, textY,
                        fade(0xFF000000 | (ready ? lift(accent, 0.45f) : shade(accent, 0.45f)), opacity), false);
                // A shown key pushes the name from x 4 to x 14, leaving room for up to three key
                // characters.
                textLeft = 14;
            }
            String suffix = "";
            int suffixColour = 0x8A7FA0;
            if (!ready) {
                // While cooling down the suffix is the time left. Numbers are shown only for ready
                // slots in the default style, and only when the move is found.
                suffix = String.format("%.1f", left / 20f);
            } else if (numbers && !compact) {
                // Cooldown, madness cost and, if enabled, damage.
                Ability ability = moveOf(slot.nameKey());
                if (ability != null) {
                    suffix = numbersOf(ability, MenuConfig.get(MenuConfig.BAR_DAMAGE));
                    suffixColour = 0x6E6580;
                }
            }
            int suffixWidth = suffix.isEmpty() ? 0 : mc.f_91062_.m_92895_(suffix) + 4;
            if (showNames) {
                // The name is cut so it ends before the suffix, plus 2 pixels: width minus text
                // start minus the suffix width, which already includes 4 pixels of padding.
                String name = mc.f_91062_.m_92834_(
                        Component.m_237115_(slot.nameKey()).getString(), width - textLeft - suffixWidth - 2);
                graphics.m_280056_(mc.f_91062_, name, textLeft, textY,
                        fade(0xFF000000 | (ready ? 0xC8C0D8 : 0x6A6276), opacity), false);
            }
            if (!suffix.isEmpty()) {
                graphics.m_280056_(mc.f_91062_, suffix, width - mc.f_91062_.m_92895_(suffix) - 4, textY,
                        fade(0xFF000000 | suffixColour, opacity), false);
            }
        }

        graphics.m_280168_().m_85849_();
    }

    /** The slot's key name, cut to three characters; the slot number when unbound. */
    private static String keyOf(int index) {
        // Falls back to the 1-based slot number when the index is past Keybinds.SLOTS, the entry
        // is null, or m_90862_ is true for it. Example: "Space" becomes "Spa".
        String key = index < Keybinds.SLOTS.length && Keybinds.SLOTS[index] != null
                && !Keybinds.SLOTS[index].m_90862_()
                ? Keybinds.SLOTS[index].m_90863_().getString()
                : String.valueOf(index + 1);
        return key.length() > 3 ? key.substring(0, 3) : key;
    }

    /** e.g. "3s +20 12hp" — cooldown seconds, madness cost, and damage when asked for. */
    static String numbersOf(Ability ability, boolean damage) {
        StringBuilder out = new StringBuilder();
        if (ability.cooldownTicks() > 0) {
            // Seconds are rounded to the nearest whole: 50 ticks gives 2.5, which becomes "3s".
            out.append(Math.round(ability.cooldownTicks() / 20f)).append('s');
        }
        if (ability.madnessCost() > 0) {
            // The space is added only when something already precedes, so parts are joined with
            // single spaces. A move with none of the three gives "", and then no suffix is drawn.
            out.append(out.isEmpty() ? "" : " ").append('+').append(ability.madnessCost());
        }
        float hp = ability.damageHp();
        // A negative damage value hides the hp part even when damage display is asked for.
        if (damage && hp >= 0) {
            out.append(out.isEmpty() ? "" : " ").append(GospelScreen.niceNumber(hp)).append("hp");
        }
        return out.toString();
    }

    /** The move's record — the first match across all faces wins. */
    private static Ability moveOf(String nameKey) {
        // Search order follows the faces map's iteration, so a duplicate nameKey resolves to
        // whichever face comes first. No match returns null and leaves the suffix empty.
        for (Variant face : ClientMadness.faces().values()) {
            for (Ability ability : face.abilities()) {
                if (ability.nameKey().equals(nameKey)) return ability;
            }
        }
        return null;
    }

    private static int fade(int argb, float alpha) {
        int a = argb >>> 24;
        // A zero alpha is treated as 0xFF, so plain RGB inputs fade from fully opaque. Example:
        // fade(0x90000000, 0.5f) gives 144 * 0.5 = 72, so 0x48000000.
        if (a == 0) a = 0xFF;
        return ((int) (a * alpha)) << 24 | (argb & 0x00FFFFFF);
    }

    private static int shade(int rgb, float keep) {
        // Each channel is scaled by keep and truncated, and alpha is dropped. Example:
        // shade(0xFF8040, 0.5f) gives 0x7F4020.
        int r = (int) (((rgb >> 16) & 0xFF) * keep);
        int g = (int) (((rgb >> 8) & 0xFF) * keep);
        int b = (int) ((rgb & 0xFF) * keep);
        return r << 16 | g << 8 | b;
    }

    /** Blend toward white. */
    private static int lift(int rgb, float amount) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Each channel moves the given share of its distance to 255. Example: 128 with 0.45 adds
        // (int) 57.15 = 57, giving 185. Alpha is dropped, as in shade.
        r += (int) ((255 - r) * amount);
        g += (int) ((255 - g) * amount);
        b += (int) ((255 - b) * amount);
        return r << 16 | g << 8 | b;
    }
}
