package com.alvevo.authcore.client.madness;

import com.alvevo.authcore.api.Authority;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/// A sin's look for the madness overlay, called per stage. Apart from
/// `render`, every hook has a default that leaves the game untouched.
public interface MadnessLook {
    /// Everything a look paints with.
    record Ctx(Authority sin, int stage, int tick, float partial,
               int width, int height, Font font, float intensity, boolean motion) {
        /**
         * Ticks plus the partial tick, for smooth motion between ticks.
         */
        public float time() { return tick + partial; }
        /**
         * A 24-bit colour; a fixed fallback is used when the sin's colour carries none.
         */
        public int rgb() {
            Integer c = sin.colour().getColor();
            return c == null ? 0x9A3CFF : c;
        }
    }

    /// Whether this look replaces the generic overlay for the stage.
    default boolean replacesGeneric(int stage) { return true; }

    /// How many words the generic overlay is allowed to show.
    default float genericWords(int stage) { return 0.5f; }

    /// One client tick of state.
    default void tick(Ctx c) {}

    /// Paint the overlay.
    void render(Ctx c, GuiGraphics g);

    /// A beat struck — the look's own accents here.
    default void beat(Ctx c, String beat) {}

    /// Bend the camera; null leaves it alone.
    default @Nullable float[] camera(Ctx c) { return null; }

    /// A FOV multiplier (1.0 = untouched).
    default float fov(Ctx c) { return 1f; }

    /// How much the first-person hand twitches (0 = not at all).
    default float handTwitch(Ctx c) { return 0f; }

    /// The nametag a named thing shows (shown = what would be shown
    /// otherwise). null = show that.
    default @Nullable Component nameTag(Ctx c, Entity entity, Component shown) { return null; }

    /// The audio the look wants, eased toward by [MadnessAudio]:
    /// `effect` — one of [MadnessAudio]'s reverb/echo/…/flanger;
    /// `wet` — how strongly the effect is mixed in;
    /// `highs` — direct-path high frequencies (1 = untouched);
    /// `loud` — direct-path level; `pitch` — pitch multiplier.
    /// Pitch works even without the EFX extension.
    record Audio(int effect, float wet, float highs, float loud, float pitch) {}
    /**
     * Returning null lets MadnessAudio ease the sound back to neutral.
     */
    default @Nullable Audio audio(Ctx c) { return null; }

    /// Chat hook; does nothing by default.
    default void chat(Ctx c) {}
}
