/*
 * Plays a scripted cutscene on the client. start parses the script the server sends, onClientTick
 * advances a tick counter and fires each cue when its time comes, and the Forge render and input
 * events read the shared static state. From that state they pose the camera, hide the HUD and
 * hand, hold movement, and draw bars, fades, captions, portraits and word swarms. Time is counted
 * in client ticks plus the render partial tick, and most effects are a from/to pair with a start
 * tick and a duration, eased by inOutSine. frame() builds the camera pose and caches it per tick
 * and partial, because the angle, FOV and hand events all ask for it. stop, or the world going
 * away, ends the scene, and a scene that ended mostly black then fades out by itself.
 */
package com.alvevo.authcore.cinema.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.cinema.CinemaMath;
import com.alvevo.authcore.cinema.CinemaNetwork;
import com.alvevo.authcore.cinema.Script;
import com.alvevo.authcore.client.CameraFx;
import com.alvevo.authcore.client.TextFx;
import com.alvevo.authcore.client.fx.CoreFx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderBlockScreenEffectEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Riproduce lo script. */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class CinemaClient {

/**
 * Camera pose for one rendered frame: world position, yaw, pitch and roll in degrees, a field of
 * view of -1 when the shot leaves it alone, and the shot's first-person flag, which the hand
 * drawing reads and the wall and body avoidance skip on.
 */
public record Frame(Vec3 pos, float yaw, float pitch, float roll, float fov, boolean firstPerson) {}

    private CinemaClient() {}

    /**
     * Parsed script of the running scene; null means no scene, and the event handlers return early
     * on null.
     */
    private static Script script;
    /**
     * Role names mapped to entity ids from the server packet; role() resolves them against the
     * client level on each call, so an entity that is gone yields null.
     */
    private static final Map<String, Integer> roles = new HashMap<>();
    /**
     * tick counts scene ticks and advances only while the game is unpaused; nextCue indexes the
     * first cue in script.cues not yet fired, so each cue runs at most once per start.
     */
    private static int tick, nextCue;
    /** Sguardo imposto dal blocco di scena. */
    private static float lockYaw, lockPitch, turnFromYaw, turnFromPitch, turnToYaw, turnToPitch;
    /**
     * Start tick and length of the current head turn; turnDur 0 means no turn is running and the
     * lock angles stay where they are.
     */
    private static int turnAt, turnDur;
    /**
     * Letterbox bars: coverage eases from barsFrom to barsTo (0 off, 1 on), and barsSize is the
     * height of each bar as a fraction of the screen.
     */
    private static float barsFrom, barsTo, barsSize = 0.12f;
    /**
     * Durations start at 1 so the divisions in bars(), fade() and the arm blend have a non-zero
     * divisor before any cue sets them.
     */
    private static int barsAt, barsDur = 1;
    /**
     * Full-screen fade: alpha eases from fadeFrom to fadeTo over fadeDur ticks from fadeAt, tinted
     * with the 24-bit fadeColor.
     */
    private static float fadeFrom, fadeTo;
    private static int fadeAt, fadeDur = 1, fadeColor;

    private record Line(String text, String who, int at, int dur, float speed, int color, float scale, float y,
                        float shake, String fx) {}

    /**
     * Captions pile up until a text cue with clear empties them or the scene stops; expired ones
     * stay in the list but draw nothing.
     */
    private static final List<Line> lines = new ArrayList<>();
    /** Uno sciame di testo. */
    private static final List<float[]> words = new ArrayList<>();
    /**
     * Vocabulary of the current swarm; each word entry stores an index into it.
     */
    private static String[] floodWords = new String[0];
    /**
     * Swarm colours blend from floodFrom to floodTo over floodHeat ticks of each word's age.
     */
    private static int floodFrom = 0xE8E0D8, floodTo = 0xFFFFFF, floodHeat = 80;
    /**
     * dimFrom and dimTo scale every swarm word's alpha, eased like the fade; 1 is full brightness.
     */
    private static float floodVignette, floodShake, dimFrom = 1, dimTo = 1;
    /**
     * floodLife 0 keeps words until cleared; a positive value makes each word go out that many
     * ticks after its birth.
     */
    private static int floodLife, dimAt, dimDur = 1;
    /** Inizio e durata della comparsa dello sciame. */
    private static int floodStart, floodDur = 1;

    /** Posa dei due bracci, da una posa all'altra. */
    private static float[] armR = armPose("none"), armL = armPose("none"), armRPrev = armR, armLPrev = armL;
    /**
     * Arm poses blend from the Prev pose to the current one over armsDur ticks from armsAt; each
     * pose is the seven floats described on arm().
     */
    private static int armsAt, armsDur = 1;

    /** Il punto in cui eri, e lo sguardo che avevi: la prima cinepresa decolla da lì. */
    private static Vec3 entryPos = Vec3.f_82478_;
    private static float entryYaw, entryPitch;
    /** Entrata: dura entryLen tick (0 = nessuna entrata) a partire da entryBegin. */
    private static int entryBegin, entryLen;
    /** Entrata a metà scena: 16 tick d'arrivo. */
    private static final int LATE_ENTRY = 16;
    /** follow del tiro: tiene lo sguardo tra i fotogrammi (un tiro alla volta). */
    private static Script.Shot smoothShot;
    /**
     * Smoothed look angles for the shot in smoothShot, plus the scene time of the last update,
     * from which the elapsed time fed to the follow is measured.
     */
    private static float smoothYaw, smoothPitch;
    private static double smoothT;
    /**
     * Tick at which the skip request goes to the server; -1 when no skip is pending.
     */
    private static int skipAt = -1;
    /** Chiusura: dopo una scena finita a nero, il nero svanisce da solo. */
    private static int exitFade;

    /** Un ritratto a schermo di un ruolo. */
    private record Portrait(String role, float x, float y, int size, int at, int dur, String anim) {}
    /**
     * Portraits pile up like captions and are cleared the same way.
     */
    private static final List<Portrait> portraits = new ArrayList<>();
    /** Cache del frame: muri e corpi si calcolano una sola volta per fotogramma. */
    private static Frame last;
    /**
     * Cache key for last: frame() reuses it only when both the tick and the partial match.
     */
    private static float lastPartial = -1;
    private static int lastTick = -1;
    /** Gestori dei cue "signal", registrati per id. */
    public static void on(String id, Consumer<JsonObject> handler) { SIGNALS.put(id, handler); }
    private static final Map<String, Consumer<JsonObject>> SIGNALS = new HashMap<>();
    /** Spazio minimo tra figura e muro per avvicinare la camera, e distanza tenuta dal muro. */
    private static final double MIN_DIST = 1.2;
    private static final double WALL_GAP = 0.3;

    // --- avvio/stop ---

    public static void start(CinemaNetwork.Play p) {
        // A script that fails to parse leaves no scene running, and the state below is not reset.
        try {
            script = Script.parse(p.id(), p.json());
        } catch (IllegalArgumentException bad) {
            ReAuthCore.LOGGER.error("[Cinema] {} non si legge sul client: {}", p.id(), bad.getMessage());
            script = null;
            return;
        }
        // Captions, swarms, portraits, fades, bars, arms and the frame cache are reset so nothing
        // carries over from a previous scene.
        roles.clear();
        roles.putAll(p.roles());
        // p.from() is the server's start tick; a negative value counts as 0.
        tick = Math.max(0, p.from());
        nextCue = script.firstCueFrom(tick); // si entra a metà scena: i cue precedenti si saltano
        fadeFrom = 0; fadeTo = 0;
        barsFrom = 0; barsTo = 0; barsSize = 0.12f;
        lines.clear();
        words.clear();
        portraits.clear();
        skipAt = -1;
        smoothShot = null;
        floodWords = new String[0]; dimFrom = 1; dimTo = 1; floodShake = 0; floodVignette = 0;
        armL = armPose("none"); armR = armPose("none"); armLPrev = armL; armRPrev = armR;
        last = null;
        // The current camera position and angles are saved so frame() can blend from them into the
        // first shot.
        Camera cam = Minecraft.m_91087_().f_91063_.m_109153_();
        entryPos = cam.m_90583_();
        entryYaw = cam.m_90590_();
        entryPitch = cam.m_90589_();
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        // The look lock starts at the player's own angles, so a locked scene begins facing where
        // the player faced.
        if (me != null) { lockYaw = me.m_146908_(); lockPitch = me.m_146909_(); }
        turnDur = 0;
        entryBegin = tick;
        // Example: joining at tick 200 gives a 16-tick arrival from the saved view starting at
        // tick 200, instead of the script's full entry.
        entryLen = tick > 0 ? LATE_ENTRY : script.entry; // a metà scena: l'arrivo corto, non si comincia da capo
        // Only a late start replays the skipped cues, in their finished state.
        if (tick > 0) settle(Minecraft.m_91087_());
    }

    /** Cue già successi al tick di partenza: applicati come già conclusi. */
    private static void settle(Minecraft mc) {
        // Each cue that has already passed is applied, then its start tick is pushed back by the
        // duration the cue just set, so the progress given to the easing is already 1. Example: a
        // bars cue with dur 10 settled at tick 200 gets barsAt 190.
        for (Script.Cue c : script.settledCues(tick)) {
            cue(mc, c);
            switch (c.type()) {
                case "bars" -> barsAt = tick - barsDur;
                case "fade" -> fadeAt = tick - fadeDur;
                case "arms" -> armsAt = tick - armsDur;
                default -> {}
            }
        }
    }

    public static void stop() {
        // The check runs only when a scene was playing: fade above 0.5 means it ended mostly
        // faded, so exitFade counts 12 ticks in onClientTick while onGui draws black fading out.
        if (script != null && fade(0) > 0.5f) exitFade = 12; // finita a nero: il nero svanisce da solo
        script = null;
        last = null;
        lines.clear();
        words.clear();
        portraits.clear();
        skipAt = -1;
    }

    public static boolean active() {
        return script != null;
    }

    /**
     * The lock holds only while a scene runs and its script asks for it; it gates the HUD, the
     * input blocking and the look lock.
     */
    private static boolean locked() {
        return script != null && script.lock;
    }

    // --- il tempo della scena ---

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // exitFade counts down even with no scene, since it runs after stop.
        if (e.phase == TickEvent.Phase.END && exitFade > 0) exitFade--;
        if (e.phase != TickEvent.Phase.END || script == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a player or a level the scene stops.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            // La scena muore col suo mondo.
            stop();
            return;
        }
        // While paused tick does not advance, so every timed effect holds still.
        if (mc.m_91104_()) return;

        // Cues fire in list order once their tick is reached; several cues due on the same tick
        // all run before this tick's lock and skip steps.
        while (nextCue < script.cues.size() && script.cues.get(nextCue).at() <= tick) {
            cue(mc, script.cues.get(nextCue++));
        }
        if (locked()) {
            if (turnDur > 0) {
                // k is the eased turn progress, capped at 1; yaw and pitch move from the start
                // angles toward the target angles by k.
                float k = (float) CinemaMath.ease("inOutSine", Math.min(1f, (float) (tick - turnAt) / turnDur));
                lockYaw = turnFromYaw + Mth.m_14177_(turnToYaw - turnFromYaw) * k;
                lockPitch = Mth.m_14179_(k, turnFromPitch, turnToPitch);
                // Il corpo segue lo sguardo
                mc.f_91074_.f_20883_ = lockYaw;
                mc.f_91074_.f_20884_ = lockYaw;
                mc.f_91074_.f_20885_ = lockYaw;
                mc.f_91074_.f_20886_ = lockYaw;
                // When the duration has passed the turn ends and the lock keeps the target angles.
                if (tick - turnAt >= turnDur) turnDur = 0;
            }
            // The lock angles are written back to the player every tick while the scene is locked.
            mc.f_91074_.m_146922_(lockYaw);
            mc.f_91074_.m_146926_(lockPitch);
        }
        // The skip request goes out once, 8 ticks after the key press, when the fade to black from
        // onKey is complete.
        if (skipAt >= 0 && tick >= skipAt) {
            skipAt = -1;
            CinemaNetwork.CHANNEL.sendToServer(new CinemaNetwork.Skip());
        }
        // tick advances after this tick's cues and lock; the scene stops on the tick after
        // script.length.
        if (++tick > script.length) stop();
    }

    /**
     * Space kept between the camera and a subject's eye position, before half the subject's width
     * is added.
     */
    private static final double HEAD_CLEAR = 0.45;

    /** key.jump salta la scena: dissolve a nero, poi chiede al server di saltare. */
    @SubscribeEvent
    public static void onKey(InputEvent.Key e) {
        // Skipping needs a skippable script, no skip already pending and at least 30 scene ticks,
        // the same conditions under which onGui shows the hint.
        if (script == null || !script.skippable || skipAt >= 0 || tick < 30) return;
        if (e.getAction() != org.lwjgl.glfw.GLFW.GLFW_PRESS) return;
        if (!Minecraft.m_91087_().f_91066_.f_92089_.m_90832_(e.getKey(), e.getScanCode())) return;
        // The fade starts from its current value, so a press during another fade carries on
        // smoothly to black. Example: a press at tick 40 fades over ticks 40 to 48 and sends the
        // skip at 48.
        fadeFrom = fade(0);
        fadeTo = 1;
        fadeAt = tick;
        fadeDur = 8;
        fadeColor = 0;
        skipAt = tick + 8;
    }

    /**
     * Applies one cue by type, reading its data with a default for each missing field; unknown
     * types do nothing. Timed effects start from their current eased value, so a new cue takes
     * over from a running one without a jump.
     */
    private static void cue(Minecraft mc, Script.Cue c) {
        JsonObject d = c.data();
        switch (c.type()) {
            case "bars" -> {
                barsFrom = bars(0);
                barsTo = bool(d, "on", true) ? 1 : 0;
                barsSize = (float) num(d, "size", barsSize);
                barsAt = tick;
                barsDur = Math.max(1, (int) num(d, "dur", 10));
            }
            case "turn" -> {
                // The target angles point from the player's eye to the target's eye.
                Entity target = role(str(d, "to", ""));
                if (target == null || mc.f_91074_ == null) return; // nessuno a cui voltarsi
                Vec3 v = target.m_146892_().m_82546_(mc.f_91074_.m_146892_());
                turnFromYaw = lockYaw;
                turnFromPitch = lockPitch;
                // Example: a target straight along +Z gives atan2(1, 0) = 90, minus 90 = yaw 0;
                // along +X gives yaw -90. Pitch is negative when the target is higher.
                turnToYaw = (float) (Math.toDegrees(Math.atan2(v.f_82481_, v.f_82479_)) - 90);
                turnToPitch = (float) -Math.toDegrees(Math.atan2(v.f_82480_,
                        Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_)));
                turnAt = tick;
                turnDur = Math.max(1, (int) num(d, "dur", 30));
            }
            case "fade" -> {
                fadeFrom = fade(0);
                fadeTo = (float) num(d, "to", 1);
                fadeAt = tick;
                fadeDur = Math.max(1, (int) num(d, "dur", 10));
                fadeColor = color(d, "color", 0x000000);
            }
            case "text" -> {
                // clear removes every caption and adds none.
                if (bool(d, "clear", false)) { lines.clear(); return; }
                // Text comes from text or else value; a who of @role is turned into the entity's
                // name now, at cue time. y -1 means the default place above the bottom bar.
                lines.add(new Line(
                        str(d, "text", str(d, "value", "")),
                        who(str(d, "who", null)), tick, (int) num(d, "dur", 60), (float) num(d, "speed", 1.2),
                        color(d, "color", 0xFFFFFF), (float) num(d, "scale", 1.0), (float) num(d, "y", -1),
                        (float) num(d, "shake", 0), str(d, "fx", null)));
            }
            case "sound" -> {
                // With neither key present the id is an empty string.
                String id = str(d, "id", str(d, "value", "")); // accetta anche "value"
                // A null location skips the sound.
                ResourceLocation rl = ResourceLocation.m_135820_(id);
                if (rl == null) return;
                SoundEvent ev = ForgeRegistries.SOUND_EVENTS.getValue(rl);
                // An id missing from the registry still plays, through a sound event built from
                // the location.
                if (ev == null) ev = SoundEvent.m_262824_(rl); // id non registrati
                Entity at = role(str(d, "at", "player"));
                // The sound plays at the role's position, or the player's when the role is
                // missing, on the master channel.
                Vec3 p = at != null ? at.m_20182_() : mc.f_91074_.m_20182_();
                mc.f_91073_.m_7785_(p.f_82479_, p.f_82480_, p.f_82481_, ev, SoundSource.MASTER,
                        (float) num(d, "volume", 1), (float) num(d, "pitch", 1), false);
            }
            case "flood" -> flood(d);
            // shake, zoom and freeze only pass their numbers, with these defaults, to CameraFx.
            case "shake" -> CameraFx.shake(
                    (int) num(d, "dur", 10), (float) num(d, "amp", 2.0), (float) num(d, "freq", 3));
            case "zoom" -> CameraFx.zoom(
                    (float) num(d, "to", 1.3), (int) num(d, "in", 6), (float) num(d, "inCurve", 0.5),
                    (int) num(d, "out", 14), (float) num(d, "outCurve", -0.4));
            case "freeze" -> CameraFx.freeze((int) num(d, "dur", 3));
            case "portrait" -> {
                if (bool(d, "clear", false)) { portraits.clear(); return; }
                // Defaults put the portrait near the bottom right, x 0.85 and y 0.95 of the
                // screen, size 70, for 80 ticks, sliding in.
                portraits.add(new Portrait(str(d, "role", "player"),
                        (float) num(d, "x", 0.85), (float) num(d, "y", 0.95),
                        (int) num(d, "size", 70), tick, (int) num(d, "dur", 80), str(d, "anim", "slide")));
            }
            case "fx" -> {
                Entity fxAt = role(str(d, "at", "player"));
                CoreFx.cue(d, fxAt != null ? fxAt.m_20182_() : mc.f_91074_.m_20182_());
            }
            case "arms" -> {
                // The pose the arms have reached so far becomes the new start, so a cue in
                // mid-transition does not snap; blend clamps k, so a finished transition gives
                // exactly the current pose.
                float k = (float) CinemaMath.ease("inOutSine", (double) (tick - armsAt) / armsDur);
                armRPrev = blend(armRPrev, armR, k);
                armLPrev = blend(armLPrev, armL, k);
                // A side not named in the cue keeps its current pose.
                if (d.has("right")) armR = arm(d.get("right"));
                if (d.has("left")) armL = arm(d.get("left"));
                armsAt = tick;
                armsDur = Math.max(1, (int) num(d, "dur", 8)); // almeno un tick
            }
            case "signal" -> {
                // Signals go to handlers registered with on(); an id nobody handles is only
                // logged.
                Consumer<JsonObject> h = SIGNALS.get(str(d, "id", ""));
                if (h != null) h.accept(d);
                else ReAuthCore.LOGGER.warn("[Cinema] {}: nessuno gestisce il segnale \"{}\"",
                        script.id, str(d, "id", ""));
            }
            default -> {}
        }
    }

    /**
     * Builds or changes the swarm. A clear cue empties it, a dim cue fades the words already
     * there, and a cue with words replaces every word with count new ones placed by a seeded
     * Random, so the same data gives the same layout.
     */
    private static void flood(JsonObject d) {
        if (bool(d, "clear", false)) { words.clear(); floodShake = 0; floodVignette = 0; return; }
        // dim eases the words' alpha toward the given value; without words the current swarm stays
        // in place.
        if (d.has("dim")) {          // attenua le parole
            dimFrom = dim(0);
            dimTo = (float) num(d, "dim", 1);
            dimAt = tick;
            dimDur = Math.max(1, (int) num(d, "dur", 6));
            if (!d.has("words")) return; // solo l'attenuazione
        }

        JsonArray ws = d.has("words") ? d.getAsJsonArray("words") : new JsonArray();
        // There is at least one entry: an empty or missing words array becomes the single word
        // wait.
        floodWords = new String[Math.max(1, ws.size())];
        for (int i = 0; i < ws.size(); i++) floodWords[i] = ws.get(i).getAsString();
        if (ws.isEmpty()) floodWords[0] = "wait";
        // A count of 0 or less leaves the swarm empty, and drawFlood then draws nothing.
        int count = (int) num(d, "count", 120);
        floodStart = tick;
        floodDur = Math.max(1, (int) num(d, "dur", 60));
        double curve = num(d, "curve", 1.8);
        float smin = (float) num(d, "scaleMin", 0.8), grow = (float) num(d, "scaleGrow", 3.4);
        float rollMax = (float) num(d, "roll", 40);
        floodFrom = color(d, "color", 0xE8E0D8);
        floodTo = color(d, "colorEnd", 0xFFFFFF);
        floodHeat = (int) num(d, "heat", 80);
        floodVignette = (float) num(d, "vignette", 0.6);
        floodShake = (float) num(d, "shake", 3);
        floodLife = (int) num(d, "life", 0); // 0 = restano. >0: si spengono da sole.
        float hole = (float) num(d, "hole", 0); // lo sciame è una ciambella: evita l'oggetto al centro
        // The seed defaults to 7, so swarms that give no seed share a layout.
        Random r = new Random((long) num(d, "seed", 7));

        words.clear();
        for (int i = 0; i < count; i++) {
            // Birth time is floodStart + floodDur × f^curve. With dur 60 and curve 1.8 the middle
            // word (f 0.5) is born after about 17 ticks, so births crowd at the start and thin
            // out. Scale is scaleMin plus a random share of 1.2 + scaleGrow × f, up to about 5.4
            // for the last words with defaults, and tilt is within ±roll/2 degrees.
            float f = (float) i / count; // 0 alla prima, vicino a 1 all'ultima
            float x, y; int tries = 0;   // non nascono da un centro: pioggia a tutto schermo
            // A point inside the hole is drawn again, up to 20 times, after which the last draw is
            // kept. The hole is an ellipse centred at (0.5, 0.45) with half-width hole × 0.75 and
            // half-height hole, in screen fractions.
            do { x = r.nextFloat(); y = r.nextFloat(); }
            while (hole > 0 && tries++ < 20
                    && Math.pow((x - 0.5) / (hole * 0.75), 2) + Math.pow((y - 0.45) / hole, 2) < 1);
            // data[]: quando nasce, x, y (frazioni dello schermo), scala, tilt, parola
            words.add(new float[]{
                    (float) (floodStart + floodDur * Math.pow(f, curve)), // quando nasce
                    x, y,
                    smin + r.nextFloat() * (1.2f + grow * f),             // le ultime sono più grandi
                    (r.nextFloat() - 0.5f) * rollMax,
                    r.nextInt(floodWords.length)
            });
        }
    }

    /**
     * bars, fade and dim share one shape: progress (tick + partial − start) / duration, eased by
     * inOutSine, lerps from the from value to the to value.
     */
    private static float bars(float partial) {
        return Mth.m_14179_((float) CinemaMath.ease("inOutSine", (tick + partial - barsAt) / barsDur), barsFrom, barsTo);
    }

    private static float fade(float partial) {
        return Mth.m_14179_((float) CinemaMath.ease("inOutSine", (tick + partial - fadeAt) / fadeDur), fadeFrom, fadeTo);
    }

    private static float dim(float partial) {
        return Mth.m_14179_((float) CinemaMath.ease("inOutSine", (tick + partial - dimAt) / dimDur), dimFrom, dimTo);
    }

    // --- la cinepresa ---

    /** Il frame al tick corrente. null fuori da una scena o senza shot. */
    public static Frame frame(float partial) {
        // The same tick and partial return the previous Frame, so the wall and body tests run once
        // per rendered frame.
        if (script == null) return null;
        if (partial == lastPartial && tick == lastTick && last != null) return last;
        double t = tick + partial;
        // With no shot at this time the camera is released, and the xray flag and inside set are
        // cleared so blocks and bodies draw normally.
        Script.Shot s = script.shotAt(t);
        if (s == null) { xray = false; INSIDE.clear(); return null; }

        // raw is the shot's progress; position, rotation and FOV each run it through their own
        // easing curve.
        double raw = (t - s.at()) / s.dur();
        double kp = CinemaMath.ease(s.easePos(), raw);
        double kr = CinemaMath.ease(s.easeRot(), raw);
        double kf = CinemaMath.ease(s.easeFov(), raw);

        Vec3 pos;
        // With no via points the path is a straight lerp; otherwise from, the via points and to
        // are passed to CinemaMath.catmull as control points.
        if (s.via().isEmpty()) {
            pos = pos(s.from(), partial).m_165921_(pos(s.to(), partial), kp);
        } else {
            double[][] pts = new double[s.via().size() + 2][];
            pts[0] = vec(pos(s.from(), partial));
            for (int i = 0; i < s.via().size(); i++) pts[i + 1] = vec(pos(s.via().get(i), partial));
            pts[pts.length - 1] = vec(pos(s.to(), partial));
            double[] c = CinemaMath.catmull(pts, kp);
            pos = new Vec3(c[0], c[1], c[2]);
        }

        // Walls are handled before bodies, so the head push-out starts from the pulled-in
        // position; rotation comes after both, so the camera aims from where it really ends up.
        pos = clearOfWalls(s, pos, partial);
        pos = clearOfBodies(s, pos, partial);

        float[] ra = rot(s.from(), pos, partial);
        float[] rb = rot(s.to(), pos, partial);
        // Each end of the shot gives its own look; yaw blends through lerpAngle, while pitch and
        // roll blend linearly by kr.
        float yaw = CinemaMath.lerpAngle(ra[0], rb[0], kr);
        float pitch = (float) CinemaMath.lerp(ra[1], rb[1], kr);
        float roll = (float) CinemaMath.lerp(s.rollFrom(), s.rollTo(), kr);

        // Sguardo smussato: insegue il bersaglio secondo lookDiv, al massimo lookMax.
        if (s.lookDiv() > 1f) {
            // A new shot starts the smoothing exactly on target, so the look does not carry over
            // between shots.
            if (smoothShot != s) { smoothShot = s; smoothYaw = yaw; smoothPitch = pitch; smoothT = t; }
            // dt is held between 0 and 3 ticks, so going back in time or a long stall cannot make
            // the follow jump.
            double dt = Math.max(0.0, Math.min(t - smoothT, 3.0));
            smoothT = t;
            // The target yaw passes through CinemaMath.unwrap against the current smoothed yaw
            // before the follow.
            smoothYaw = (float) CinemaMath.follow(smoothYaw, CinemaMath.unwrap(smoothYaw, yaw), s.lookDiv(), s.lookMax(), dt);
            smoothPitch = (float) CinemaMath.follow(smoothPitch, pitch, s.lookDiv(), s.lookMax(), dt);
            yaw = smoothYaw;
            pitch = smoothPitch;
        }

        // Handheld shake: three noise channels with their own seeds and rates, scaled by the
        // shot's shake.
        if (s.shake() > 0) {
            yaw += (float) (CinemaMath.shake(t * 0.9, 1) * s.shake() * 2.5);
            pitch += (float) (CinemaMath.shake(t * 0.9, 7) * s.shake() * 2.0);
            roll += (float) (CinemaMath.shake(t * 0.7, 13) * s.shake() * 2.0);
        }

        // During the entry the shot's position, yaw and pitch blend from the saved view with
        // inOutCubic; roll and FOV are not blended.
        if (entryLen > 0 && t < entryBegin + entryLen) {
            double k = CinemaMath.ease("inOutCubic", (t - entryBegin) / entryLen);
            pos = entryPos.m_165921_(pos, k);
            yaw = CinemaMath.lerpAngle(entryYaw, yaw, k);
            pitch = (float) CinemaMath.lerp(entryPitch, pitch, k);
        }

        // fovFrom below 0 gives -1, which onFov ignores; a negative fovTo holds fovFrom for the
        // whole shot.
        float fov = s.fovFrom() < 0 ? -1
                : (float) CinemaMath.lerp(s.fovFrom(), s.fovTo() < 0 ? s.fovFrom() : s.fovTo(), kf);
        // Pitch is clamped to ±90 only after smoothing, shake and entry have all been added.
        last = new Frame(pos, yaw, Mth.m_14036_(pitch, -90f, 90f), roll, fov, s.firstPerson());
        lastPartial = partial;
        lastTick = tick;
        return last;
    }

    private static double[] vec(Vec3 v) {
        return new double[]{v.f_82479_, v.f_82480_, v.f_82481_};
    }

    /**
     * Resolves a role name to an entity in the client level; null when the name, the level, the
     * mapping or the entity is missing.
     */
    public static Entity role(String name) {
        Minecraft mc = Minecraft.m_91087_();
        if (name == null || mc.f_91073_ == null) return null;
        Integer id = roles.get(name);
        return id == null ? null : mc.f_91073_.m_6815_(id);
    }

    /** Posizione della cinepresa, nel mondo o relativa all'ancora. */
    private static Vec3 pos(Script.Cam c, float partial) {
        // World anchor: right, up and forward are read directly as x, y and z coordinates.
        if ("world".equals(c.anchor())) return new Vec3(c.right(), c.up(), c.forward());

        // If either member of the pair is missing, this falls through to the single-role lookup
        // with the whole name, and that falls back to the player when no role has that name.
        if (isMid(c.anchor())) { // ancora a due: il punto medio
            Entity[] pr = pair(c.anchor());
            if (pr != null) {
                Vec3 pa = pr[0].m_20318_(partial), pb = pr[1].m_20318_(partial);
                // The base is the midpoint of the two, raised by their mean eye height when eye is
                // set.
                Vec3 base = pa.m_82549_(pb).m_82490_(0.5).m_82520_(0, c.eye() ? (pr[0].m_20192_() + pr[1].m_20192_()) * 0.5 : 0, 0);
                // Yaw faces along the line from the first to the second, so the offsets are
                // relative to that line. Example: the second standing due +Z of the first gives
                // yaw 0.
                float yaw = (float) Math.toDegrees(Math.atan2(-(pb.f_82479_ - pa.f_82479_), pb.f_82481_ - pa.f_82481_));
                double[] off = CinemaMath.local(yaw, c.right(), c.up(), c.forward());
                return base.m_82520_(off[0], off[1], off[2]);
            }
        }
        Entity e = role(c.anchor());
        if (e == null) e = Minecraft.m_91087_().f_91074_; // ripiego sul giocatore
        // Offsets are turned into world space around the anchor's body yaw, or around the lock yaw
        // for the locked player.
        Vec3 base = e.m_20318_(partial).m_82520_(0, c.eye() ? e.m_20192_() : 0, 0);
        // La POSIZIONE segue il corpo; lo SGUARDO segue il busto (yBodyRot), che
        //  non vola a ogni sguardo.
        double[] off = CinemaMath.local(yawOf(e, partial), c.right(), c.up(), c.forward());
        return base.m_82520_(off[0], off[1], off[2]);
    }

    /** "mid:a,b" = il punto medio tra i due, ridotti a uno. */
    private static boolean isMid(String name) { return name != null && name.startsWith("mid:"); }

    private static Entity[] pair(String name) {
        // The text after mid: is split on commas; anything but exactly two names, or a missing
        // entity, returns null.
        String[] n = name.substring(4).split(",");
        if (n.length != 2) return null;
        Entity a = role(n[0].trim()), b = role(n[1].trim());
        return (a != null && b != null) ? new Entity[]{a, b} : null;
    }

    /**
     * Returns {yaw, pitch} for one end of a shot: aim at a pair's midpoint, else at a look role's
     * eye, else fixed world angles, else a yaw offset around the anchor.
     */
    private static float[] rot(Script.Cam c, Vec3 from, float partial) {
        if (isMid(c.look())) {
            Entity[] pr = pair(c.look());
            if (pr != null) {
                // The pair's aim point is their midpoint raised by 40% of their mean eye height
                // plus lookUp, lower than a single target's full eye height.
                Vec3 to = pr[0].m_20318_(partial).m_82549_(pr[1].m_20318_(partial)).m_82490_(0.5)
                        .m_82520_(0, (pr[0].m_20192_() + pr[1].m_20192_()) * 0.4 + c.lookUp(), 0);
                return CinemaMath.lookAt(from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_);
            }
        }
        Entity target = role(c.look());
        if (target != null) {
            Vec3 to = target.m_20318_(partial).m_82520_(0, target.m_20192_() + c.lookUp(), 0);
            return CinemaMath.lookAt(from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_);
        }
        if ("world".equals(c.anchor())) return new float[]{c.yaw(), c.pitch()};
        Entity e = role(c.anchor());
        // Yaw is relative to the anchor's body yaw, or to the lock yaw when the anchor entity is
        // missing.
        float base = e == null ? lockYaw : yawOf(e, partial); // senza ancora: lo sguardo bloccato
        return new float[]{base + c.yaw(), c.pitch()};
    }

    /** Lo sguardo da orbitare: del giocatore è quello bloccato, che è quello che lo spettatore vede. */
    private static float yawOf(Entity e, float partial) {
        // A living entity's yaw blends its previous and current body rotation by partial; other
        // entities use their own yaw at this partial tick.
        if (e == Minecraft.m_91087_().f_91074_ && locked()) return lockYaw;
        return e instanceof LivingEntity le ? Mth.m_14189_(partial, le.f_20884_, le.f_20883_) : e.m_5675_(partial);
    }

    /** Quanto avvicinare la telecamera per tenere la scena in quadro. */
    private static float wallScale = 1;
    /** Nessuno spazio tra muro e soggetto: la camera resta dov'è e l'overlay del blocco si nasconde. */
    private static boolean xray;

    /**
     * Reported only while a scene runs, so the flag left over after stop has no effect.
     */
    public static boolean xray() { return script != null && xray; }

    /** Avvicina la camera al soggetto quando un muro si mette in mezzo. */
    private static Vec3 clearOfWalls(Script.Shot s, Vec3 pos, float partial) {
        // Reset first, so the flag reflects only the current frame's test.
        xray = false;
        Minecraft mc = Minecraft.m_91087_();
        // First-person shots and a missing level skip the test and reset the pull-in.
        if (s.firstPerson() || mc.f_91073_ == null) { wallScale = 1; return pos; }
        Entity subject = null; Vec3 focus = null;
        // The subject comes from the end shot's look first, then its anchor; the focus sits at 80%
        // of eye height. For a pair, the first entity is the one excluded from the ray test.
        for (String n : new String[]{s.to().look(), s.to().anchor()}) {
            if (isMid(n)) {                                           // il punto medio tra i due
                Entity[] pr = pair(n);
                if (pr != null) { subject = pr[0];
                    focus = pr[0].m_20318_(partial).m_82549_(pr[1].m_20318_(partial)).m_82490_(0.5)
                            .m_82520_(0, pr[0].m_20192_() * 0.8, 0); break; }
            } else if ((subject = role(n)) != null) {
                focus = subject.m_20318_(partial).m_82520_(0, subject.m_20192_() * 0.8, 0); break;
            }
        }
        if (subject == null || focus == null) { wallScale = 1; return pos; }
        // The ray runs from the focus to the camera and ignores the subject itself.
        Vec3 ray = pos.m_82546_(focus);
        double dist = ray.m_82553_();
        if (dist < 0.5) return pos; // già addosso al soggetto
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(focus, pos, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, subject));
        float want = 1;
        if (hit.m_6662_() != HitResult.Type.MISS) {
            // Example: a camera 5 blocks out with a wall hit 3 from the focus gives free 2.7 and
            // want 0.54; a hit at 1.4 gives free 1.1, below MIN_DIST, so xray.
            double free = focus.m_82554_(hit.m_82450_()) - WALL_GAP;
            if (free >= MIN_DIST) want = (float) (free / dist); // c'è spazio: la camera si avvicina
            else xray = true;                                   // niente spazio: xray
        }
        // La camera si avvicina di scatto e si allontana dolce: nessuno sfarfallio
        wallScale = xray ? 1 : Mth.m_14179_(want < wallScale ? 0.5f : 0.15f, wallScale, want);
        // wallScale moves half the way toward a closer target on each call but only 15% toward a
        // farther one: from 1 with want 0.54 it goes to 0.77, then about 0.65. In xray it is set
        // to 1 and the camera stays where the path puts it.
        if (xray) return pos;                                 // dentro: la macchina resta dove va
        // The camera goes along the original ray, at wallScale of its length from the focus.
        return focus.m_82549_(ray.m_82490_(wallScale));
    }

    /** In xray niente overlay del blocco in cui sta la camera. */
    @SubscribeEvent
    public static void onBlockOverlay(RenderBlockScreenEffectEvent e) {
        // With the camera inside a wall, the in-block screen overlay is cancelled so the scene
        // stays visible.
        if (xray()) e.setCanceled(true);
    }

    /** Corpi in cui sta la camera: non si disegnano. */
    private static final Set<Integer> INSIDE = new HashSet<>();

    /** La camera non entra nella testa dei soggetti: arretra. */
    private static Vec3 clearOfBodies(Script.Shot s, Vec3 pos, float partial) {
        // Pushes the camera out of each named subject's head sphere, then records the entities
        // that still contain it.
        INSIDE.clear();
        Minecraft mc = Minecraft.m_91087_();
        if (s.firstPerson() || mc.f_91073_ == null) return pos;
        for (String n : new String[]{s.to().look(), s.to().anchor()}) {
            // Pair names are skipped here; only single roles push the camera.
            if (n == null || isMid(n)) continue;
            Entity subject = role(n);
            if (subject == null) continue;
            Vec3 eye = subject.m_20299_(partial); // la testa, non i piedi
            // The radius is HEAD_CLEAR plus half the entity width: 0.75 for a width of 0.6.
            double clear = HEAD_CLEAR + subject.m_20205_() * 0.5;
            Vec3 out = pos.m_82546_(eye);
            // Inside the radius the camera moves onto the sphere along the eye-to-camera
            // direction; when it sits at the eye itself, a direction taken from the subject is
            // used instead.
            if (out.m_82553_() < clear)
                pos = eye.m_82549_((out.m_82556_() > 1e-6 ? out.m_82541_() : subject.m_20252_(partial)).m_82490_(clear));
        }
        // I corpi che contengono la camera non si disegnano. Si esclude per ID.
        for (Entity e : mc.f_91073_.m_45933_((Entity) null, new AABB(pos, pos).m_82400_(2.5)))
            if (e.m_20191_().m_82400_(0.1).m_82390_(pos)) INSIDE.add(e.m_19879_());
        return pos;
    }

    /** Non disegna i corpi che contengono la camera. */
    @SubscribeEvent
    public static void onBodyInside(RenderLivingEvent.Pre<?, ?> e) {
        // The inside set is rebuilt with each new frame and matched by entity id, so a body is
        // hidden only while the camera is in it.
        if (script != null && INSIDE.contains(e.getEntity().m_19879_())) e.setCanceled(true);
    }

    // --- fotogramma: gli eventi che decidono cosa vede il giocatore ---

    /** Angoli di camera dal frame. */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles e) {
        // Yaw, pitch and roll replace the computed angles, so mouse look has no effect during a
        // shot; with no shot the vanilla camera stays.
        Frame f = frame((float) e.getPartialTick());
        if (f == null) return;
        e.setYaw(f.yaw());       // assoluti: il mouse non può vincere
        e.setPitch(f.pitch());
        e.setRoll(f.roll());
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov e) {
        Frame f = frame((float) e.getPartialTick());
        // Only a positive FOV overrides the vanilla value.
        if (f != null && f.fov() > 0) e.setFOV(f.fov());
    }

    @SubscribeEvent
    public static void onHud(RenderGuiOverlayEvent.Pre e) {
        if (locked()) e.setCanceled(true); // niente mirino né HUD
    }

    // --- input bloccato ---

    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent e) {
        // Both movement impulses and all six key flags are cleared on each input update, so the
        // player stands still.
        if (!locked()) return;
        Input in = e.getInput();
        in.f_108567_ = 0; in.f_108566_ = 0; // fermo
        in.f_108572_ = false; in.f_108573_ = false; in.f_108571_ = false; in.f_108570_ = false;
        in.f_108569_ = false; in.f_108568_ = false;
    }

    @SubscribeEvent
    public static void onClick(InputEvent.InteractionKeyMappingTriggered e) {
        if (!locked()) return;
        e.setSwingHand(false); // niente colpi né piazzamenti
        e.setCanceled(true);
    }

    // --- mani ---

    /** Niente mano vanilla in scena; in prima persona si disegnano le braccia della posa. */
    @SubscribeEvent
    public static void onHand(RenderHandEvent e) {
        // The vanilla hand is hidden for the whole scene, third-person shots too; the pose arms
        // are drawn only on the main-hand event, so once per frame, and only for first-person
        // shots.
        if (!active()) return;
        e.setCanceled(true);
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        Frame f = frame(e.getPartialTick());
        if (f == null || !f.firstPerson()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // k and t are shared by both arms, so they move and tremble together, with the phase
        // offset applied in drawArm.
        float k = (float) CinemaMath.ease("inOutSine", (tick + e.getPartialTick() - armsAt) / armsDur);
        float t = tick + e.getPartialTick();
        drawArm(e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), mc.f_91074_, HumanoidArm.RIGHT, armRPrev, armR, k, t);
        drawArm(e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), mc.f_91074_, HumanoidArm.LEFT, armLPrev, armL, k, t);
    }

    /** Le pose note per nome. */
    private static float[] armPose(String name) {
        // Named poses return fixed seven-value arrays; any other name, none included, gives a zero
        // pose with up at -1.6, which drawArm treats as lowered and skips.
        float[] v = new float[7];
        switch (name) {
            case "reach" -> { float[] p = {0.129f, -1.097f, 0.263f, 35.96f, 43.41f, 74.02f, 1f}; v = p; }
            case "prop" -> { float[] p = {-0.234f, 0.178f, -0.486f, -56.40f, -6.99f, 45.10f, 0.5f}; v = p; }
            case "guard" -> { float[] p = {1.222f, 0.007f, 0.322f, 5.95f, 95.69f, 31.80f, 0.6f}; v = p; }
            default -> v[1] = -1.6f; // abbassata
        }
        return v;
    }

    /** [right, up, fwd, pitch, yaw, roll, tremore] oppure una posa per nome. */
    private static float[] arm(JsonElement e) {
        // An array fills the first seven values and ignores any extras; with fewer than seven, the
        // rest are 0 and the tremor is 0.6. A string is looked up by name.
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            float[] v = new float[7];
            for (int i = 0; i < Math.min(7, a.size()); i++) v[i] = a.get(i).getAsFloat();
            if (a.size() < 7) v[6] = 0.6f; // tremore predefinito
            return v;
        }
        return armPose(e.getAsString());
    }

    private static float[] blend(float[] a, float[] b, float k) {
        float[] v = new float[7];
        // k is clamped to 0–1, so past the transition the target pose comes back exactly.
        for (int i = 0; i < 7; i++) v[i] = Mth.m_14179_(Mth.m_14036_(k, 0f, 1f), a[i], b[i]);
        return v;
    }

    /** Il modello vero, la texture del giocatore. v[6] = quanto trema: l'oscillazione
     *  vive nel JSON, non nel Java. Due componenti di seno, fasi sfasate tra le mani. */
    private static void drawArm(PoseStack pose, MultiBufferSource buffers, int light,
                                AbstractClientPlayer p, HumanoidArm arm,
                                float[] from, float[] to, float k, float t) {
        // The left arm mirrors the right: the sign f flips the sideways offset, the yaw and the
        // roll.
        float[] v = blend(from, to, k);
        if (v[1] < -1.5f) return; // abbassata: non si disegna
        boolean right = arm == HumanoidArm.RIGHT;
        float f = right ? 1 : -1;
        // The tremor adds two sines, the slower one shifted by 1.7 for the left hand, scaled by
        // v[6]; v[6] of 0.6 gives at most 0.6 × 0.018 ≈ 0.011 of offset.
        float tr = v[6] * (Mth.m_14031_(t * 2.3f + (right ? 0 : 1.7f)) * 0.012f + Mth.m_14031_(t * 5.1f) * 0.006f);
        // The push and pop keep these transforms local to this arm.
        pose.m_85836_();
        // Prima la posa, poi l'offset della mano
        pose.m_252880_(f * v[0] + tr, v[1] + tr * 0.7f, v[2]);
        pose.m_252781_(Axis.f_252436_.m_252977_(f * v[4]));
        pose.m_252781_(Axis.f_252529_.m_252977_(v[3]));
        pose.m_252781_(Axis.f_252403_.m_252977_(f * v[5]));
        // Only the first translate and the three rotations above come from the pose; the fixed
        // moves that follow are the same for every pose.
        pose.m_252880_(f * 0.64f, -0.6f, -0.72f);
        pose.m_252781_(Axis.f_252436_.m_252977_(f * 45));
        pose.m_252880_(f * -1f, 3.6f, 3.5f);
        pose.m_252781_(Axis.f_252403_.m_252977_(f * 120));
        pose.m_252781_(Axis.f_252529_.m_252977_(200));
        pose.m_252781_(Axis.f_252436_.m_252977_(f * -135));
        pose.m_252880_(f * 5.6f, 0, 0);
        // The arm is drawn by the player's own renderer, so it carries the player's skin.
        PlayerRenderer r =
                (PlayerRenderer) Minecraft.m_91087_().m_91290_().m_114382_(p);
        if (right) r.m_117770_(pose, buffers, light, p);
        else r.m_117813_(pose, buffers, light, p);
        pose.m_85849_();
    }

    // --- le didascalie e le barre ---

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post e) {
        // After stop only the exit fade is drawn: black at alpha 255 × exitFade / 12, e.g. 127
        // with 6 ticks left, whatever the scene's fade colour was.
        if (script == null) {
            if (exitFade > 0) { // scena finita a nero: il nero svanisce
                int a = Mth.m_14045_((int) (255f * exitFade / 12f), 0, 255);
                e.getGuiGraphics().m_280509_(0, 0, e.getGuiGraphics().m_280182_(), e.getGuiGraphics().m_280206_(), a << 24);
            }
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = e.getGuiGraphics();
        float pt = e.getPartialTick();
        int w = g.m_280182_(), h = g.m_280206_();
        RenderSystem.enableBlend();

        // Layers paint in this order: swarm, bars, captions, portraits, skip hint, then the fade
        // over everything.
        drawFlood(g, mc, w, h, pt);

        float b = bars(pt);
        // Each bar is barsSize × coverage of the screen height: 0.12 fully on over a 480-pixel
        // screen gives 58 pixels top and bottom.
        int bh = Math.round(h * barsSize * b);
        if (b > 0.001f) {
            g.m_280509_(0, 0, w, bh, 0xFF000000);
            g.m_280509_(0, h - bh, w, h, 0xFF000000);
        }

        // Captions and the hint read bh to stay above the bottom bar.
        for (Line l : lines) drawLine(g, mc, l, w, h, bh, pt);
        drawPortraits(g, mc, w, h, pt);

        // Suggerimento per saltare la scena.
        if (script.skippable && tick >= 30 && skipAt < 0 && fade(pt) < 0.3f) {
            // The hint shows under the same conditions as onKey, only while the fade is below 0.3,
            // right-aligned 8 pixels from the edge.
            String hint = Component.m_237115_("key.jump").getString() + " >>";
            g.m_280056_(mc.f_91062_, hint, w - mc.f_91062_.m_92895_(hint) - 8, h - bh - 14, 0x99FFFFFF, false);
        }

        // Fade alpha is clamped to 0–255 and combined with the 24-bit colour.
        float f = fade(pt);
        if (f > 0.001f)
            g.m_280509_(0, 0, w, h, (Mth.m_14045_((int) (f * 255), 0, 255) << 24) | fadeColor);
        RenderSystem.disableBlend();
    }

    /** "@ruolo" diventa il nome dell'entità, il resto resta com'è. */
    private static String who(String raw) {
        // A name starting with @ becomes the entity's display name, or null when the role is
        // missing, which draws the caption without a speaker.
        if (raw == null || !raw.startsWith("@")) return raw;
        Entity e = role(raw.substring(1));
        return e == null ? null : e.m_7755_().getString();
    }

    private static void drawLine(GuiGraphics g, Minecraft mc, Line l, int w, int h, int bh, float pt) {
        // The characters shown grow with age × speed: speed 1.2 at age 10 shows 12. Speed 50 or
        // more adds the whole length, so the line appears at once.
        float age = tick + pt - l.at();
        if (age < 0 || age > l.dur()) return;
        int shown = Math.min(l.text().length(), (int) (age * l.speed())
                + (l.speed() >= 50 ? l.text().length() : 0)); // velocità >= 50: tutto subito
        // Alpha falls over the last 10 ticks of dur: 5 ticks left gives 0.5, alpha 127; at 8 or
        // below the line is skipped.
        float out = Math.min(1f, (l.dur() - age) / 10f);
        int a = Mth.m_14045_((int) (255f * out), 0, 255);
        if (a <= 8 || shown <= 0) return;

        Component line = l.who() == null
                ? Component.m_237113_(l.text().substring(0, shown))
                : Component.m_237119_().m_7220_(Component.m_237113_(l.who() + ": ").m_130938_(s -> s.m_178520_(0xC8143C)))
                .m_7220_(Component.m_237113_(l.text().substring(0, shown)));
        // y is a screen fraction, or 22 pixels above the bottom bar when negative; the line is
        // kept at least 8 pixels from the top.
        float y = l.y() >= 0 ? h * l.y() : h - bh - 22;
        g.m_280168_().m_85836_();
        float sx = l.shake() > 0 ? (float) CinemaMath.shake((tick + pt) * 3.1, 3) * l.shake() : 0;
        float sy = l.shake() > 0 ? (float) CinemaMath.shake((tick + pt) * 2.7, 9) * l.shake() : 0;
        g.m_280168_().m_252880_(w / 2f + sx, Math.max(8f, y) + sy, 0);
        g.m_280168_().m_85841_(l.scale(), l.scale(), 1f);

        // With an effect, speaker and body are drawn separately, so TextFx animates only the body
        // while the two stay centred as one line.
        if (l.fx() != null) { // con effetto: nome e corpo disegnati a parte
            String who = l.who() == null ? "" : l.who() + ": ";
            String body = l.text().substring(0, shown);
            float left = -(mc.f_91062_.m_92895_(who) + mc.f_91062_.m_92895_(body)) / 2f;
            if (!who.isEmpty()) g.m_280056_(mc.f_91062_, who, Math.round(left), -4, (a << 24) | 0xC8143C, true);
            TextFx.draw(g, mc.f_91062_, body, left + mc.f_91062_.m_92895_(who), -4f,
                    (a << 24) | l.color(), l.fx(), tick + pt);
        } else {
            g.m_280614_(mc.f_91062_, line, -mc.f_91062_.m_92852_(line) / 2, -4, (a << 24) | l.color(), true);
        }
        g.m_280168_().m_85849_();
    }

    /** Ritratti dei ruoli a schermo. */
    private static void drawPortraits(GuiGraphics g, Minecraft mc, int w, int h, float pt) {
        // A portrait is skipped outside its time window, or when its role is not a living entity.
        for (Portrait p : portraits) {
            float age = tick + pt - p.at();
            if (age < 0 || age > p.dur()) continue;
            Entity en = role(p.role());
            if (!(en instanceof LivingEntity le)) continue;
            // Vertical offset: slide starts up to 2.2 × size lower (154 pixels for size 70) and
            // eases up over 10 ticks; bounce hops for 14 ticks with shrinking height; other anims
            // have none. In the last 8 ticks the portrait slides down by the same distance.
            float in = (float) CinemaMath.ease("outCubic", age / 10f);
            float out = Math.min(1f, (p.dur() - age) / 8f);
            float f = switch (p.anim()) {
                case "slide" -> (1 - in) * p.size() * 2.2f; // entra scivolando
                case "bounce" -> // rimbalzi che si smorzano
                        (float) (Math.abs(Math.sin(Math.min(age, 14f) * 0.45f)) * (1 - Math.min(age, 14f) / 14f) * p.size() * 0.35f);
                default -> 0f;
            };
            f += (1 - out) * p.size() * 2.2f; // esce scivolando giù
            // The entity is drawn at (x × w, y × h + offset) with the portrait's size.
            InventoryScreen.m_274545_(g,
                    (int) (p.x() * w), (int) (p.y() * h + f),
                    p.size(), w / 2f, h * 0.4f, le);
        }
    }

    private static void drawFlood(GuiGraphics g, Minecraft mc, int w, int h, float pt) {
        if (words.isEmpty()) return;
        float t = tick + pt;
        // p is the swarm's birth-window progress, clamped to 0–1; it scales the vignette and the
        // shake.
        float p = Mth.m_14036_((t - floodStart) / floodDur, 0f, 1f); // avanzamento della comparsa
        float dim = dim(pt);

        if (floodVignette > 0) { // vignetta sopra e sotto
            // Vignette alpha reaches vignette × 235 and the band grows from 18% to 50% of the
            // smaller screen side; vignette 0.6 at p 1 gives alpha 141.
            int a = (int) (p * floodVignette * 235) << 24;
            int band = (int) (Math.min(w, h) * (0.18f + 0.32f * p));
            g.m_280024_(0, 0, w, band, a, 0);
            g.m_280024_(0, h - band, w, h, 0, a);
        }

        g.m_280168_().m_85836_();
        // The shake moves the whole swarm together, growing with p.
        if (floodShake > 0) {
            float amp = floodShake * p;
            g.m_280168_().m_85837_(CinemaMath.shake(t * 4.1, 2) * amp, CinemaMath.shake(t * 3.7, 5) * amp, 0);
        }

        for (float[] wd : words) {
            float age = t - wd[0];
            if (age <= 0) continue;
            // Each word fades in over 8 ticks after birth, scaled by dim; with a life set it also
            // fades out over the 12 ticks before its age reaches life.
            float alpha = Mth.m_14036_(age / 8f, 0f, 1f) * dim;
            if (floodLife > 0) // si spengono dopo life tick
                alpha *= Mth.m_14036_((floodLife - age) / 12f, 0f, 1f);
            if (alpha < 0.02f) continue;
            // Colour moves channel by channel from color to colorEnd over heat ticks of age.
            float heat = Mth.m_14036_(age / floodHeat, 0f, 1f); // da color a colorEnd
            int r = (int) Mth.m_14179_(heat, floodFrom >> 16 & 0xff, floodTo >> 16 & 0xff);
            int gg = (int) Mth.m_14179_(heat, floodFrom >> 8 & 0xff, floodTo >> 8 & 0xff);
            int bl = (int) Mth.m_14179_(heat, floodFrom & 0xff, floodTo & 0xff);
            // The modulo keeps the stored index inside the vocabulary.
            String text = floodWords[(int) wd[5] % floodWords.length];

            g.m_280168_().m_85836_();
            // Each word is moved to its screen fraction, then tilted and scaled around its own
            // centre.
            g.m_280168_().m_252880_(wd[1] * w, wd[2] * h, 0);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(wd[4]));
            g.m_280168_().m_85841_(wd[3], wd[3], 1f);
            g.m_280056_(mc.f_91062_, text, -mc.f_91062_.m_92895_(text) / 2, -4,
                    ((int) (alpha * 255) << 24) | r << 16 | gg << 8 | bl, true);
            g.m_280168_().m_85849_();
        }
        g.m_280168_().m_85849_();
    }

    // --- lettura JSON, tollerante ---

    private static double num(JsonObject o, String k, double def) {
        // num, str and bool return the default unless the key holds a JSON primitive, so null,
        // arrays and objects all fall back.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : def;
    }

    private static String str(JsonObject o, String k, String def) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def;
    }

    private static boolean bool(JsonObject o, String k, boolean def) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : def;
    }

    /**
     * Hex with or without #, masked to 24 bits: #FF8800 gives 0xFF8800, an eight-digit value loses
     * its top byte, and a string that is not hex gives the default.
     */
    private static int color(JsonObject o, String k, int def) {
        String s = str(o, k, null);
        if (s == null) return def;
        try {
            return Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16) & 0xFFFFFF;
        } catch (NumberFormatException bad) {
            return def;
        }
    }
}
