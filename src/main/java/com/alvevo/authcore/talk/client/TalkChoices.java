package com.alvevo.authcore.talk.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The choice list beside the box: 1-based rows, a blade beside the one under
 * the pointer, a shrinking timer bar and a hint. "0"/Esc answers nothing.
 */
public final class TalkChoices extends Screen {
    private static final int ROW = 13;

    private final int session;
    private final List<String> options;
    private final int ticks;
    private final int color;

    private int age;
    private int hover = -1;
    private boolean sent;

    TalkChoices(int session, List<String> options, int ticks, int color) {
        super(Component.literal("talk"));
        this.color = color;
        this.session = session;
        this.options = options;
        // Never less than 40 ticks, so a zero or tiny limit still leaves time to choose.
        this.ticks = Math.max(40, ticks);
    }

    /** Doesn't pause the game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Esc arrives here and answers nothing, like "0".
        choose(-1);
    }

    @Override
    public void tick() {
        // -2 marks a timeout, as distinct from -1 for declining.
        if (++age >= ticks) choose(-2); // time's up
    }

    private int[] panel() {
        int w = TalkBox.WIDTH;
        int h = 8 + options.size() * ROW + 8;
        // Below the box, or above it when there is no room below.
        int[] box = TalkBox.rect(width, height);
        int x = box[0];
        int y = box[1] + box[3] + 3;
        // If the panel doesn't fit below the box, it flips above it, but never above the top of
        // the screen.
        if (y + h > height) y = Math.max(0, box[1] - h - 3);
        return new int[]{x, y, w, h};
    }

    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { /* no dim */ }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        Font font = Minecraft.getInstance().font;
        int[] p = panel();
        int x = p[0];
        int y = p[1];
        int w = p[2];
        int h = p[3];

        g.fill(x, y, x + w, y + h, TalkBox.BG);
        g.fill(x, y, x + w, y + 1, color); // top edge in the speaker's colour

        // Hover is recomputed each frame, so clicks act on the row under the pointer at the last
        // render.
        hover = -1;
        for (int i = 0; i < options.size(); i++) {
            int ry = y + 6 + i * ROW;
            // The hit areas span ry-2 to ry+11, so 13-pixel rows tile without gaps.
            boolean over = mx >= x && mx < x + w && my >= ry - 2 && my < ry + ROW - 2;
            if (over) hover = i;
            if (over) {
                g.fill(x + 1, ry - 2, x + w - 1, ry + ROW - 3, 0x40000000 | (color & 0xffffff));
                blade(g, x + 4, ry + 3, color);
            }
            g.drawString(font, String.valueOf(i + 1), x + 14, ry,
                    color, false);
            // The label is cut to fit the width left after the number column at x+24.
            String label = font.plainSubstrByWidth(options.get(i), w - 34);
            g.drawString(font, label, x + 24, ry, over ? 0xFFFFF4E0 : TalkBox.TEXT, false);
        }

        // Shrinking timer bar along the bottom edge.
        float left = 1f - (age + pt) / ticks;
        g.fill(x, y + h - 2, x + w, y + h, 0xFF2A1A16);
        g.fill(x, y + h - 2, x + Math.round(w * Math.max(0f, left)), y + h, color);

        String hint = "0 / Esc: say nothing";
        g.drawString(font, hint, x + w - font.width(hint) - 4, y + h + 3,
                0x806E625A, false);
    }

    private static void blade(GuiGraphics g, int x, int y, int color) {
        g.fill(x, y - 3, x + 2, y + 4, 0xFF1A1414);
        g.fill(x + 2, y - 4, x + 5, y + 5, 0xFF1A1414);
        g.fill(x + 5, y - 4, x + 6, y + 5, color);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0 && hover >= 0) {
            choose(hover + 1);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_SPACE) {
            // Space still finishes or advances the box while this panel has focus.
            TalkBox.skip(); // e.g. finish a typing line while this is up
            return true;
        }
        if (key == GLFW.GLFW_KEY_0 || key == GLFW.GLFW_KEY_KP_0) {
            choose(-1);
            return true;
        }
        // Number row and keypad pick options 1-based, matching the panel.
        int n = (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) ? key - GLFW.GLFW_KEY_0
                : (key >= GLFW.GLFW_KEY_KP_1 && key <= GLFW.GLFW_KEY_KP_9) ? key - GLFW.GLFW_KEY_KP_0
                : -1;
        // Numbers beyond the option count are ignored.
        if (n >= 1 && n <= options.size()) {
            choose(n);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    private void choose(int index) {
        // Clicks, keys, timeout and close can all reach this method. Only the first of them is
        // reported.
        if (sent) return;
        sent = true;
        // Report the choice, echo it as the player's own line and close the panel.
        TalkBox.chose(session, index,
                index >= 1 && index <= options.size() ? options.get(index - 1) : null);
        Minecraft.getInstance().setScreen(null);
    }
}
