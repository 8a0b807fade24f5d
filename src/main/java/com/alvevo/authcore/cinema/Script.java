/*
 * Parses a cinematic's JSON once into fields that playback then only queries. The shots are
 * chained: a shot's start time and starting camera default to the previous shot's end and end
 * camera. Cues are typed by the single key they carry and sorted by time, and the total length is
 * derived when it is not declared. At playback, shotAt picks the camera, firstCueFrom and
 * settledCues choose which cues to fire when starting mid-way, and clampFrom bounds that start
 * tick. A root that is not valid JSON, a first shot with no camera and a cue with no known type
 * each raise IllegalArgumentException with the reason.
 */
package com.alvevo.authcore.cinema;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Un cinematic: json con shots/cues/roles. Solo lettura, validato al parse:
 * un json rotto lancia IllegalArgumentException e dice il perché.
 */
public final class Script {
    public final String id;
    /**
     * lock defaults to true; skippable, pacify and invulnerable default to false.
     */
    public final boolean lock, skippable, pacify, invulnerable;
    public final int entry;
    public final List<Shot> shots;
    public final List<Cue> cues;
    /**
     * roles is kept as the raw JSON object, and is empty when the key is absent.
     */
    public final JsonObject roles;
    public final int length; // durata totale (si auto-calcola se manca)

    /** Posizione camera relativa a un'ancora (di default "player"). */
    public record Cam(String anchor, double right, double up, double forward,
                      boolean eye, String look, double lookUp, float yaw, float pitch,
                      boolean hasYaw) {
        static Cam parse(JsonElement e, Cam fallback) {
            // A missing or non-object camera returns the fallback unchanged, so a shot with no
            // "to" ends on its from, and a first shot with no camera yields null.
            if (e == null || !e.isJsonObject()) return fallback;
            JsonObject o = e.getAsJsonObject();
            double[] pos = vec(o.get("pos"));
            // Only the anchor is inherited from the fallback; pos defaults to zeros and eye
            // defaults to true. hasYaw is set when either yaw or pitch is given.
            return new Cam(str(o, "anchor", fallback == null ? "player" : fallback.anchor),
                    pos[0], pos[1], pos[2],
                    bool(o, "eye", true),
                    str(o, "look", null), num(o, "lookUp", 0),
                    (float) num(o, "yaw", 0), (float) num(o, "pitch", 0),
                    o.has("yaw") || o.has("pitch"));
        }
    }

    /** Una inquadratura: from→via(n)→to su [at, at+dur]. */
    public record Shot(int at, int dur, Cam from, Cam to, String ease,
                       float fovFrom, float fovTo, float rollFrom, float rollTo,
                       float shake, boolean firstPerson,
                       List<Cam> via, String easePos, String easeRot, String easeFov,
                       float lookDiv, float lookMax) {
        /**
         * For example, at 40 with dur 20 gives 60.
         */
        public int end() { return at + dur; }
    }

    /**
     * data is the cue's object, or a scalar wrapped as {"value": ...}.
     */
    public record Cue(int at, String type, JsonObject data) {}

    private Script(String id, boolean lock, boolean skippable, boolean pacify,
                   boolean invulnerable, int entry, List<Shot> shots, List<Cue> cues,
                   JsonObject roles, int length) {
        this.id = id; this.lock = lock; this.skippable = skippable; this.pacify = pacify;
        this.invulnerable = invulnerable; this.entry = entry; this.shots = shots;
        this.cues = cues; this.roles = roles; this.length = length;
    }

    public static Script parse(String id, String json) {
        JsonObject root;
        // A root that is an array or a primitive also fails here, because getAsJsonObject throws.
        try { root = JsonParser.parseString(json).getAsJsonObject(); }
        catch (Exception bad) { throw new IllegalArgumentException("JSON non valido: " + bad.getMessage()); }

        List<Shot> shots = new ArrayList<>();
        // cursor is the end tick of the previous shot, and last is its end camera; both serve as
        // defaults for the next shot.
        int cursor = 0; Cam last = null;
        JsonArray arr = root.has("shots") ? root.getAsJsonArray("shots") : new JsonArray();
        for (int i = 0; i < arr.size(); i++) {
            JsonObject s = arr.get(i).getAsJsonObject();
            // For example, two shots with no "at" and the default dur run from 0 and from 40.
            int at = s.has("at") ? s.get("at").getAsInt() : cursor;
            // dur defaults to 40 and is truncated to an integer; 0 or a negative value becomes 1.
            int dur = Math.max(1, (int) num(s, "dur", 40));

            Cam from = Cam.parse(s.has("from") ? s.get("from") : s.get("cam"), last);
            if (from == null) throw new IllegalArgumentException("inquadratura " + i + ": manca \"from\" (o \"cam\")");
            Cam to = Cam.parse(s.get("to"), from);
            // -1 is used only as the shared fallback for fovFrom and fovTo.
            float fov = (float) num(s, "fov", -1.0);

            List<Cam> via = new ArrayList<>();
            if (s.has("via") && s.get("via").isJsonArray())
                for (JsonElement v : s.getAsJsonArray("via")) via.add(Cam.parse(v, from));

            String ease = str(s, "ease", "inOutSine");
            shots.add(new Shot(at, dur, from, to, ease,
                    (float) num(s, "fovFrom", fov), (float) num(s, "fovTo", fov),
                    (float) num(s, "rollFrom", num(s, "roll", 0)), (float) num(s, "rollTo", num(s, "roll", 0)),
                    (float) num(s, "shake", 0), bool(s, "firstPerson", false),
                    List.copyOf(via), str(s, "easePos", ease), str(s, "easeRot", ease), str(s, "easeFov", ease),
                    (float) num(s, "lookDiv", 0), (float) num(s, "lookMax", 0)));
            // cursor takes this shot's end rather than the largest end so far: a shot at 100 with
            // dur 20 followed by one at 10 with dur 5 leaves cursor at 15.
            cursor = at + dur; last = to;
        }

        List<Cue> cues = new ArrayList<>();
        JsonArray ca = root.has("cues") ? root.getAsJsonArray("cues") : new JsonArray();
        for (int i = 0; i < ca.size(); i++) {
            JsonObject c = ca.get(i).getAsJsonObject();
            String type = null;
            // When a cue has several of these keys, the last one in this array wins; for example,
            // "fade" together with "text" gives text.
            for (String t : new String[]{"bars", "fade", "text", "sound", "event", "flood",
                    "arms", "signal", "pose", "fx", "shake", "zoom", "freeze", "hide", "portrait", "turn"}) {
                if (c.has(t)) type = t;
            }
            if (type == null) throw new IllegalArgumentException("evento " + i
                    + ": non so cosa fare (bars/fade/text/sound/event/flood/arms/signal/pose/fx/shake/zoom/freeze/hide/portrait/turn)");
            JsonObject data = c.get(type).isJsonObject() ? c.getAsJsonObject(type) : wrap(c.get(type));
            // The _late mark is written into the cue's own data object and is what settledCues
            // looks for.
            if (bool(c, "late", false)) data.addProperty("_late", true);
            cues.add(new Cue((int) num(c, "at", 0), type, data));
        }
        // List.sort is stable, so cues with equal at keep their JSON order.
        cues.sort((a, b) -> Integer.compare(a.at(), b.at()));

        // Durata: dichiarata, oppure copertura di shot e ultimo cue.
        int length = (int) num(root, "length", Math.max(cursor,
                cues.isEmpty() ? 0 : cues.get(cues.size() - 1).at() + 1));
        boolean lock = bool(root, "lock", true);
        return new Script(id, lock, bool(root, "skippable", false),
                bool(root, "pacify", false), bool(root, "invulnerable", false),
                (int) num(root, "entry", 0), shots, cues,
                root.has("roles") ? root.getAsJsonObject("roles") : new JsonObject(), length);
    }

    /** Primo indice di cue con at >= from. */
    public int firstCueFrom(int from) {
        // A linear scan over the sorted cues that returns cues.size() when every cue is earlier
        // than from.
        int i = 0; while (i < cues.size() && cues.get(i).at() < from) i++; return i;
    }

    /** Cue "stato" già scorsi prima di from, da riemettere all'ingresso:
     *  l'ultimo di tipo per bars/fade/arms e TUTTI i marcati late, in ordine
     *  di tempo. Gli altri cue già passati non vengono ripetuti. */
    public List<Cue> settledCues(int from) {
        Map<String, Cue> last = new LinkedHashMap<>();
        List<Cue> extra = new ArrayList<>();
        for (Cue c : cues) {
            // Breaking is correct only because cues are sorted by at.
            if (c.at() >= from) break;
            if (c.data().has("_late")) { extra.add(c); continue; }     // persistenti marcati
            if (!c.type().equals("bars") && !c.type().equals("fade") && !c.type().equals("arms")) continue;
            last.put(c.type(), c);                                               // sovrascrive → resta l'ultimo
        }
        List<Cue> out = new ArrayList<>(last.values());                // resta l'ultimo di tipo
        out.addAll(extra);                                             // + tutti i late
        // Re-sorting merges the two groups; for bars at 10, a late cue at 20, fade at 30 and from
        // 50, the result is bars 10, late 20, fade 30.
        out.sort((a, b) -> Integer.compare(a.at(), b.at()));
        return out;
    }

    public int clampFrom(long elapsedTicks) {
        // A negative tick becomes 0 and one past length becomes length, so the cast to int cannot
        // overflow.
        return (int) Math.max(0, Math.min(length, elapsedTicks));
    }

    /** Inquadratura attiva a un tempo (l'ultima a partire). */
    public Shot shotAt(double t) {
        Shot cur = null;
        // Returns the last shot in list order with at <= t, and ignores end(); it is null before
        // the first shot, and after the final shot ends it still returns that shot.
        for (Shot s : shots) if (s.at() <= t) cur = s;
        return cur;
    }

    // ---- helpers JSON --------------------------------------------------

    static double num(JsonObject o, String k, double def) {
        // A missing, null, object or array value yields def; a non-numeric string makes
        // getAsDouble throw.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : def;
    }
    static String str(JsonObject o, String k, String def) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def;
    }
    static boolean bool(JsonObject o, String k, boolean def) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : def;
    }
    static double[] vec(JsonElement e) {
        // Fewer than three entries give [0,0,0]; any extra entries are ignored.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 3) return new double[3];
        JsonArray a = e.getAsJsonArray();
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
    }
    private static JsonObject wrap(JsonElement e) {
        JsonObject o = new JsonObject(); o.add("value", e); return o;
    }

}
