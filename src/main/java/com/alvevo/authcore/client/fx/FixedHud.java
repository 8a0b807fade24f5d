package com.alvevo.authcore.client.fx;

import net.minecraft.client.gui.GuiGraphics;

/**
 * FixedHud: draw HUD content at the same size relative to the window for every GUI scale.
 *
 * Everything drawn inside a {@link #begin} / {@link #end} pair is scaled by
 * {@code guiHeight / 720}, and every measurement inside the pair ({@link #width},
 * {@link #height}) is divided by the same factor so a "full screen" rect still covers
 * the window exactly. Pairs may nest; only the outermost one sets the scale.
 */
public final class FixedHud {

    private FixedHud() {}

    public static final float VIRTUAL_HEIGHT = 720f;

    private static float scale = 1f;
    private static int depth;

    public static void begin(GuiGraphics gg) {
        // Scale is sampled only at depth 0. For example, guiHeight 360 gives 0.5. Nested begin()
        // calls push another pose scaled by the same factor.
        if (depth++ == 0) scale = gg.m_280206_() / VIRTUAL_HEIGHT;
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_85841_(scale, scale, 1f);
    }

    public static void end(GuiGraphics gg) {
        gg.m_280168_().m_85849_();
        // Every begin() needs one end(). Back at depth 0, scale returns to 1 so width() and
        // height() are unscaled.
        if (--depth == 0) scale = 1f;
    }

    /** GUI-space width valid inside a begin()/end() pair. */
    public static int width(GuiGraphics gg)  { return (int) Math.ceil(gg.m_280182_() / scale); }

    /** GUI-space height valid inside a begin()/end() pair. */
    public static int height(GuiGraphics gg) { return (int) Math.ceil(gg.m_280206_() / scale); }
}
