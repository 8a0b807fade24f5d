package com.alvevo.authcore.cinema.client;

import com.alvevo.authcore.cinema.CinemaNetwork;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * COMANDI DEL GIOCATORE DURANTE LA CINEMATICA INTERATTIVA.
 *
 * <p>Il movimento è bloccato, la vista resta in prima persona e al server
 * arrivano solo i cambi di stato dei tasti attacco, usa e accovacciamento,
 * oltre alla rotella.</p>
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class InteractiveClient {

    private InteractiveClient() {}

    /** Durata in tick dell'entrata delle barre e loro altezza rispetto allo schermo. */
    private static final int BARS_IN = 8;
    private static final float BARS = 0.08F;

    /**
     * Null means no scene is running. Turning off only acts for the same id, so an "off" for
     * another scene is ignored.
     */
    private static String scene;

    /** Vista di prima della scena, ripristinata all'uscita. */
    private static CameraType before;

    /**
     * The indices match the button numbers sent to the server. Scrolling is sent as -1.
     */
    private static final boolean[] down = new boolean[3]; // attacco, usa, accovacciarsi

    private static int age;

    /* ------------------------------ acceso / spento ---------------------------- */

    public static void set(String id, boolean on) {
        Minecraft mc = Minecraft.m_91087_();
        if (on) {
            // The view is saved only on the first start, so moving straight to another scene still
            // restores the original view.
            if (scene == null) {
                before = mc.f_91066_.m_92176_();
            }
            scene = id;
            // Restarts the bars' slide-in.
            age = 0;
            // I tasti già premuti non contano come nuove pressioni.
            down[0] = mc.f_91066_.f_92096_.m_90857_();
            down[1] = mc.f_91066_.f_92095_.m_90857_();
            down[2] = mc.f_91066_.f_92090_.m_90857_();
            // La scena si vive in prima persona.
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        } else if (id.equals(scene)) {
            scene = null;
            if (before != null) {
                mc.f_91066_.m_92157_(before);
            }
            before = null;
        }
    }

    public static boolean active() {
        return scene != null;
    }

    /* ------------------------------ tasti d'azione ------------------------------ */

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || scene == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            // With no player the scene is dropped without restoring the view. before is
            // overwritten by the next start.
            scene = null;
            return;
        }
        age++;
        // Ogni tick, non solo all'entrata.
        if (mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
        // Al server si inviano solo i cambi di stato dei tasti d'azione.
        poll(0, mc.f_91066_.f_92096_.m_90857_());
        poll(1, mc.f_91066_.f_92095_.m_90857_());
        poll(2, mc.f_91066_.f_92090_.m_90857_());
    }

    /** Invia solo i fronti. */
    private static void poll(int button, boolean now) {
        if (down[button] == now) {
            return;
        }
        down[button] = now;
        // Buttons send 0 as the scroll amount.
        CinemaNetwork.sendInput(button, now, 0);
    }

    /* ------------------------------- movimento ------------------------------- */


    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        if (scene == null) {
            return;
        }
        Input in = event.getInput();
        // Nessun movimento dalla tastiera durante la scena.
        in.f_108567_ = 0;
        in.f_108566_ = 0;
        in.f_108568_ = false;
        in.f_108569_ = false;
        in.f_108570_ = false;
        in.f_108571_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }

    /* ----------------------------- azioni sul mondo ----------------------------- */

    @SubscribeEvent
    public static void onClick(InputEvent.InteractionKeyMappingTriggered event) {
        if (scene == null) {
            return;
        }
        // Sul client niente azione e niente braccio che oscilla.
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        // With a screen open, scrolling passes through to the screen.
        if (scene == null || Minecraft.m_91087_().f_91080_ != null) {
            return;
        }
        // Niente cambio dell'oggetto in mano, ma il server viene avvisato.
        event.setCanceled(true);
        CinemaNetwork.sendInput(-1, false,
                (float) event.getScrollDelta());
    }

    /* --------------------------------- telaio --------------------------------- */

    /**
     * Durante la scena si nasconde l'HUD tranne il mirino.
     */
    @SubscribeEvent
    public static void onHud(RenderGuiOverlayEvent.Pre event) {
        if (scene != null && !event.getOverlay().id().equals(
                VanillaGuiOverlay.CROSSHAIR.id())) {
            // Resta solo il mirino.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onHand(RenderHandEvent event) {
        // Niente mano in prima persona.
        if (scene != null) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBars(RenderGuiEvent.Post event) {
        if (scene == null) {
            return;
        }
        // With BARS_IN 8 and age 4, t = 0.5 and k = 0.875. On a 480-pixel-high GUI, each bar is
        // round(480 * 0.08 * 0.875) = 34.
        float t = Mth.m_14036_((age + event.getPartialTick()) / (float) BARS_IN, 0, 1);
        float k = 1 - (1 - t) * (1 - t) * (1 - t); // ease out cubic
        int w = event.getWindow().m_85445_();
        int h = event.getWindow().m_85446_();
        int bar = Math.round(h * BARS * k);
        event.getGuiGraphics().m_280509_(0, 0, w, bar, 0xFF000000);
        event.getGuiGraphics().m_280509_(0, h - bar, w, h, 0xFF000000);
    }

}
