package com.alvevo.authcore.cinema;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alvevo.authcore.ReAuthCore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Il registro delle cutscene: la parte che gira sul server, insieme a {@link Script}.
 * <p>
 * Il giro di una scena e' questo. Qualcuno chiama {@link #play}, che legge il copione e lo valida
 * prima di muovere un dito, poi fa due cose: segna la sessione sul giocatore e la manda a recitare al
 * client. Da quel momento il server si limita a tenere l'orologio - quanti fotogrammi sono passati - e
 * a far partire, al momento giusto, eventi, pose e sparizioni del copione.
 * <p>
 * Due cose, dopo, succedono in automatico.
 * <b>1)</b> Se il copione lo chiede, mentre la scena gira i {@code Mob} vicini che puntano il
 * giocatore perdono il bersaglio.
 * <b>2)</b> Se il giocatore esce e rientra entro poco, la scena riparte dal fotogramma in cui l'aveva
 * lasciata, con gli stessi ruoli che si ritrovano nel mondo.
 */
@Mod.EventBusSubscriber(modid = "reauthcore")
public final class Cinema {

    /** Quella che passo a un evento: il giocatore, i ruoli gia' tradotti, i dati dell'evento e la cutscene. */
    public record Context(ServerPlayer viewer, Map<String, Entity> roles, JsonObject data, Script script) {
        public Entity role(String name) { return roles.get(name); }
    }

    @FunctionalInterface
    public interface Handler {
        void run(Context context);
    }

    /** I gestori degli eventi per id: l'id va scritto identico a come lo cita la cutscene. */
    private static final Map<String, Handler> HANDLERS = new HashMap<>();

    /** Da quanti fotogrammi si puo' saltare la scena: trenta, un secondo e mezzo. */
    public static final int MIN_SKIP = 30;

    private static final class Session {
        final ServerPlayer viewer;
        final Script script;
        final Map<String, Entity> roles;
        /** I fotogrammi che sono passati. */
        int tick;
        /** Il prossimo evento da far partire, in ordine di ora. */
        int next;
        /** Le entita' messe in posa durante la sessione, da liberare alla fine. */
        final Map<Integer, Entity> posed = new HashMap<>();
        /** Com'era il giocatore prima di rendersi invulnerabile, da rimettere com'era dopo. */
        boolean wasInvulnerable;
        /** Entita' rese invisibili, con il fotogramma a cui tornano visibili. */
        final Map<Entity, Integer> hidden = new HashMap<>();

        Session(ServerPlayer viewer, Script script, Map<String, Entity> roles) {
            this.viewer = viewer;
            this.script = script;
            this.roles = roles;
        }
    }

    /** Le sessioni in corso, una per giocatore: una scena nuova prende il posto di quella in corso. */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private Cinema() {}

    /** Registra cosa fare quando la cutscene chiama l'evento per nome. */
    public static void on(String id, Handler handler) {
        // Registering the same id again replaces the earlier handler.
        HANDLERS.put(id, handler);
    }

    /** Legge il copione {@code id}, lo fa recitare a {@code viewer}, e torna quello che ha riprodotto. */
    public static Script play(ServerPlayer viewer, String id, Map<String, Entity> given) {
        return playFrom(viewer, id, given, 0);
    }

    /**
     * Come {@link #play}, ma dal fotogramma {@code from}: la stessa scena in ogni punto che le serve,
     * che sia il primo giro o la riapertura di chi rientra in partita. Il copione va letto e va
     * validato prima di tutto, cosi' una scena rotta non lascia il giocatore mezzo dentro e mezzo fuori.
     * Torna {@code null} se {@code from} e' gia' oltre la fine della scena.
     */
    public static Script playFrom(ServerPlayer viewer, String id, Map<String, Entity> given, int from) {
        // Legge una volta sola e manda al client lo stesso testo: quello che leggo io serve agli
        // eventi e all'invulnerabilita', quello che riceve lui serve alle inquadrature.
        String json = read(viewer.f_8924_, id);
        // The script is read and parsed before any session or player state is touched, so a read
        // or parse error leaves the current session and the player as they were.
        Script script = Script.parse(id, json);

        // Si parte da un punto della scena, non la si prende intera: e' questa la differenza tra la
        // prima volta e il rientro. Un punto oltre la fine non fa partire niente.
        from = Math.max(0, from);
        // A start of zero always plays, even for a zero-length script. Any later start at or past
        // the length returns null with nothing changed.
        if (from > 0 && from >= script.length) return null;

        // Il giocatore che la guarda e' sempre il ruolo "player": le inquadrature lo chiamano cosi'.
        Map<String, Entity> roles = new LinkedHashMap<>();
        roles.put("player", viewer);
        for (var e : script.roles.entrySet()) {
            Entity found = find(viewer, e.getValue());
            if (found != null) roles.put(e.getKey(), found);
        }
        // Quelli che mi passano a mano battono quelli che ho trovato io.
        if (given != null) roles.putAll(given);

        // Passed-in roles overwrite found ones with the same key, "player" included. Every value
        // must be non-null, because each one's entity id is read for the client.
        Session session = new Session(viewer, script, roles);
        session.tick = from;
        // Cues are consumed from this index onward in list order.
        session.next = script.firstCueFrom(from);
        // Se per un giocatore c'era gia' una scena, quella nuova prende il posto: la vecchia viene
        // chiusa e rimette a posto la sua roba.
        end(SESSIONS.put(viewer.m_20148_(), session));

        // Se il copione lo chiede, il giocatore e' invulnerabile per la durata della scena; com'era
        // prima lo rimetto alla fine.
        if (script.invulnerable) {
            // The player's old session was ended just above, so an earlier invulnerable scene has
            // already restored its state. That restored value is what gets captured here.
            session.wasInvulnerable = viewer.m_20147_();
            viewer.m_20331_(true);
        }

        // Gli mando tutti i ruoli subito, compreso il suo, perche' e' da li' che li usa.
        Map<String, Integer> ids = new LinkedHashMap<>();
        roles.forEach((k, v) -> ids.put(k, v.m_19879_()));
        // The start frame is sent as well, so client and server count from the same frame.
        CinemaNetwork.send(viewer, new CinemaNetwork.Play(id, json, ids, from));
        return script;
    }

    /**
     * Come {@link #play}, ma dal fotogramma che corrisponde al tempo di mondo passato da
     * {@code startedAt}: chi la guarda si allinea a una scena partita prima.
     */
    public static Script playSynced(ServerPlayer viewer, String id, Map<String, Entity> given, long startedAt) {
        // The frame is the world time elapsed since startedAt, clamped to zero: started at 1150
        // with the time now 1200 gives frame 50. A scene that is already over returns null.
        return playFrom(viewer, id, given,
                (int) Math.max(0, viewer.m_9236_().m_46467_() - startedAt));
    }

    /** Ferma la scena del giocatore, rimette a posto quello che ha toccato e lo dice al client. */
    public static void stop(ServerPlayer viewer) {
        // The session is removed before it is ended, and Stop reaches the client only when a
        // session existed.
        Session s = SESSIONS.remove(viewer.m_20148_());
        if (s != null) {
            end(s);
            CinemaNetwork.send(viewer, new CinemaNetwork.Stop());
        }
    }

    /**
     * Salto alla fine.
     * <p>
     * Prima controllo che si possa: il copione deve dire di si' con {@code skippable}, e devono essere
     * passati almeno {@link #MIN_SKIP} fotogrammi. Poi faccio partire subito, nell'ordine del copione,
     * gli {@code event} e le {@code pose} rimasti - le sparizioni no - e fermo la scena.
     */
    public static void skip(ServerPlayer viewer) {
        Session s = SESSIONS.get(viewer.m_20148_());
        if (s == null || !s.script.skippable || s.tick < MIN_SKIP) return;

        List<Script.Cue> cues = s.script.cues;
        // Remaining event and pose cues fire regardless of their frame, and hide cues are dropped.
        // Poses set here are released at once by the end that stop triggers, since every posed
        // entity gets "none".
        while (s.next < cues.size()) {
            Script.Cue cue = cues.get(s.next++);
            if (cue.type().equals("event")) fire(viewer, s, cue.data());
            else if (cue.type().equals("pose")) pose(s, cue.data());
        }
        stop(viewer);
    }

    public static boolean isPlaying(ServerPlayer viewer) {
        return SESSIONS.containsKey(viewer.m_20148_());
    }

    /* ===================================================================================== *
     *  Lettura del copione                                                                    *
     * ===================================================================================== */

    /**
     * Guarda in due posti: nella cartella {@code cinema/} del server, e nei dati
     * ({@code data/<namespace>/cinema/}). Chi ha scritto la scena la scrive uguale in tutti e due.
     */
    static String read(MinecraftServer server, String id) {
        // An id without a colon falls back to the reauthcore namespace.
        ResourceLocation rl = id.contains(":") ? new ResourceLocation(id) : new ResourceLocation("reauthcore", id);

        // Quella della cartella vince su quella dei dati: prima col namespace, poi senza.
        for (Path candidate : new Path[] {
                folder(server).resolve(rl.m_135827_()).resolve(rl.m_135815_() + ".json"),
                folder(server).resolve(rl.m_135815_() + ".json")}) {
            // Lookup order is the folder with a namespace subdirectory, then the flat folder, then
            // data packs. A file that exists but cannot be read throws instead of falling through
            // to the next place.
            if (Files.isRegularFile(candidate)) {
                try {
                    return Files.readString(candidate, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new IllegalArgumentException("non riesco a leggere " + candidate + ": " + e.getMessage());
                }
            }
        }
        Optional<Resource> res = server.m_177941_()
                .m_213713_(new ResourceLocation(rl.m_135827_(), "cinema/" + rl.m_135815_() + ".json"));
        if (res.isPresent()) {
            try (var in = res.get().m_215507_()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalArgumentException("non riesco a leggere la risorsa " + rl + ": " + e.getMessage());
            }
        }
        // Every failure here is an IllegalArgumentException, which is what the command and the
        // login resume catch.
        throw new IllegalArgumentException("nessuna cutscene \"" + id + "\" (cercata in " + folder(server)
                + " e in data/" + rl.m_135827_() + "/cinema/)");
    }

    public static Path folder(MinecraftServer server) {
        return server.m_6237_().toPath().resolve("cinema");
    }

    /**
     * Traduco il ruolo della scena in un'entita': l'entita' del tipo {@code nearest} piu' vicina al
     * giocatore entro {@code radius} blocchi (32 se non c'e').
     */
    private static Entity find(ServerPlayer viewer, JsonElement spec) {
        // Each missing piece gives null and the role is left out: not an object, no nearest, a
        // null registry lookup, or no match in range.
        if (!spec.isJsonObject()) return null;
        JsonObject o = spec.getAsJsonObject();

        String type = Script.str(o, "nearest", null);
        if (type == null) return null;

        EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(type));
        if (entityType == null) return null;

        double r = Script.num(o, "radius", 32.0);
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : viewer.m_284548_().m_142425_(entityType, viewer.m_20191_().m_82400_(r),
                x -> x != viewer)) {
            // The viewer is excluded. On equal distance, the first entity found keeps the role.
            double d = e.m_20280_(viewer);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /* ===================================================================================== *
     *  L'orologio                                                                             *
     * ===================================================================================== */

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // This runs once per server tick, on the END phase only.
        if (e.phase != TickEvent.Phase.END || SESSIONS.isEmpty()) return;
        // Mi faccio dare il server da chi me lo da': non tengo un riferimento io.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // This loop walks a copy of SESSIONS, because cues may stop or start scenes. A session is
        // dropped only while it is still the one mapped to its player.
        for (var entry : Map.copyOf(SESSIONS).entrySet()) {
            ServerPlayer viewer = server.m_6846_().m_11259_(entry.getKey());
            Session s = entry.getValue();

            // Se il giocatore non c'e' piu', chiudo la sua sessione.
            if (viewer == null) { end(s); SESSIONS.remove(entry.getKey(), s); continue; }

            List<Script.Cue> cues = s.script.cues;
            // The scan stops at the first cue still in the future. Cues must therefore be sorted
            // by frame, or later ones wait behind an out-of-order one.
            while (SESSIONS.get(entry.getKey()) == s && s.next < cues.size() && cues.get(s.next).at() <= s.tick) {
                Script.Cue cue = cues.get(s.next++);
                if (cue.type().equals("event")) fire(viewer, s, cue.data());
                
                else if (cue.type().equals("pose")) pose(s, cue.data());                
                else if (cue.type().equals("hide")) hide(s, cue.data());
            }
            // A cue that stopped or replaced this session has already ended it.
            if (SESSIONS.get(entry.getKey()) != s) continue;
            if (!s.hidden.isEmpty()) {
                s.hidden.entrySet().removeIf(h -> {
                    // A hide at frame 40 with dur 6 is stored as 46 and undone on the pass where
                    // tick is 46. The second condition can undo it earlier.
                    if (s.tick >= h.getValue() || !h.getKey().m_6084_()) {
                        h.getKey().m_6842_(false); // Torna visibile
                        return true;
                    }
                    return false;
                });
            }
            // Targets are cleared on even frames only, so every other server tick.
            if (s.script.pacify && s.tick % 2 == 0) pacify(viewer);

            // The last frame processed is the length itself. With from 0 and length 100, cues see
            // ticks 0 to 100, and the session ends once tick reaches 101.
            if (++s.tick > s.script.length) { end(s); SESSIONS.remove(entry.getKey(), s); }
        }
    }

    /** Manda la posa di un'entita' a chi le sta intorno; la posa "none" la libera. */
    private static void pose(Session s, JsonObject d) {
        // A missing role means the cue is ignored. Poses are tracked by entity id so end can
        // release each one.
        Entity e = s.roles.get(Script.str(d, "role", "player"));
        if (e == null) return;
        Entity face = s.roles.get(Script.str(d, "face", ""));
        String pose = Script.str(d, "pose", "none");

        CinemaNetwork.sendAround(e, new CinemaNetwork.Pose(e.m_19879_(), pose,
                face == null ? -1 : face.m_19879_(), (int) Script.num(d, "dur", 8)));

        // A "none" pose is already a release, so the entity leaves the set that end would release
        // again.
        if (pose.equals("none")) s.posed.remove(e.m_19879_());
        else s.posed.put(e.m_19879_(), e);
    }

    /** Rende invisibile un ruolo per {@code dur} fotogrammi; chi era gia' invisibile non lo tocco. */
    private static void hide(Session s, JsonObject d) {
        Entity e = s.roles.get(Script.str(d, "role", "player"));
        // Already invisible entities are skipped, so end never makes visible something this scene
        // did not hide.
        if (e == null || e.m_20145_()) return;
        
        e.m_6842_(true);
        // Duration is at least one frame: a hide at frame 10 with dur 0 lasts until frame 11.
        s.hidden.put(e, s.tick + Math.max(1, (int) Script.num(d, "dur", 6)));
    }

    private static void pacify(ServerPlayer viewer) {
        AABB box = viewer.m_20191_().m_82377_(32, 16, 32);
        for (Mob m : viewer.m_284548_().<Mob>m_6443_(Mob.class, box,
                m1 -> m1.m_5448_() == viewer)) {
            m.m_6710_(null);
        }
    }

    /**
     * This accepts null, so callers can pass the result of a map put or remove directly. It
     * restores hidden entities, invulnerability and poses, but leaves SESSIONS and the client Stop
     * to the callers.
     */
    private static void end(Session s) {
        if (s == null) return;
        for (Entity e : s.hidden.keySet()) e.m_6842_(false);
        s.hidden.clear();

        if (s.script.invulnerable) s.viewer.m_20331_(s.wasInvulnerable);
        for (Entity e : s.posed.values()) {
            // Release poses are sent with duration 1.
            CinemaNetwork.sendAround(e, new CinemaNetwork.Pose(e.m_19879_(), "none", -1, 1));
        }
        s.posed.clear();
    }

    private static void fire(ServerPlayer viewer, Session s, JsonObject data) {
        String id = Script.str(data, "id", "");

        // id: "command" esegue il comando del copione ("run") come il giocatore, con permesso di
        // livello 2 e senza output.
        if (id.equals("command")) {
            // "command" is checked before HANDLERS, so a handler registered under that id never
            // runs.
            viewer.f_8924_.m_129892_().m_230957_(
                    viewer.m_20203_().m_81325_(2).m_81324_(),
                    Script.str(data, "run", ""));
            return;
        }

        Handler h = HANDLERS.get(id);
        if (h == null) {
            // Nessun gestore: lo dico in log, cosi' so dove guardare.
            ReAuthCore.LOGGER.warn("[Cinema] {}: nessuno gestisce l'evento \"{}\"", s.script.id, id);
            return;
        }
        try {
            // Handlers receive the session's own role map, not a copy.
            h.run(new Context(viewer, s.roles, data, s.script));
        } catch (Exception ex) {
            // L'errore del gestore finisce in log con lo stack trace, la scena va avanti.
            ReAuthCore.LOGGER.error("[Cinema] {}: l'evento \"{}\" e' fallito", s.script.id, id, ex);
        }
    }

    /* ===================================================================================== *
     *  Chi esce e rientra                                                                     *
     * ===================================================================================== */

    /**
     * Quello che mi ricordo di una scena interrotta: il copione, il fotogramma, il tick del server in
     * cui e' uscito e gli UUID dei ruoli.
     */
    private record Resume(String id, int tick, long loggedOutAt, Map<String, UUID> roles) {}

    private static final Map<UUID, Resume> RESUME = new HashMap<>();

    /** Per quanti tick del server mi ricordo una scena interrotta: 600, cioe' trenta secondi. */
    private static final int RESUME_WINDOW = 600;

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // The session is removed and ended whether or not it is remembered. No Stop is sent, since
        // the player is leaving.
        Session s = SESSIONS.remove(e.getEntity().m_20148_());
        // Me la ricordo solo se alla fine mancano ancora piu' di dieci fotogrammi.
        if (s != null && s.tick < s.script.length - 10 && e.getEntity() instanceof ServerPlayer sp) {
            // With length 200, a logout at frame 189 is remembered and one at frame 190 is not.
            Map<String, UUID> roles = new LinkedHashMap<>();
            // The "player" role is skipped, because playFrom sets it again to the rejoining
            // player.
            s.roles.forEach((k, v) -> { if (!k.equals("player")) roles.put(k, v.m_20148_()); });
            // Dei ruoli tengo gli UUID, tranne il giocatore: al rientro le entita' le ritrovo nel mondo.
            RESUME.put(sp.m_20148_(), new Resume(s.script.id, s.tick, sp.f_8924_.m_129921_(), roles));
        }
        end(s);
    }

    /**
     * Chi rientra entro {@link #RESUME_WINDOW} tick e c'era dentro riprende la sua scena, da dove
     * l'ha lasciata.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // The entry is removed on any login, so a scene is resumed at most once.
        Resume r = RESUME.remove(sp.m_20148_());
        // With a logout at server tick 1000, a login at 1600 resumes and one at 1601 does not.
        if (r == null || sp.f_8924_.m_129921_() - r.loggedOutAt() > RESUME_WINDOW) return;

        Map<String, Entity> roles = new HashMap<>();
        r.roles().forEach((name, uuid) -> {
            // Roles are looked up only in the level the player rejoins in. Ones not found are
            // dropped, and playFrom may find them again through the script's own search.
            Entity found = sp.m_284548_().m_8791_(uuid);
            if (found != null) roles.put(name, found);
        });
        try {
            // Remembered roles override the ones the script finds. If the script is now shorter
            // than the saved frame, playFrom returns null and nothing plays.
            playFrom(sp, r.id(), roles, r.tick());
        } catch (IllegalArgumentException gone) {
            // Il copione non c'e' piu' o non si legge: non riprendo e lo dico in log.
            ReAuthCore.LOGGER.warn("[Cinema] {}: non riprendo la scena di chi e' rientrato: {}", r.id(), gone.getMessage());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        // Allo spegnimento dimentico le scene interrotte.
        RESUME.clear();
    }
}
