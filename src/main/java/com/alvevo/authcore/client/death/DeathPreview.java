package com.alvevo.authcore.client.death;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A bare screen that does nothing but host the scene while previewing it, so the cinematic can be watched without dying. */
final class DeathPreview extends Screen {

    private final DeathScene.Style style;

    DeathPreview(DeathScene.Style style) {
        // Uses the death screen's title key, so the preview shows the same title as a real death.
        super(Component.translatable("deathScreen.title"));
        this.style = style;
    }

    @Override
    protected void init() {
        // DeathScene.place replaces these bounds on Init.Post while the scene is active.
        Button back = Button
                .builder(Component.translatable("deathScreen.respawn"), b -> DeathScene.respawnPreview())
                .bounds(0, 0, 100, 20).build();
        // A click starts the next style as a fresh scene on a new preview screen.
        Button next = Button
                .builder(Component.literal("Next: " + DeathScene.next(style).id),
                        b -> DeathScene.preview(DeathScene.next(style)))
                .bounds(0, 0, 100, 20).build();
        addRenderableWidget(back);
        addRenderableWidget(next);
    }

    /** Nothing here on purpose - the scene itself is what is being displayed. */
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {}
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {}
    /**
     * Returning false keeps a single-player world running behind the preview.
     */
    @Override public boolean isPauseScreen() { return false; }
}
