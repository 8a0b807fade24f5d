package com.alvevo.authcore.client.death;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.client.fx.GraphicsConfig;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Replaces the drawing of Minecraft's death screen with a single full-screen
 * shader scene, then plays it out over the world after respawning.
 *
 * <p><b>How it works.</b> While the scene is active, the frame at death is
 * copied once (a framebuffer blit); after respawning, the live frame is copied
 * every frame too. The shader gets both as textures and draws the whole screen
 * from them. The death screen itself stays open as usual; only its drawing is
 * replaced by the scene, the title, the score line and its buttons.
 */
public final class DeathScene {

    /** A look for the scene. */
    public enum Style {
        /**
         * The mend value is how long the scene runs after respawning: onGuiPost ends the scene
         * once since reaches it.
         */
        GLASS("glass", 2.3f),
        SIGHT("sight", 2.4f),
        SLASH("slash", 2.3f),
        BURN("burn", 2.2f),
        SEAL("seal", 2.3f);

        public final String id;
        /** Seconds after respawning until the scene ends. */
        public final float mend;

        Style(String id, float mend) { this.id = id; this.mend = mend; }

        /**
         * Input is lower-cased with the ROOT locale before comparing, and the ids are lower case,
         * so lookups ignore case. A null id throws.
         */
        static @Nullable Style byId(String id) {
            for (Style s : values()) if (s.id.equals(id.toLowerCase(Locale.ROOT))) return s;
            return null;
        }
    }

    /** One compiled shader per style. */
    private static final Map<Style, ShaderInstance> LOADED = new EnumMap<>(Style.class);

    private static final Random RANDOM = new Random();

    /** [ink, cold, light, white] tint per mod, set with {@link #palette}. */
    private static final float[][] PALETTE = {
            {0.04f, 0.03f, 0.06f},   // deep ink
            {0.23f, 0.17f, 0.32f},   // cold moonlight
            {0.78f, 0.69f, 1.00f},   // magic
            {0.96f, 0.94f, 1.00f}    // star white / cherry
    };

    /**
     * Set by {@link #setStyle} from code/commands. When null the style follows the
     * player's {@code deathScene} config ({@code random}: a different look on each death).
     */
    private static @Nullable Style forced;
    /** Last style actually used, so {@code random} does not repeat itself. */
    private static @Nullable Style last;

    // ---- live state of the running scene

    private static boolean active;
    /** A style preview is showing rather than a real death. */
    private static boolean preview;
    /**
     * Null until the first begin. end() does not clear it, so fail() can still name the last
     * style.
     */
    private static Style style;
    /**
     * Seconds since begin, advanced only by paint().
     */
    private static float clock;
    /** Seconds since respawning, or negative while the death menu is still up. */
    private static float since = -1f;
    private static long lastFrame;
    private static boolean hardcore;
    private static boolean still;
    private static @Nullable TextureTarget died;
    private static @Nullable TextureTarget now;
    /** Score when you died, shown on the death menu. */
    private static int score;

    private DeathScene() {
    }

    /**
     * Tints the scene to match a mod.
     *
     * <p>Colors are packed {@code 0x00RRGGBB}. The scene uses four roles: {@code ink}
     * is the dark the world shatters into, {@code cold} is the low light, {@code light}
     * is the glow in every seam and edge, and {@code white} is the brightest point.
     */
    public static void palette(int ink, int cold, int light, int white) {
        int[] c = {ink, cold, light, white};
        for (int i = 0; i < 4; i++) {
            // The top byte is masked off. For example, 0xFF8000 gives (1.0, 0.502, 0.0).
            PALETTE[i][0] = ((c[i] >> 16) & 0xFF) / 255f;
            PALETTE[i][1] = ((c[i] >> 8) & 0xFF) / 255f;
            PALETTE[i][2] = (c[i] & 0xFF) / 255f;
        }
    }

    /** Force a style from code or a test command. Pass {@code null} to go back to following the player's config. */
    public static void setStyle(@Nullable Style style) {
        forced = style;
    }

    /** Whether the scene is playing right now. */
    public static boolean isActive() {
        return active;
    }

    /** Picks the style to use for this death, honouring a forced style, the player's choice, and "no repeats" for random. */
    private static @Nullable Style pick() {
        // A forced style skips the config and does not update last. An unloaded shader means no
        // scene, so the vanilla screen is drawn.
        if (forced != null) return ready(forced) ? forced : null;
        String choice = GraphicsConfig.deathScene();
        if (choice == null || choice.equalsIgnoreCase("off")) return null;
        // An unknown id falls through to a random pick, the same as "random".
        Style s = choice.equalsIgnoreCase("random") ? null : Style.byId(choice);
        if (s == null) {
            Style[] all = Style.values();
            s = all[RANDOM.nextInt(all.length)];
            // The offset is 1 to length-1, so the pick can never equal last. For example, with
            // last SEAL (4) and five styles, (4+1+r)%5 for r 0..3 gives 0..3.
            if (s == last) s = all[(s.ordinal() + 1 + RANDOM.nextInt(all.length - 1)) % all.length];
        }
        // Recorded even when the shader is not ready.
        last = s;
        return ready(s) ? s : null;
    }

    static boolean ready(Style style) {
        return LOADED.containsKey(style);
    }

    /**
     * Every style is its own shader. A shader that fails to load is simply not
     * offered; the rest still work.
     */
    @EventBusSubscriber(modid = "reauthcore", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {

        @SubscribeEvent
        public static void onShaders(RegisterShadersEvent event) {
            // On success, LOADED is filled from the registration callback. A failure removes the
            // style, so a failed reload does not keep an earlier shader.
            for (Style s : Style.values()) {
                try {
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath("reauthcore", "death_" + s.id);
                    event.registerShader(new ShaderInstance(event.getResourceProvider(), id,
                            DefaultVertexFormat.POSITION_TEX), shader -> LOADED.put(s, shader));
                } catch (IOException | RuntimeException e) {
                    LOADED.remove(s);
                    ReAuthCore.LOGGER.warn("Death scene {} not available: {}", s.id, e.getMessage());
                }
            }
        }
    }

    @EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
    public static final class Events {

        /** Starts a scene when the death screen opens, at {@link EventPriority#HIGHEST}. */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onOpening(ScreenEvent.Opening event) {
            Minecraft mc = Minecraft.getInstance();
            if (!(event.getNewScreen() instanceof DeathScreen) || mc.level == null || mc.player == null) return;

            // A real death scene that is still waiting keeps running when the
            // death screen opens again.
            if (active && !preview && since < 0f) return;

            // Drops any preview or post-respawn scene first. If pick returns null, the vanilla
            // death screen is drawn.
            end();
            Style picked = pick();
            if (picked != null) begin(picked, mc, false);
        }

        /**
         * Copies the frame of death once, and after respawning the live frame on
         * every frame, before the GUI draws.
         */
        @SubscribeEvent
        public static void onGuiPre(RenderGuiEvent.Pre event) {
            if (!active) return;
            try {
                // RenderGuiEvent.Pre runs before the HUD and screens draw, so the main target
                // holds only the world. The death frame is copied once per scene; after
                // respawning, the same target is refilled every frame.
                if (died == null) died = copy(null);
                if (since >= 0f) now = copy(now);
            } catch (RuntimeException e) {
                fail(e);
            }
        }

        /** Moves the first two widgets of the death or preview screen into the scene's layout. */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onInit(ScreenEvent.Init.Post event) {
            if (!active) return;
            Screen s = event.getScreen();
            // Only the real death screen and the preview are laid out. Other screens keep their
            // own layout.
            if (s instanceof DeathScreen || s instanceof DeathPreview) place(s);
        }

        /**
         * A custom renderer: paint the scene, the title, the score line, then the
         * buttons. Cancelling stops Minecraft drawing its own death screen.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onRender(ScreenEvent.Render.Pre event) {
            if (!active) return;
            Screen s = event.getScreen();
            try {
                if (s instanceof DeathScreen || s instanceof DeathPreview) {
                    // Until the death frame has been copied, the vanilla screen draws this frame.
                    if (died == null) return;
                    GuiGraphics g = event.getGuiGraphics();
                    paint(g, s.width, s.height, false);
                    words(g, s);
                    buttons(event, s);
                    // Cancelled only after everything above has drawn. An exception skips this
                    // line, so Minecraft draws its own screen.
                    event.setCanceled(true);
                } else if (s instanceof ReceivingLevelScreen && since >= 0f) {
                    // Keep the scene over the loading screen while respawning.
                    paint(event.getGuiGraphics(), s.width, s.height, true);
                    event.setCanceled(true);
                }
            } catch (RuntimeException e) {
                fail(e);
            }
        }

        /** When the real death screen closes, the part after respawning begins. */
        @SubscribeEvent
        public static void onClosing(ScreenEvent.Closing event) {
            if (!active) return;
            Screen s = event.getScreen();
            Minecraft mc = Minecraft.getInstance();
            // Only the real death screen closing, with a player present and the menu still
            // waiting, starts the after-respawn phase. A preview starts it through respawnPreview
            // instead.
            if (s instanceof DeathScreen && !preview && mc.player != null && since < 0f) {
                since = 0f;
            }
        }

        /** Draws the scene over the world after respawning, and ends it once its style's time is up. */
        @SubscribeEvent
        public static void onGuiPost(RenderGuiEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // While any screen is open, onRender draws the scene. A negative since means the death
            // menu has not been left yet.
            if (!active || mc.screen != null || since < 0f || died == null) return;
            if (since >= style.mend) {
                end();
                return;
            }
            try {
                GuiGraphics g = event.getGuiGraphics();
                paint(g, g.guiWidth(), g.guiHeight(), false);
            } catch (RuntimeException e) {
                fail(e);
            }
        }

        /**
         * The escape hatch. If the player leaves mid-scene, or the scene is no
         * longer being drawn, it must end rather than linger.
         */
        @SubscribeEvent
        public static void onTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END || !active) return;
            Minecraft mc = Minecraft.getInstance();
            // Leaving the world ends the scene at once. Below, 400,000,000 ns is 0.4 s. A
            // lastFrame of 0 means paint has not run yet, so a scene waiting for its first frame
            // is not timed out.
            if (mc.level == null || mc.player == null) {
                end();
                return;
            }
            // With no screen open, the scene only stays while it is still being drawn.
            if (mc.screen == null && lastFrame != 0L
                    && System.nanoTime() - lastFrame > 400_000_000L) end();
        }
    }

    // ---- internals (client thread)

    /** Starts the scene; the frame is copied on the next GUI render. */
    static void begin(Style style, Minecraft mc, boolean preview) {
        // end() also frees both copies. With died null, the next GUI render copies a fresh death
        // frame.
        end(); // never layer two scenes
        DeathScene.style = style;
        active = true;
        DeathScene.preview = preview;
        clock = 0f;
        // Negative since means the scene waits for respawn. This holds for previews too.
        since = -1f;
        // Zero makes the first paint use dt 0 and keeps onTick's timeout off until something is
        // drawn.
        lastFrame = 0L;
        hardcore = mc.level != null && mc.level.getLevelData().isHardcore();
        still = GraphicsConfig.deathStill();
        // The score is captured at death, so later changes do not show on the menu.
        score = mc.player != null ? mc.player.getScore() : 0;
    }

    /** Drops the scene and frees its framebuffers. */
    static void end() {
        active = false;
        preview = false;
        since = -1f;
        release(died);
        release(now);
        died = null;
        now = null;
    }

    /** Called when the scene cannot be drawn. Logs it and ends the scene, so Minecraft's own screen is drawn again. */
    private static void fail(RuntimeException e) {
        ReAuthCore.LOGGER.warn("Death scene {} could not be drawn; Minecraft's own screen is used: {}",
                style == null ? "?" : style.id, e.toString());
        end(); // also frees the framebuffers
        // Widgets faded or hidden by buttons() are shown fully again on the open screen.
        Screen s = Minecraft.getInstance().screen;
        if (s instanceof DeathScreen || s instanceof DeathPreview) {
            for (GuiEventListener child : s.children()) {
                if (child instanceof AbstractWidget w) {
                    w.setAlpha(1f);
                    w.visible = true;
                }
            }
        }
    }

    private static void release(@Nullable TextureTarget t) {
        if (t != null) t.destroyBuffers();
    }

    private static TextureTarget copy(@Nullable TextureTarget into) {
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        int w = main.width, h = main.height;
        TextureTarget t = into;
        // A target is reused only while it matches the main target's pixel size. A window resize
        // allocates a new one.
        if (t == null || t.width != w || t.height != h) {
            release(t);
            t = new TextureTarget(w, h, false, Minecraft.ON_OSX);
        }
        // read framebuffer, draw framebuffer; color buffer, nearest filter
        GlStateManager._glBindFramebuffer(36008, main.frameBufferId);
        GlStateManager._glBindFramebuffer(36009, t.frameBufferId);
        GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h, 16384, 9728);
        // The blit left the copy bound for drawing. This rebinds the main target for the rest of
        // the frame, without changing the viewport.
        main.bindWrite(false);
        return t;
    }

    private static void paint(GuiGraphics g, int w, int h, boolean loading) {
        ShaderInstance shader = LOADED.get(style);
        if (shader == null) throw new IllegalStateException("scene " + style.id + " is not loaded");

        long time = System.nanoTime();
        // dt is capped at 50 ms, so a 200 ms stall advances the clock by only 0.05 s. The first
        // paint adds nothing.
        float dt = lastFrame == 0L ? 0f : Math.min(0.05f, (time - lastFrame) / 1_000_000_000f);
        lastFrame = time;
        clock += dt;
        if (since >= 0f) since += dt;
        // Over the loading screen, since is held at most 0.9 s. Every style's mend is at least 2.2
        // s, so the scene cannot run out before the world shows.
        if (loading) since = Math.min(since, 0.9f);

        // Everything already submitted must be drawn before the scene covers it.
        g.flush();

        Minecraft mc = Minecraft.getInstance();
        // Size is in window pixels, not GUI-scaled units.
        shader.safeGetUniform("Size").set(mc.getWindow().getWidth(), mc.getWindow().getHeight());
        // Time is never 0, even on the first frame where dt is 0.
        shader.safeGetUniform("Time").set(Math.max(clock, 0.001f));
        shader.safeGetUniform("Back").set(since);
        shader.safeGetUniform("Still").set(still ? 1f : 0f);
        shader.safeGetUniform("Hard").set(hardcore ? 1f : 0f);
        shader.safeGetUniform("Ink").set(PALETTE[0][0], PALETTE[0][1], PALETTE[0][2]);
        shader.safeGetUniform("Cold").set(PALETTE[1][0], PALETTE[1][1], PALETTE[1][2]);
        shader.safeGetUniform("Light").set(PALETTE[2][0], PALETTE[2][1], PALETTE[2][2]);
        shader.safeGetUniform("White").set(PALETTE[3][0], PALETTE[3][1], PALETTE[3][2]);
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, died.getColorTextureId());
        // Unit 1 falls back to the death frame until the first live copy exists.
        RenderSystem.setShaderTexture(1, (since >= 0f && now != null ? now : died).getColorTextureId());
        // With depth test and blend off, the quad fully overwrites what is under it. Blending is
        // restored below for the GUI drawn afterwards.
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();

        // The quad spans w by h GUI units with UVs 0..1, so each texture is stretched over the
        // whole screen.
        Matrix4f m = g.pose().last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX);
        bb.addVertex(m, 0, 0, 0).setUv(0, 0);
        bb.addVertex(m, 0, h, 0).setUv(0, 1);
        bb.addVertex(m, w, h, 0).setUv(1, 1);
        bb.addVertex(m, w, 0, 0).setUv(1, 0);
        BufferUploader.drawWithShader(bb.buildOrThrow());

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    // Timing of the death menu: the buttons fade in from 1.6 s, and everything
    // on the menu fades out over 0.3 s after respawning.
    private static final float MENU_DELAY = 1.6f;
    private static final float MENU_REVEAL = 0.4f;  // buttons fade-in window
    private static final float MENU_FADE = 0.3f;    // fade-out after respawning
    /**
     * RGB only. Alpha is OR'd in at draw time.
     */
    private static final int WHITE = 0xefe8f8;

    /** 1 while the death menu is up, then 1 -> 0 over the first {@link #MENU_FADE} seconds after respawning. */
    private static float shown() {
        // For example, 0.15 s after respawning this gives 1 - 0.5 = 0.5.
        return since < 0f ? 1f : 1f - Mth.clamp(since / MENU_FADE, 0f, 1f);
    }

    /** 0->1 after a delay, then over [over] seconds. Under Still, the delay is cut to 30%. */
    private static float ramp(float delay, float over) {
        // For example, delay 1.4 and over 0.4 give 0.5 at clock 1.6. Under Still, the delay
        // becomes 0.42.
        return Mth.clamp((clock - (still ? delay * 0.3f : delay)) / over, 0f, 1f);
    }

    private static void words(GuiGraphics g, Screen s) {
        float f = shown();
        if (f <= 0.02f) return;
        Font font = Minecraft.getInstance().font;

        // The title, large and bold.
        float die = ramp(1.4f, 0.4f) * f;
        if (die > 0.02f) {
            // The 0.02 cutoff keeps alpha at 5 or more. Minecraft's font draws colours whose top
            // six bits are clear as opaque.
            int argb = ((int) (die * 255) << 24) | WHITE;
            g.pose().pushPose();
            g.pose().translate(s.width / 2f, s.height * 0.626f, 400);
            g.pose().scale(2.4f, 2.4f, 1f);
            g.drawCenteredString(font, s.getTitle().copy().withStyle(ChatFormatting.BOLD), 0, 0, argb);
            g.pose().popPose();
        }
        // The score line, rolling in a beat later.
        float sc = ramp(2.5f, 0.3f) * f;
        // A preview has no death score, so the line is left out there.
        if (sc > 0.02f && !(s instanceof DeathPreview)) {
            int a = (int) (sc * 255) << 24;
            g.drawCenteredString(font,
                    Component.translatable("deathScreen.score").append(": ").append(Component.literal(String.format(Locale.ROOT, "%,d", score))),
                    s.width / 2, (int) (s.height * 0.724f), a | 0xbfb4d8);
        }
    }

    /** Lays the first two widgets out side by side, centered, below the score line. */
    private static void place(Screen s) {
        List<AbstractWidget> widgets = s.children().stream()
                .filter(c -> c instanceof AbstractWidget).map(c -> (AbstractWidget) c).toList();
        // Screens with fewer than two widgets keep their own layout.
        if (widgets.size() < 2) return;
        int gap = 12;
        // For example, width 320 gives (320-36-12)/2 = 136. Width 400 is capped at 140, giving x =
        // 200-140-6 = 54 and 206, centred on 200.
        int w = Math.min(140, (s.width - 36 - gap) / 2);
        int h = 20;
        int x = s.width / 2 - w - gap / 2;
        // For example, height 240 gives round(186.24) = 186, under the 214 limit that keeps 6
        // units below the buttons.
        int y = Math.min(s.height - h - 6, Math.round(s.height * 0.776f));
        widgets.get(0).setX(x); widgets.get(0).setY(y); widgets.get(0).setWidth(w);
        widgets.get(1).setX(x + w + gap); widgets.get(1).setY(y); widgets.get(1).setWidth(w);
    }

    private static void buttons(ScreenEvent.Render.Pre pre, Screen s) {
        float f = ramp(MENU_DELAY, MENU_REVEAL) * shown(); // shown() fades them out with the rest after respawning
        for (GuiEventListener child : s.children()) {
            if (child instanceof AbstractWidget w) {
                w.setAlpha(f); // fades them in
                w.visible = f > 0.3f; // hidden, and so not clickable, until mostly faded in
            }
            // Cancelling Render.Pre also stops the screen drawing its own widgets, so every
            // Renderable child is drawn here.
            if (child instanceof Renderable r)
                r.render(pre.getGuiGraphics(), pre.getMouseX(), pre.getMouseY(), pre.getPartialTick());
        }
    }

    /** Plays a style on a preview screen without dying. Tells the player when the style's shader did not load. */
    public static void preview(Style s) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (!ready(s)) {
            mc.player.displayClientMessage(Component.literal(
                    "death scene " + s.id + " is not available (shader did not load)"), false);
            return;
        }
        // The scene starts before the screen opens. onOpening ignores DeathPreview, and Init.Post
        // then lays out its buttons.
        begin(s, mc, true);
        mc.setScreen(new DeathPreview(s));
    }

    /** Starts the part after respawning and leaves the preview. Called by {@link DeathPreview}'s respawn button. */
    static void respawnPreview() {
        // Once the screen closes, onGuiPost plays the after-respawn part over the world.
        // DeathPreview closing does not touch since.
        if (since < 0f) since = 0f;
        Minecraft.getInstance().setScreen(null);
    }

    /** Next style in rotation, for the preview screen's cycle button. */
    static Style next(Style current) {
        Style[] all = Style.values();
        // Wraps from the last style back to the first.
        return all[(current.ordinal() + 1) % all.length];
    }

    /** Looks up a style by its id, ignoring case, from outside this class. */
    public static @Nullable Style byId(String id) {
        return Style.byId(id);
    }
}
