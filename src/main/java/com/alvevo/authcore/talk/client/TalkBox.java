package com.alvevo.authcore.talk.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.client.HudToggles;
import com.alvevo.authcore.talk.Pages;
import com.alvevo.authcore.talk.Talk;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.ScreenEvent;
import org.lwjgl.glfw.GLFW;

/**
 * The dialogue box: the speaker's name in their colour, a typewriter reveal
 * with a click per letter, coloured highlights, and a choice panel
 * ({@link TalkChoices}) when the line offers options.
 *
 * <h2>Moving it</h2>
 * Drag it with the mouse and it stays where you put it (saved across
 * restarts). The position is remembered as a fraction of the screen, so it
 * keeps being in the same relative place if you change resolution, and it is
 * clamped so the whole box stays on-screen.
 */
@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class TalkBox {
    private TalkBox() {}

    // ---- tunables ------------------------------------------------------

    /** Characters revealed per tick. */
    public static final float CHARS_PER_TICK = 1.0f;

    static final int WIDTH = 248;
    static final int PAD = 7;

    static final int BG = 0xE0140C0A;
    static final int TEXT = 0xFFE8DCC8;
    static final int AMBER = 0xFFF2B04A;
    static final int CRIMSON = 0xFFD0203A;
    static final int PLAYER_TEXT = 0xFFB8B0A6;

    private static final class Entry {
        final Talk.Line line;
        int page;
        float shown;       // characters revealed so far (fractional clicks)
        int hold;          // ticks the finished line has been waiting

        Entry(Talk.Line line) { this.line = line; }

        String pageText() {
            return line.pages().isEmpty() ? "" : line.pages().get(page);
        }

        boolean lastPage() { return page >= line.pages().size() - 1; }
    }

    private static final Deque<Entry> QUEUE = new ArrayDeque<>();
    private static @Nullable Entry current;

    /** Box opacity 0..1, faded in/out. */
    private static float alpha;

    private static int idle; // reset when a new line is taken from the queue

    /** A line with choices that finished revealing, awaiting one. */
    private static @Nullable Entry choicesFor;

    private static final Random RNG = new Random();

    // Position: fraction of the screen, default near the top-left. Persisted.
    private static float fx = 0.02f;
    private static float fy = 0.05f;
    private static boolean loaded;
    private static boolean dragging;
    private static double dragDx;
    private static double dragDy;

    /** Queue a line for display. */
    public static void accept(Talk.Line m) {
        // Resolve lang keys on arrival so translations follow the client.
        Talk.Line line = m;
        // Only the first page is treated as a lang key. Its translation is split into pages again,
        // and the key flag is cleared so the line is not translated twice.
        if (m.key() && !m.pages().isEmpty()) {
            line = new Talk.Line(m.speaker(),
                    Pages.split(I18n.get(m.pages().get(0))),
                    m.color(), m.shake(), m.player(), m.entity(),
                    m.session(), m.options(), m.choiceTicks(), false);
        }
        if (line.pages().isEmpty() && line.options().isEmpty()) return;
        // Cap the backlog so it never lags far behind.
        while (QUEUE.size() > 6) QUEUE.pollFirst();
        QUEUE.add(new Entry(line));
    }

    /** Drop the current line and its pending choice, and close the choice panel if it is open. */
    public static void closeChoices() {
        choicesFor = null;
        current = null;
        if (Minecraft.getInstance().screen instanceof TalkChoices) {
            Minecraft.getInstance().setScreen(null);
        }
    }

    /**
     * A choice was made (or none, with {@code null}): echo it as the player's own
     * line unless it is a parenthesised action; otherwise clear the box.
     */
    static void chose(int session, int index, @Nullable String option) {
        Talk.choose(session, index);
        choicesFor = null;
        // Options starting with "(" and a null option both clear the box. Otherwise the option,
        // with its double quotes removed, is shown as a player line under the user's name.
        if (option != null && !option.startsWith("(")) {
            String said = option.replace("\"", "");
            String me = Minecraft.getInstance().getUser().getName();
            current = new Entry(new Talk.Line(me, List.of(said),
                    0xFF8C8478, false, true, -1, 0, List.of(), 0, false));
        } else {
            current = null;
        }
    }

    // ---- ticking and input ---------------------------------------------

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.getInstance();
        // Without a level, all pending and current lines are discarded, so nothing carries over
        // into the next world.
        if (mc.level == null) { QUEUE.clear(); current = null; return; }

        if (current == null && !QUEUE.isEmpty()) {
            current = QUEUE.poll();
            idle = 0;
        }
        if (current == null) {
            alpha = Math.max(0f, alpha - 0.05f);
            return;
        }
        alpha = Math.min(1f, alpha + 0.2f);

        Entry c = current;
        int len = Markup.plainLength(c.pageText());

        // Reveal: one character per click while text remains.
        if (c.shown < len) {
            int before = (int) c.shown;
            c.shown = Math.min(len, c.shown + CHARS_PER_TICK);
            // Click per visible letter, with a touch of pitch jitter so it
            // reads as typing rather than a metronome.
            for (int i = before; i < (int) c.shown; i++) clickFor(Markup.plainCharAt(c.pageText(), i), c.line.player());
            return;
        }

        // Finished: last page + options → open the choice list.
        if (c.lastPage() && !c.line.options().isEmpty()) {
            // This guard opens the choice panel only once per entry, not on every tick while the
            // finished line sits on its last page.
            if (choicesFor != c) {
                choicesFor = c;
                mc.setScreen(new TalkChoices(c.line.session(), c.line.options(),
                        c.line.choiceTicks(), c.line.color()));
            }
            return;
        }

        // Auto-advance to the next page, or dismiss after a beat.
        if (++c.hold > 30f + len * 0.7f || (!QUEUE.isEmpty() && c.hold > 20f + len * 0.3f)) {
            advance();
        }
    }

    private static void advance() {
        Entry c = current;
        if (c == null) return;
        if (!c.lastPage()) {
            c.page++;
            c.shown = 0;
            c.hold = 0;
            return;
        }
        // A line with options stays current after its last page, so the next tick reopens or keeps
        // the choice panel instead of dropping the line.
        if (c.line.options().isEmpty()) current = null; // options linger: pick one
    }

    /** Space/advance: finish the reveal, then advance the page. Returns true if it consumed the press. */
    static boolean skip() {
        Entry c = current;
        // Input is ignored while the box is still faint. Alpha rises 0.2 per tick, so from zero it
        // passes 0.5 on the third tick.
        if (c == null || alpha < 0.5f) return false;
        int len = Markup.plainLength(c.pageText());
        if (c.shown < len) {
            c.shown = len;
        } else {
            advance();
        }
        return true;
    }

    private static void clickFor(char ch, boolean player) {
        // Whitespace and these punctuation marks are typed silently.
        if (Character.isWhitespace(ch) || ".,!?-'\"".indexOf(ch) >= 0) return;
        // Player lines click higher, at 1.9 to 2.1; others click at 1.45 to 1.7.
        float pitch = player ? 1.9f + RNG.nextFloat() * 0.2f : 1.45f + RNG.nextFloat() * 0.25f;
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch,
                        player ? 0.06f : 0.06f));
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key e) {
        // Only fires with no screen open. The choice panel handles space itself.
        if (e.getAction() == GLFW.GLFW_PRESS && e.getKey() == GLFW.GLFW_KEY_SPACE
                && Minecraft.getInstance().screen == null) {
            skip();
        }
    }

    @SubscribeEvent
    public static void onUse(InputEvent.InteractionKeyMappingTriggered e) {
        // While the *speaker* is looked at, right-click skips/advances
        // instead of interacting.
        if (!e.isUseItem() || current == null) return;
        // Right-click is only taken over when the looked-at entity's id matches the line's entity
        // and skip consumed the press. The use is then cancelled and the hand does not swing.
        if (Minecraft.getInstance().hitResult instanceof EntityHitResult hit
                && hit.getEntity().getId() == current.line.entity()
                && skip()) {
            e.setCanceled(true);
            e.setSwingHand(false);
        }
    }

    @EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onSetup(FMLClientSetupEvent e) {
            // Hide the toggled HUD parts while a line is showing or queued.
            HudToggles.hideWhile(() -> current != null || !QUEUE.isEmpty());
        }

        @SubscribeEvent
        public static void onOverlays(RegisterGuiOverlaysEvent e) {
            e.registerAboveAll("talk_box", (gui, g, partial, w, h) -> render(g, w, h));
        }
    }

    // ---- rendering -----------------------------------------------------

    /** Box top-left and size at the current drag position, clamped on-screen. */
    static int[] rect(int sw, int sh) {
        load();
        Font font = Minecraft.getInstance().font;
        Entry c = current;
        int lines = (c == null) ? 2
                : Markup.wrap(font, c.pageText(), WIDTH - 2 * PAD - 2, me()).size();
        // The box is at least two text lines tall. Three wrapped lines give 25 + 30 = 55.
        int h = 25 + Math.max(2, lines) * 10;
        // For example, fx 0.02 on a 480-wide screen gives x 10.
        int x = Math.round(fx * sw);
        int y = Math.round(fy * sh);
        // If the screen is narrower than WIDTH, the outer max wins and x becomes 0. The same
        // applies to y.
        x = Math.max(0, Math.min(sw - WIDTH, x));
        y = Math.max(0, Math.min(sh - h, y));
        return new int[]{x, y, WIDTH, h};
    }

    private static void render(GuiGraphics g, int sw, int sh) {
        Entry c = current;
        if (c == null || alpha <= 0.01f) return;
        if (Minecraft.getInstance().options.hideGui) return;
        Font font = Minecraft.getInstance().font;

        int[] r = rect(sw, sh);
        int x = r[0];
        int y = r[1];
        int w = r[2];
        int h = r[3];
        int a = (int) (alpha * 255);
        int tone = c.line.color();

        // Filled panel + left accent bar in the speaker's colour.
        g.fill(x, y, x + w, y + h, withAlpha(BG, (int) (alpha * 0xE0)));
        g.fill(x, y, x + 2, y + h, withAlpha(tone, a));
        g.fill(x + 2, y + h - 1, x + w, y + h, withAlpha(0xFF2A1A16, a));

        // Header: speaker name.
        g.drawString(font, c.line.speaker().toUpperCase(Locale.ROOT),
                x + PAD + 2, y + PAD, withAlpha(tone, a), false);

        // Page indicator, right aligned.
        if (c.line.pages().size() > 1) {
            String n = (c.page + 1) + "/" + c.line.pages().size();
            g.drawString(font, n, x + w - PAD - font.width(n), y + PAD,
                    withAlpha(0xFF6E625A, a), false);
        }

        // Body: wrapped, revealed up to `shown`, [tags] coloured, shake applied.
        boolean shaking = c.line.shake() && !c.line.player();
        List<List<Markup.Glyph>> lines = Markup.wrap(font, c.pageText(), w - PAD * 2 - 2, me());
        int drawn = 0;
        int limit = (int) c.shown;
        int ly = y + PAD + 12;
        for (List<Markup.Glyph> line : lines) {
            int lx = x + PAD + 2;
            for (Markup.Glyph gl : line) {
                // This returns from the whole render, not just the loop. The advance arrow below
                // is therefore reached only once every glyph of the page has been drawn.
                if (drawn++ >= limit) return;
                int col = c.line.player() ? PLAYER_TEXT : (gl.color() == 0 ? TEXT : gl.color());
                // Each frame, about one glyph in nine is nudged by -1, 0 or +1 pixel. The jitter
                // is rerolled every frame.
                int jx = shaking && RNG.nextInt(9) == 0 ? RNG.nextInt(3) - 1 : 0;
                g.drawString(font, String.valueOf(gl.ch()), lx + jx, ly, withAlpha(col, a), false);
                lx += font.width(String.valueOf(gl.ch()));
            }
            ly += 10;
        }

        // Blinking advance arrow when another page follows.
        if (c.shown >= Markup.plainLength(c.pageText()) && !c.lastPage()
                && (Minecraft.getInstance().level.getGameTime() / 8L) % 2L == 0) {
            g.drawString(font, "▾", x + w - PAD - 6, y + h - PAD - 8, withAlpha(tone, a), false);
        }
    }

    static String me() { return Minecraft.getInstance().getUser().getName(); }

    static int withAlpha(int rgb, int a) {
        // The alpha is clamped to 0..255 and replaces the colour's top byte.
        return (Math.max(0, Math.min(255, a)) << 24) | (rgb & 0xffffff);
    }

    // ---- dragging -------------------------------------------------------

    @SubscribeEvent
    public static void onPress(ScreenEvent.MouseButtonPressed.Pre e) {
        // These are screen events, so the box can only be dragged while some screen is open.
        if (current == null || alpha < 0.5f || e.getButton() != 0) return;
        Minecraft mc = Minecraft.getInstance();
        int[] r = rect(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        if (e.getMouseX() < r[0] || e.getMouseX() > r[0] + r[2]
                || e.getMouseY() < r[1] || e.getMouseY() > r[1] + r[3]) return;
        dragging = true;
        // Keeping the grab offset holds the same point of the box under the pointer.
        dragDx = e.getMouseX() - r[0];
        dragDy = e.getMouseY() - r[1];
        // Cancelled so the screen underneath does not also receive the click.
        e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDrag(ScreenEvent.MouseDragged.Pre e) {
        if (!dragging) return;
        Minecraft mc = Minecraft.getInstance();
        float sw = mc.getWindow().getGuiScaledWidth();
        float sh = mc.getWindow().getGuiScaledHeight();
        // Clamping to 0..1 keeps the fraction sane. rect() still clamps again so the whole box
        // stays on-screen.
        fx = (float) Math.max(0.0, Math.min(1.0, (e.getMouseX() - dragDx) / sw));
        fy = (float) Math.max(0.0, Math.min(1.0, (e.getMouseY() - dragDy) / sh));
        e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRelease(ScreenEvent.MouseButtonReleased.Pre e) {
        if (!dragging) return;
        dragging = false;
        // The position is written once, on release, not on every drag event.
        save();
        e.setCanceled(true);
    }

    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config/reauthcore-talk.json");
    }

    private static void load() {
        if (loaded) return;
        // Set before reading, so an unreadable file is not retried and the defaults stay in use.
        loaded = true;
        try {
            Path f = file();
            // If the main file is absent, the position is read from this sibling file. Saving
            // always writes the main file.
            if (!Files.exists(f)) f = f.resolveSibling("oldmod-client.json");
            if (!Files.exists(f)) return;
            JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            if (o.has("boxX")) fx = o.get("boxX").getAsFloat();
            if (o.has("boxY")) fy = o.get("boxY").getAsFloat();
        } catch (Exception ex) {
            ReAuthCore.LOGGER.warn("[talk] box position unreadable: {}", ex.getMessage());
        }
    }

    private static void save() {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("boxX", fx);
            o.addProperty("boxY", fy);
            Files.createDirectories(file().getParent());
            Files.writeString(file(), o.toString());
        } catch (Exception ex) {
            ReAuthCore.LOGGER.warn("[talk] box position not saved: {}", ex.getMessage());
        }
    }

    /** Bottom edge of the box. */
    static int bottom(int sw, int sh) {
        int[] r = rect(sw, sh);
        return r[1] + r[3];
    }
}
