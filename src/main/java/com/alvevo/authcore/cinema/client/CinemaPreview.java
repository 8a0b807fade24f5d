package com.alvevo.authcore.cinema.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvevo.authcore.ReAuthCore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * FOTOGRAMMI DI ANTEPRIMA.
 * Si avvia col client con -Dcinema.preview=<id>: manda da solo i comandi di
 * setup, avvia la scena e salva uno screenshot ogni "every" tick finché la scena
 * è attiva. Esce da solo a fine scena.
 *
 * <p>Il setup si legge da cinema/<namespace>/<path>.json o cinema/<path>.json,
 * altrimenti da data/<namespace>/cinema/<path>.json del server integrato.
 * Senza blocco "preview" non c'è setup.</p>
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class CinemaPreview {

    private CinemaPreview() {}

    /**
     * An empty property turns the whole class off.
     */
    private static final String ID = System.getProperty("cinema.preview", "");

    private static final List<String> SETUP = new ArrayList<>();
    private static int every = 10;
    /**
     * Counted down only while in the world with no screen open, so the setup is read once.
     */
    private static int settle = 80; // tick di attesa dopo l'arrivo nel mondo
    private static int stage;
    private static int wait;
    private static int shots;

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (ID.isEmpty() || e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // L'interfaccia resta visibile e la pausa viene chiusa.
        mc.f_91066_.f_92126_ = false;
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // The pause screen was closed just above, so only other screens hold this back.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) {
            // Non ancora nel mondo, o con una schermata aperta: si attende.
            return;
        }
        if (settle > 0) {
            // All'arrivo: chat visibile, niente tutorial né notifiche, poi si
            // legge il setup.
            if (--settle == 0) {
                mc.f_91066_.m_232090_().m_231514_(ChatVisiblity.FULL);
                mc.m_91301_().m_120588_(TutorialSteps.NONE);
                mc.m_91300_().m_94919_();
                readSetup(mc);
            }
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        switch (stage) {
            case 0 -> { // il setup, un comando per volta
                if (!SETUP.isEmpty()) {
                    // Commands run in file order, one every five ticks (this one plus wait 4).
                    mc.f_91074_.f_108617_.m_246623_(SETUP.remove(0));
                    wait = 4;
                } else {
                    stage = 1;
                    wait = 20;
                }
            }
            case 1 -> { // la scena
                mc.f_91074_.f_108617_.m_246623_("cinema play " + ID);
                stage = 2;
                // Gives the play command two ticks before CinemaClient.active() is first checked.
                wait = 2;
            }
            case 2 -> { // i fotogrammi, fino alla fine della scena
                if (!CinemaClient.active()) {
                    ReAuthCore.LOGGER.info("[Cinema preview] {}: {} fotogrammi", ID, shots);
                    // After the last frame, the count is logged and the client exits.
                    mc.m_91395_();
                    return;
                }
                // Nel nome l'id e il tick del fotogramma: karma/first_meeting al
                // tick 260 → cinema_karma_first_meeting_260.png.
                String name = "cinema_" + ID.replace(':', '_').replace('/', '_')
                        + String.format("_%03d.png", shots * every);
                Screenshot.m_92295_(mc.f_91069_, name, mc.m_91385_(),
                        m -> ReAuthCore.LOGGER.info("[Cinema preview] {}", m.getString()));
                shots++;
                // The capture tick plus every - 1 waiting ticks gives one frame every 'every'
                // ticks: with 10, frames land on ticks 0, 10 and 20 of the scene.
                wait = every - 1;
            }
            default -> { }
        }
    }

    private static void readSetup(Minecraft mc) {
        Path dir = mc.f_91069_.toPath().resolve("cinema");
        // Without a colon, the namespace is "reauthcore". Only the first colon splits the id.
        String path = ID.contains(":") ? ID.substring(ID.indexOf(':') + 1) : ID;
        String ns = ID.contains(":") ? ID.substring(0, ID.indexOf(':')) : "reauthcore";

        // Prima i file esterni, che hanno la precedenza su quelli del jar.
        Path[] paths = { dir.resolve(ns).resolve(path + ".json"), dir.resolve(path + ".json") };
        // The first file that exists wins, even if it fails to parse. The return stops any
        // fallback.
        for (Path p : paths) {
            if (!Files.isRegularFile(p)) {
                continue;
            }
            try {
                parseSetup(Files.readString(p, StandardCharsets.UTF_8));
            } catch (Exception bad) {
                ReAuthCore.LOGGER.error("[Cinema preview] {} non si legge: {}", p, bad.getMessage());
            }
            return;
        }

        // Senza file esterno: la risorsa del server integrato.
        var server = mc.m_91092_();
        // With no integrated server there is no resource to read.
        var res = server == null ? Optional.<Resource>empty()
                : server.m_177941_().m_213713_(new ResourceLocation(
                        ns, "cinema/" + path + ".json"));
        if (res.isPresent()) {
            try (var in = res.get().m_215507_()) {
                parseSetup(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception bad) {
                ReAuthCore.LOGGER.error("[Cinema preview] {} non si legge: {}", ID, bad.getMessage());
            }
            return;
        }
        ReAuthCore.LOGGER.warn("[Cinema preview] nessun file per {} in {} ne' in data/{}/cinema/",
                ID, dir, ns);
    }

    /** Legge dal blocco "preview" l'intervallo tra i fotogrammi e i comandi di setup. */
    private static void parseSetup(String json) {
        // A root that is not an object throws here, and readSetup logs it.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (!root.has("preview")) {
            return;
        }
        JsonObject pv = root.getAsJsonObject("preview");
        if (pv.has("every")) {
            // Kept at 1 or more, so wait never goes negative and frame names stay distinct.
            every = Math.max(1, pv.get("every").getAsInt());
        }
        var s = pv.has("setup") ? pv.getAsJsonArray("setup") : new JsonArray();
        s.forEach(x -> SETUP.add(x.getAsString()));
    }
}
