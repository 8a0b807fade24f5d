/*
 * Draws a scripted first-person scene on the client: a box held in view, a lid that opens and can
 * be thrown away, spline threads that pour toward the chest, particles, and a full-screen witch
 * frame with edge streaks. Timeline signals reach signal(), which stores each animation as a start
 * tick, a duration and an easing curve. onTick counts the ticks those stamps are measured against
 * and ends the scene. onHand and onGui then sample that shared static state with the partial tick
 * on every frame. prepare() must reset the state before a scene, and signal() calls it when no
 * scene is running.
 */
package com.alvevo.authcore.client.box;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.authcore.api.AutoLogs;
import com.alvevo.authcore.cinema.CinemaMath;
import com.alvevo.authcore.cinema.client.CinemaClient;
import com.alvevo.authcore.client.CameraFx;
import com.alvevo.authcore.client.fx.CoreFx;
import com.alvevo.authcore.voxel.common.VoxelParticles;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * La scena del Box: la scatola in mano al giocatore, il coperchio che si apre e
 * vola via, i filamenti che ne escono, il miasma e l'impact frame della strega
 * legata all'authority. Pilotata dai segnali {@code reauthcore:box} della timeline.
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class BoxScene {

    /** Il segnale che pilota la scena (campo {@code do}: pose, lid, spill, …). */
    public static final String SIGNAL = "reauthcore:box";

    /**
     * Plain-text mesh read once by load(): "p name" starts a part, "h y z" sets the hinge, "v"
     * gives six floats per vertex (position then normal), and "f" gives three vertex indices
     * counted from the start of the current part.
     */
    private static final ResourceLocation MESH = new ResourceLocation("reauthcore", "models/witch_box.mesh");
    private static final ResourceLocation HEART = new ResourceLocation("returnbydeath", "witch_heartbeat");

    /** Scala della mesh nello spazio di vista. */
    private static final float SIZE = 0.24f;

    /** {@code x, y, z, rotX, rotY, rotZ}: in tasca, in mano, guardata da vicino,
     *  rovesciata, lasciata cadere. */
    private static final float[] POCKET = {0.34f, -0.95f, -0.42f, 25, -35, 20};
    /**
     * boxMatrix reads each pose by index: 0–2 are view-space offsets, and 3–5 are degrees about X,
     * Y and Z, with the Y rotation applied first.
     */
    private static final float[] HOLD = {0.00f, -0.30f, -0.58f, 16, -8, 0};
    private static final float[] LOOK = {0.00f, -0.24f, -0.47f, 44, 0, 0};
    private static final float[] POUR = {0.00f, -0.14f, -0.50f, 110, 0, 0};
    private static final float[] DROP = {0.06f, -1.25f, -0.40f, 200, 25, 40};

    /**
     * BLACK tints the base and the lid, and GOLD tints the seal part.
     */
    private static final float[] BLACK = {0.10f, 0.10f, 0.12f};
    private static final float[] GOLD = {0.85f, 0.66f, 0.22f};
    // Filamenti: colore di base, rim di Fresnel e bagliore sull'orlo.
    private static final float[] CORE = {0.13f, 0.06f, 0.27f};
    private static final float[] RIM = {0.32f, 0.07f, 0.73f};
    private static final float[] GLOW = {0.48f, 0.19f, 1.00f};

    // Schiarimento dei vertici interni della base mentre il coperchio è aperto.
    private static final float[] INSIDE_GLOW = {0.05f, 0.015f, 0.10f};

    /**
     * Filled by keep() while load() runs; base being non-null is what load() checks to skip
     * reading again.
     */
    private static Mesh base, lid, seal;
    /**
     * Lid pivot in mesh units from the "h" line; onHand rotates the lid about the X axis through
     * (0, hingeY, hingeZ).
     */
    private static float hingeY, hingeZ;
    /**
     * Set when reading fails or a part is missing, so that later load() calls with base still null
     * return false without reading the resource again.
     */
    private static boolean meshFailed;

    /**
     * Gates every event handler; cleared only by stop().
     */
    private static boolean running;
    /**
     * Client ticks since prepare(); every *At stamp below is a value of this counter.
     */
    private static int tick;
    private static String witch = "THE WITCH", sinName = "";
    /**
     * Packed 0xRRGGBB that witchFrame splits into channels for the backdrop, art and accent tints.
     */
    private static int sinRgb = 0x9B4DFF;
    /**
     * Chosen per scene by prepare(); when false, the art shakes, a red ghost copy is drawn, and
     * the fallback name jitters.
     */
    private static boolean fit = true;

    /**
     * One pose tween: poseNow blends poseFrom into poseTo over poseDur ticks starting at poseAt,
     * shaped by poseEase.
     */
    private static float[] poseFrom = POCKET, poseTo = POCKET;
    private static int poseAt, poseDur = 1;
    private static String poseEase = "inOutSine";

    /**
     * Lid opening angle in degrees, tweened the same way as the pose.
     */
    private static float lidFrom, lidTo;
    private static int lidAt, lidDur = 1;
    private static String lidEase = "inOutSine";

    /**
     * A negative spillAt means no spill yet, so spillNow returns 0; spillDur is how many ticks the
     * threads take to leave the box.
     */
    private static int spillAt = -1, spillDur = 1;
    private static float tremble;                   // ampiezza del tremolo
    private static String miasmaFrom = "box";
    /**
     * Particles spawned per client tick; 0 turns the miasma off.
     */
    private static int miasmaRate;

    /**
     * The impact frame and the streaks are each shown while witchAt ≤ tick < witchAt + witchDur,
     * or the streak equivalents.
     */
    private static int witchAt = -100, witchDur;
    private static int streakAt = -100, streakDur;

    /** Tick del lancio del coperchio (-1: nessun lancio). */
    private static int throwAt = -1;
    /**
     * Lid matrix frozen on the first frame at or after the throw tick, so the flight starts from
     * where the lid was and no longer follows the hand.
     */
    private static Matrix4f throwBase;
    private static final int THROW_TICKS = 9;
    /**
     * Timestamp of the previous GUI frame in nanoseconds; 0 means there is none yet, so the first
     * frame of a scene is never reported as slow.
     */
    private static long lastFrameNs;

    private BoxScene() {}

    /**
     * Must be called once so that timeline signals named SIGNAL reach signal().
     */
    public static void register() {
        CinemaClient.on(SIGNAL, BoxScene::signal);
    }

    /** Arma la scena. {@code authority} è l'id di un'authority; da lì vengono
     *  il nome della strega e il colore. */
    public static void prepare(String authority, boolean fit) {
        // When no authority is found, the raw id string is matched instead, the sin name stays
        // empty and the colour falls back to the default.
        Authority a = AuthorityRegistry.get(ResourceLocation.m_135820_(authority));
        witch = witchOf(a == null ? authority : a.id().toString());
        sinName = a == null ? "" : Component.m_237115_(a.nameKey()).getString();
        Integer col = a == null ? null : a.colour().m_126665_();
        sinRgb = col == null ? 0x9B4DFF : col;
        // This override runs after the authority colour is read, so PANDORA always uses this
        // colour.
        if (witch.equals("PANDORA")) sinRgb = 0x71A6D3;
        BoxScene.fit = fit;
        // Resets every tween to a still pocket pose with a closed lid, no spill and no throw, with
        // a small default tremble and no particles.
        running = true;
        tick = 0;
        poseFrom = poseTo = POCKET;
        poseAt = 0;
        poseDur = 1;
        lidTo = lidFrom = 0;
        lidAt = 0;
        lidDur = 1;
        spillAt = -1;
        tremble = 0.3f;
        miasmaRate = 0;
        witchAt = -100;
        streakAt = -100;
        // Re-armed so the impact-frame log line is written once per scene.
        artLogged = false;
        throwAt = -1;
        throwBase = null;
        lastFrameNs = 0;
        AutoLogs.info(ReAuthCore.LOGGER, "[Box] scena: {} ({}), {}, arte per la Strega: {}",
                witch, authority, fit ? "fit" : "unfit", artCount(witch));
    }

    /** L'id dell'authority → il nome della strega, in base al peccato che contiene. */
    static String witchOf(String authority) {
        // Checks run in this order and the first substring found wins, so an id containing two of
        // these words maps to the earlier one.
        String a = authority.toLowerCase(Locale.ROOT);
        if (a.contains("sloth")) return "SEKHMET";
        if (a.contains("greed")) return "ECHIDNA";
        if (a.contains("lust")) return "CARMILLA";
        if (a.contains("wrath")) return "MINERVA";
        if (a.contains("glutton")) return "DAPHNE";
        if (a.contains("pride")) return "TYPHON";
        if (a.contains("envy")) return "SATELLA";
        if (a.contains("vainglory")) return "PANDORA";
        return "THE WITCH";
    }

    private static void signal(JsonObject d) {
        // A signal that arrives with no scene running starts a default one with an empty authority
        // and fit mode.
        if (!running) prepare("", true);
        String action = d.has("do") ? d.get("do").getAsString() : "";
        // At least 1, because poseNow, lidNow and spillNow divide by their duration; a missing
        // "dur" means 10 ticks.
        int dur = Math.max(1, d.has("dur") ? d.get("dur").getAsInt() : 10);
        String ease = d.has("ease") ? d.get("ease").getAsString() : "inOutSine";
        switch (action) {
            case "pose" -> {
                // The new tween starts from the pose sampled now, so retargeting mid-move does not
                // jump.
                poseFrom = poseNow(0);
                // Any pose name not listed here, including a missing one, selects HOLD.
                poseTo = switch (d.has("pose") ? d.get("pose").getAsString() : "hold") {
                    case "pocket" -> POCKET;
                    case "look" -> LOOK;
                    case "pour" -> POUR;
                    case "drop" -> DROP;
                    default -> HOLD;
                };
                poseAt = tick;
                poseDur = dur;
                poseEase = ease;
            }
            case "lid" -> {
                lidFrom = lidNow(0);
                // Target angle in degrees, 110 when absent; like the pose, the lid tween starts
                // from its current angle.
                lidTo = d.has("to") ? d.get("to").getAsFloat() : 110f;
                lidAt = tick;
                lidDur = dur;
                lidEase = ease;
            }
            case "spill" -> {
                spillAt = tick;
                spillDur = dur;
            }
            // Scales both the shake offsets and the roll in boxMatrix; 0 holds the box still.
            case "tremble" -> tremble = d.has("amp") ? d.get("amp").getAsFloat() : 1f;
            case "miasma" -> {
                miasmaFrom = d.has("from") ? d.get("from").getAsString() : "box";
                // Defaults to 2 particles per tick; sending a rate of 0 stops spawning.
                miasmaRate = d.has("rate") ? d.get("rate").getAsInt() : 2;
            }
            case "witch" -> {
                witchAt = tick;
                witchDur = dur;
                AutoLogs.info(ReAuthCore.LOGGER, "[Box] segnale witch al tick {} per {} tick",
                        tick, dur);
            }
            // Only stamps the tick; lidFlight captures the starting matrix on the next frame that
            // draws the lid.
            case "throw" -> throwAt = tick;
            case "streaks" -> {
                streakAt = tick;
                streakDur = dur;
            }
            // Ends the scene at once, before the timeline-inactive check in onTick would.
            case "end" -> stop();
            // Unknown actions only log a warning and change no state.
            default -> ReAuthCore.LOGGER.warn("[Box] segnale \"{}\" sconosciuto", action);
        }
    }

    /** Il tempo lo dà la timeline: finita quella, la scena si chiude da sola. */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // Runs once per client tick, after the tick's own work, and does nothing while no scene is
        // active.
        if (e.phase != TickEvent.Phase.END || !running) return;
        // The scene also stops when the world or the player is gone.
        Minecraft mc = Minecraft.m_91087_();
        // I primi 5 tick girano anche se la timeline non è ancora attiva.
        if (mc.f_91073_ == null || mc.f_91074_ == null
                || (tick > 5 && !CinemaClient.active())) {
            stop();
            return;
        }
        // Signals that arrive during this tick stamp their tweens with the new value.
        tick++;
        // Warm-up runs once, on the third tick of the scene.
        if (tick == 3) warmUp(mc);
        if (miasmaRate > 0) spawnMiasma(mc);
    }

    private static void stop() {
        running = false;
        Minecraft.m_91087_().m_91106_().m_120386_(HEART, null);
    }

    /** Flash breve, telecamera ferma per un tick e precaricamento dell'arte. */
    private static void warmUp(Minecraft mc) {
        // The art textures are requested here so the impact frame does not stall on first use;
        // artCount limits the loop to the frames that exist.
        CoreFx.flash(0, 0.003f, 3);
        CameraFx.freeze(1);
        // Le texture della strega si caricano ora, prima dell'impact frame.
        for (int i = 0; i < artCount(witch); i++) mc.m_91097_().m_174784_(art(witch, i));
    }

    // --- pose e coperchio animati a easing ----------------------------------

    private static float[] poseNow(float pt) {
        // Example: with poseAt = 20, poseDur = 10, tick = 25 and pt = 0.5, the raw progress is
        // 0.55 before the easing curve is applied; each of the six values is then interpolated
        // with the same k.
        float k = (float) CinemaMath.ease(poseEase, Mth.m_14036_((tick + pt - poseAt) / poseDur, 0, 1));
        float[] r = new float[6];
        for (int i = 0; i < 6; i++) r[i] = Mth.m_14179_(k, poseFrom[i], poseTo[i]);
        return r;
    }

    private static float lidNow(float pt) {
        // Same progress scheme as poseNow, giving an angle in degrees between lidFrom and lidTo.
        float k = (float) CinemaMath.ease(lidEase, Mth.m_14036_((tick + pt - lidAt) / lidDur, 0, 1));
        return Mth.m_14179_(k, lidFrom, lidTo);
    }

    private static float spillNow(float pt) {
        // Linear, with no easing: with spillAt = 40 and spillDur = 20, tick 50 gives 0.5.
        return spillAt < 0 ? 0 : Mth.m_14036_((tick + pt - spillAt) / spillDur, 0, 1);
    }

    private static Matrix4f boxMatrix(Matrix4f mvn, float pt) {
        float[] p = poseNow(pt);
        float t = tick + pt;
        float j = tremble;
        // Two sine waves at different rates per axis give an irregular shake; at the default
        // tremble of 0.3 the offset stays within 0.0018 on each axis and the roll within 0.36°.
        float sx = j * (0.004f * Mth.m_14031_(t * 2.7f) + 0.002f * Mth.m_14031_(t * 6.1f));
        float sy = j * (0.004f * Mth.m_14031_(t * 3.3f + 1) + 0.002f * Mth.m_14031_(t * 7.7f));
        float roll = j * 1.2f * Mth.m_14031_(t * 4.1f + 2);
        // Altezza del perno di rotazione, in coordinate di vista.
        float mid = 0.10079999f;
        // Translating up by mid, rotating and translating back makes the box turn about a point
        // mid above its origin; the mesh is scaled last, so pose offsets are in view units, not
        // mesh units.
        return new Matrix4f(mvn).translate(p[0] + sx, p[1] + sy + mid, p[2])
                .rotateY((float) Math.toRadians(p[4]))
                .rotateX((float) Math.toRadians(p[3] + roll * 0.5f))
                .rotateZ((float) Math.toRadians(p[5] + roll))
                .translate(0, -mid, 0)
                .scale(SIZE);
    }

    /**
     * LOW priority with receiveCanceled means the box is still drawn when another handler has
     * cancelled the hand render.
     */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onHand(RenderHandEvent e) {
        // Draws only once per frame, on the main-hand event, and only once the mesh has loaded.
        if (!running || e.getHand() != InteractionHand.MAIN_HAND || !load()) return;
        float pt = e.getPartialTick();
        Matrix4f mvn = e.getPoseStack().m_85850_().m_252922_();
        Matrix4f box = boxMatrix(mvn, pt);
        // inside rises from 0 to 1 as the lid opens from 0 to 60 degrees and is scaled down by
        // spill progress; for example, 30 degrees with no spill gives 0.5.
        float amt = lidNow(pt);
        // L'interno si schiarisce col coperchio aperto e si spegne con lo spill.
        float inside = Mth.m_14036_(amt / 60f, 0, 1) * (1 - spillNow(pt));
        // Rotates the lid by −amt degrees about an X axis through the hinge point, in the box's
        // mesh space.
        Matrix4f lidM = new Matrix4f(box)
                .translate(0, hingeY, hingeZ)
                .rotateX((float) Math.toRadians(-amt))
                .translate(0, -hingeY, -hingeZ);
        // The base, lid, seal and threads all go into one buffer of this render type.
        VertexConsumer vc = e.getMultiBufferSource().m_6299_(RenderType.m_269166_());
        draw(vc, base, box, BLACK, inside);
        // A null result means the thrown lid has left view, and then neither the lid nor the seal
        // is drawn.
        Matrix4f lidFly = lidFlight(lidM, pt);
        if (lidFly != null) {
            draw(vc, lid, lidFly, BLACK, 0);
            draw(vc, seal, lidFly, GOLD, 0);
        }
        // Threads are drawn while the spill is unfinished and either the lid is open more than 2
        // degrees or a spill has started.
        if (spillNow(pt) < 1 && (amt > 2 || spillAt >= 0)) coils(vc, box, mvn, pt);
    }

    /** Il coperchio lanciato via: traiettoria parabolica dal tick del lancio;
     *  {@code null} quando è ormai sparito. */
    private static Matrix4f lidFlight(Matrix4f onHinge, float pt) {
        // Until the throw, the lid stays on its hinge matrix.
        if (throwAt < 0 || tick < throwAt) return onHinge;
        if (throwBase == null) throwBase = new Matrix4f(onHinge);
        // Flight progress is 1 after THROW_TICKS ticks; the lid disappears at 1.15, about 10.35
        // ticks after the throw.
        float p = (tick + pt - throwAt) / (float) THROW_TICKS;
        if (p >= 1.15f) return null; // fuori quadro
        Vector3f c = throwBase.transformPosition(new Vector3f(0, 0.35f, 0.25f)); // centro di rotazione
        // Spins the frozen lid about the point c and moves it along a parabola: at p = 1 it has
        // shifted −0.3 in x, fallen 1.5 and moved 0.12 in z.
        return new Matrix4f()
                .translate(c.x - 0.3f * p, c.y - 1.5f * p * p, c.z + 0.12f * p)
                .rotateZ((float) Math.toRadians(-230 * p))
                .rotateX((float) Math.toRadians(140 * p))
                .translate(-c.x, -c.y, -c.z)
                .mul(throwBase);
    }

    /** Disegna una mesh ombreggiata col colore dato; {@code glow} schiarisce
     *  i vertici interni. */
    private static void draw(VertexConsumer vc, Mesh m, Matrix4f mat, float[] rgb, float glow) {
        Vector3f p = new Vector3f(), n = new Vector3f();
        // Each vertex is transformed and shaded once into these arrays, then reused by every
        // triangle that indexes it.
        float[][] pos = new float[m.count][], col = new float[m.count][];
        for (int i = 0; i < m.count; i++) {
            mat.transformPosition(p.set(m.v[i * 6], m.v[i * 6 + 1], m.v[i * 6 + 2]));
            mat.transformDirection(n.set(m.v[i * 6 + 3], m.v[i * 6 + 4], m.v[i * 6 + 5])).normalize();
            float[] s = shade(rgb, p, n);
            // Only vertices that inside() accepts are brightened, by INSIDE_GLOW scaled by glow
            // and capped at 1.
            if (glow > 0 && inside(m.v, i)) for (int k = 0; k < 3; k++) s[k] = Math.min(1, s[k] + INSIDE_GLOW[k] * glow);
            pos[i] = new float[]{p.x, p.y, p.z};
            col[i] = s;
        }
        // tris holds index triples, so each pass through this loop emits one triangle.
        for (int t = 0; t < m.tris.length; t += 3) {
            int a = m.tris[t], b = m.tris[t + 1], c = m.tris[t + 2];
            put(vc, pos[a], col[a]);
            put(vc, pos[b], col[b]);
            put(vc, pos[c], col[c]);
            // Repeating the third vertex fills the fourth corner of a quad with zero area.
            put(vc, pos[c], col[c]); // degenere: la RenderType è a quad
        }
    }

    private static boolean inside(float[] v, int i) {
        float x = v[i * 6], yy = v[i * 6 + 1], z = v[i * 6 + 2], nx = v[i * 6 + 3], ny = v[i * 6 + 4], nz = v[i * 6 + 5];
        // Uses mesh-space coordinates: vertices below 0.09 or beyond 0.47 from the centre in x or
        // z are never inside.
        if (yy < 0.09f || Math.abs(x) > 0.47f || Math.abs(z) > 0.47f) return false;
        // Accepts floor vertices facing up below 0.20, or walls whose normal points toward the
        // vertical axis; for example, x = 0.4, z = 0 and nx = −1 gives 0.4 > 0.12.
        return (ny > 0.9f && yy < 0.20f) || (nx * -x + nz * -z > 0.12f);
    }

    /** Lambert con luce ambiente più un riflesso speculare. */
    private static float[] shade(float[] rgb, Vector3f p, Vector3f n) {
        // The view direction points from the vertex to the origin, which is where the eye sits in
        // the space these positions are in.
        Vector3f view = new Vector3f(p).negate().normalize();
        // Normals are flipped toward the viewer, so both sides of a face are lit the same way.
        if (n.dot(view) < 0) n.negate();
        Vector3f light = new Vector3f(-0.35f, 0.8f, 0.5f).normalize();
        float d = Math.max(0, n.dot(light));
        // Blinn–Phong highlight: the normal is compared with the half vector between the light and
        // the view, raised to the 24th power and scaled by 0.55.
        float spec = (float) Math.pow(Math.max(0, n.dot(new Vector3f(light).add(view).normalize())), 24) * 0.55f;
        // Ambient 0.35 plus up to 0.75 diffuse; BLACK fully lit gives 0.11 per channel before the
        // highlight is added.
        return new float[]{
                Math.min(1, rgb[0] * (0.35f + 0.75f * d) + spec),
                Math.min(1, rgb[1] * (0.35f + 0.75f * d) + spec),
                Math.min(1, rgb[2] * (0.35f + 0.75f * d) + spec)
        };
    }

    private static void put(VertexConsumer vc, float[] p, float[] c) {
        // Writes one vertex from p and c with alpha fixed at 1.
        vc.m_5483_(p[0], p[1], p[2]).m_85950_(c[0], c[1], c[2], 1f).m_5752_();
    }

    // --- i filamenti: nodi che si srotolano -----------------------------------
    // Quattordici fili con seme fisso; durante lo spill si riversano verso il petto.

    private static final int COILS = 14, KNOTS = 6;
    private static final float[][][] KNOT = new float[COILS][KNOTS][];
    private static final float[] RADIUS = new float[COILS];

    private static final int SEG = 16, RING = 7;
    static {
        // A fixed seed makes the thread layout the same on every run and every scene.
        Random r = new Random(386279L);
        for (int i = 0; i < COILS; i++) {
            // Start knots lie within ±0.32 in x and z and between 0.30 and 0.60 in height, in mesh
            // units.
            float x = (r.nextFloat() - 0.5f) * 0.64f, y = 0.30f + r.nextFloat() * 0.30f,
                  z = (r.nextFloat() - 0.5f) * 0.64f;
            for (int k = 0; k < KNOTS; k++) {
                KNOT[i][k] = new float[]{x, y, z};
                // Random walk between knots, bounded to ±0.34 in x and z and 0.24–0.74 in height;
                // the −0.45 offset tilts each height step slightly upward.
                x = Mth.m_14036_(x + (r.nextFloat() - 0.5f) * 0.42f, -0.34f, 0.34f);
                y = Mth.m_14036_(y + (r.nextFloat() - 0.45f) * 0.20f, 0.24f, 0.74f);
                z = Mth.m_14036_(z + (r.nextFloat() - 0.5f) * 0.42f, -0.34f, 0.34f);
            }
            // Base radius between 0.12 and 0.17; coils() scales it by 0.24 before use.
            RADIUS[i] = 0.12f + r.nextFloat() * 0.05f;
        }
    }

    private static void coils(VertexConsumer vc, Matrix4f box, Matrix4f view, float pt) {
        float t = tick + pt;
        float outside = spillNow(pt);
        // Punto verso cui convergono i fili: il petto del giocatore.
        Vector3f chest = view.transformPosition(new Vector3f(0, -0.95f, 0.05f));
        for (int i = 0; i < COILS; i++) {
            float[][] pts = new float[KNOTS][];
            for (int k = 0; k < KNOTS; k++) {
                float ph = i * 1.3f + k * 1.7f;
                Vector3f q = box.transformPosition(new Vector3f(
                        KNOT[i][k][0] + 0.030f * Mth.m_14031_(t * 0.21f + ph),
                        KNOT[i][k][1] + 0.025f * Mth.m_14031_(t * 0.17f + ph * 1.4f),
                        KNOT[i][k][2] + 0.030f * Mth.m_14089_(t * 0.19f + ph * 0.8f)));
                // Staggered departure: later threads and knots closer to index 0 start later, with
                // the last knot leading; at outside = 0.5, thread 0 gives go = 0.9 at knot 5 and
                // 0.6 at knot 0.
                float go = Mth.m_14036_(outside * 1.8f - i * 0.07f - (KNOTS - 1 - k) * 0.06f, 0, 1);
                // The smoothstep of go eases each knot from its wobbling place in the box toward
                // the chest point.
                q.lerp(chest, go * go * (3 - 2 * go));
                pts[k] = new float[]{q.x, q.y, q.z};
            }
            // Threads thin to half their radius as the spill completes.
            tube(vc, pts, RADIUS[i] * 0.24f * (1 - 0.5f * outside), i, t);
        }
    }

    /** Un filo: curva di Catmull-Rom sui nodi, sezione tonda e chiusa. */
    private static void tube(VertexConsumer vc, float[][] pts, float radius, int idx, float t) {
        // 5 spans of 16 samples plus the end point gives 81 samples along the curve.
        int n = (KNOTS - 1) * SEG + 1;
        Vector3f[] c = new Vector3f[n];
        for (int s = 0; s < n; s++) {
            float u = s / (float) SEG;
            // Capping the span at KNOTS − 2 makes the last sample (u = 5) land at local parameter
            // 1 on the final span, which is exactly the last knot.
            int k = Math.min((int) u, KNOTS - 2);
            // At both ends the missing neighbour knot is replaced by the end knot itself.
            c[s] = catmull(pts[Math.max(0, k - 1)], pts[k], pts[k + 1],
                    pts[Math.min(KNOTS - 1, k + 2)], u - k);
        }
        // Pulsazione lenta, sfasata per filo.
        float pulse = 0.88f + 0.12f * Mth.m_14031_(t * 0.25f + idx);
        // RING + 1 vertices per ring: the last repeats angle 2π, which closes the seam without
        // wrap-around indexing.
        Vector3f[][] ring = new Vector3f[n][RING + 1];
        Vector3f[][] nrm = new Vector3f[n][RING + 1];
        Vector3f ref = new Vector3f(0, 1, 0);
        for (int s = 0; s < n; s++) {
            Vector3f tan = new Vector3f(c[Math.min(n - 1, s + 1)]).sub(c[Math.max(0, s - 1)]).normalize();
            // The frame uses the world Y axis as a reference, or X when the tangent is within
            // about 25° of vertical, to avoid a zero cross product.
            Vector3f side = new Vector3f(tan).cross(Math.abs(tan.dot(ref)) > 0.9f ? new Vector3f(1, 0, 0) : ref).normalize();
            Vector3f up = new Vector3f(side).cross(tan).normalize();
            // The radius profile keeps the ends thinner: sqrt(sin(0.06π)) ≈ 0.43 of full at u = 0
            // and 1, and full radius at u = 0.5.
            float u = (float) s / (n - 1);
            // Raggio che si assottiglia verso le due estremità.
            float r = radius * (float) Math.sqrt(Math.max(0, Math.sin(Math.PI * (0.06 + 0.88 * u))));
            // Ring directions double as outward normals for the Fresnel shading in coil().
            for (int j = 0; j <= RING; j++) {
                double a = Math.PI * 2 * j / RING;
                Vector3f d = new Vector3f(side).mul((float) Math.cos(a)).add(new Vector3f(up).mul((float) Math.sin(a)));
                nrm[s][j] = d;
                ring[s][j] = new Vector3f(d).mul(r).add(c[s]);
            }
        }
        // Each cell between neighbouring rings becomes one quad: 80 × 7 = 560 per thread.
        for (int s = 0; s < n - 1; s++)
            for (int j = 0; j < RING; j++) {
                coil(vc, ring[s][j], nrm[s][j], pulse);
                coil(vc, ring[s + 1][j], nrm[s + 1][j], pulse);
                coil(vc, ring[s + 1][j + 1], nrm[s + 1][j + 1], pulse);
                coil(vc, ring[s][j + 1], nrm[s][j + 1], pulse);
            }
    }

    // Colore dal rim di Fresnel (base al centro, rim al contorno), bagliore sull'orlo
    // più esterno, modulato da {@code pulse}.
    private static void coil(VertexConsumer vc, Vector3f p, Vector3f n, float pulse) {
        Vector3f view = new Vector3f(p).negate().normalize();
        // 0 where the surface faces the viewer and 1 at the silhouette.
        float fres = 1 - Math.abs(n.dot(view));
        float rim = (float) Math.pow(fres, 1.3f);
        float edge = (float) Math.pow(fres, 6);
        // Facing the viewer the colour is CORE times pulse; at the silhouette it is RIM plus 0.6
        // of GLOW, for example red 0.32 + 0.288 = 0.608 before pulse, capped at 1.
        float[] o = new float[3];
        for (int k = 0; k < 3; k++)
            o[k] = Math.min(1, (Mth.m_14179_(rim, CORE[k], RIM[k]) + GLOW[k] * edge * 0.6f) * pulse);
        vc.m_5483_(p.x, p.y, p.z).m_85950_(o[0], o[1], o[2], 1f).m_5752_();
    }

    /**
     * Uniform Catmull–Rom segment from p1 (u = 0) to p2 (u = 1); p0 and p3 only set the tangents.
     */
    private static Vector3f catmull(float[] p0, float[] p1, float[] p2, float[] p3, float u) {
        float u2 = u * u, u3 = u2 * u;
        float[] o = new float[3];
        for (int k = 0; k < 3; k++)
            o[k] = 0.5f * (2 * p1[k] + (p2[k] - p0[k]) * u
                    + (2 * p0[k] - 5 * p1[k] + 4 * p2[k] - p3[k]) * u2
                    + (3 * p1[k] - p0[k] - 3 * p2[k] + p3[k]) * u3);
        return new Vector3f(o[0], o[1], o[2]);
    }

    /** Origine del miasma: dalla scatola, lungo la colata verso il petto, o
     *  attorno al corpo del giocatore. */
    private static void spawnMiasma(Minecraft mc) {
        // Called on every client tick while miasmaRate > 0, spawning miasmaRate particles each
        // time.
        Camera cam = mc.f_91063_.m_109153_();
        RandomSource rnd = mc.f_91073_.f_46441_;
        // Uses the pose one tick ahead of the current one.
        float[] p = poseNow(1);
        for (int i = 0; i < miasmaRate; i++) {
            Vec3 at;
            double vx = 0, vy = 0.01, vz = 0;
            // Any source other than "spill" or "body", including the default "box", spawns just
            // above the box.
            switch (miasmaFrom) {
                case "spill" -> {
                    // A random point on the line from just above the box to a point low and close
                    // in front of the view.
                    float u = rnd.m_188501_();
                    at = fromCamera(cam, Mth.m_14179_(u, p[0], 0),
                            Mth.m_14179_(u, p[1] + 0.10f, -0.90f), Mth.m_14179_(u, p[2], -0.10f));
                }
                case "body" -> {
                    // Anello attorno ai piedi, con una lieve spinta verso il centro.
                    Vec3 ft = mc.f_91074_.m_20182_();
                    // A ring 0.3 to 1.4 blocks from the player position and up to 1.9 high, pushed
                    // inward at 0.012 per tick.
                    double a = rnd.m_188500_() * Math.PI * 2;
                    double d = 0.3 + rnd.m_188500_() * 1.1;
                    at = ft.m_82520_(Math.cos(a) * d, rnd.m_188500_() * 1.9, Math.sin(a) * d);
                    vx = -Math.cos(a) * 0.012;
                    vz = -Math.sin(a) * 0.012;
                }
                // Within ±0.06 of the box in x and z and 0.12 to 0.20 above it.
                default -> at = fromCamera(cam, p[0] + (rnd.m_188501_() - 0.5f) * 0.12f,
                        p[1] + 0.12f + rnd.m_188501_() * 0.08f, p[2] + (rnd.m_188501_() - 0.5f) * 0.12f);
            }
            mc.f_91073_.m_7106_(VoxelParticles.MIASMA.get(),
                    at.f_82479_, at.f_82480_, at.f_82481_, vx, vy, vz);
        }
    }

    private static Vec3 fromCamera(Camera cam, float x, float y, float z) {
        // Weights the three camera vectors by the offsets, negating z and x, and adds the result
        // to the vector from m_90583_, so pose numbers made for the hand view can place particles
        // in the world.
        Vector3f f = cam.m_253058_(), u = cam.m_253028_(), l = cam.m_252775_();
        return cam.m_90583_().m_82520_(
                f.x() * -z + u.x() * y - l.x() * x,
                f.y() * -z + u.y() * y - l.y() * x,
                f.z() * -z + u.z() * y - l.z() * x);
    }

    // --- la strega sullo schermo + le strisce ---------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onGui(RenderGuiEvent.Post e) {
        // The frame-time check only runs during a scene, and lastFrameNs is reset by prepare(), so
        // the gap before a scene is never reported.
        if (!running) return;
        // Segnala i fotogrammi oltre i 60 ms.
        long now = System.nanoTime();
        if (lastFrameNs != 0 && now - lastFrameNs > 60_000_000L)
            AutoLogs.info(ReAuthCore.LOGGER, "[Box] fotogramma lento: {} ms al tick {} (particelle: {})",
                    (now - lastFrameNs) / 1_000_000L, tick,
                    Minecraft.m_91087_().f_91061_.m_107403_());
        lastFrameNs = now;
        // Both overlays are gated by the integer tick only, so they switch on and off on tick
        // boundaries.
        if (tick >= witchAt && tick < witchAt + witchDur) witchFrame(e.getGuiGraphics(), e.getPartialTick());
        if (tick >= streakAt && tick < streakAt + streakDur) streaks(e.getGuiGraphics());
    }

    /** Bande e strisce verticali ai bordi dello schermo, in dissolvenza negli
     *  ultimi 6 tick. */
    private static void streaks(GuiGraphics g) {
        int w = g.m_280182_(), h = g.m_280206_();
        // Full strength until the last 6 ticks, then linear fade; for example, streakDur = 20 and
        // 17 ticks in gives max(0, 17 − 14) = 3 and life = 0.5.
        float life = 1 - Math.max(0, tick - streakAt - (streakDur - 6)) / 6f;
        // Seeding from the tick keeps the pattern still across the frames of one tick and changes
        // it every tick.
        Random r = new Random(tick * 7919L);
        for (int i = 0; i < 3; i++) { // bande rosse
            int bw = 6 + r.nextInt(14);
            // Each red band, 6 to 19 pixels wide, falls within the outer fifth of either the left
            // or the right edge.
            int x = r.nextBoolean() ? r.nextInt(w / 5) : w - r.nextInt(w / 5) - bw;
            g.m_280509_(x, 0, x + bw, h, ((int) (64 * life) << 24) | 0x8A0E1E);
        }
        for (int i = 0; i < 16; i++) { // strisce verticali
            // The product of two uniform values leans toward 0, which places most lines close to
            // the screen edge, within 22% of the width.
            float side = r.nextFloat() * r.nextFloat(); // ammassate ai bordi
            int x = r.nextBoolean() ? (int) (side * w * 0.22f) : w - 1 - (int) (side * w * 0.22f);
            int lw = 1 + r.nextInt(2);
            int rgb = switch (r.nextInt(3)) {
                case 0 -> 0xFFFFFF;
                case 1 -> 0xFFC8E8;
                default -> 0xB488FF;
            };
            // Alpha between 80 and 223 before the fade.
            int a = (int) ((80 + r.nextInt(144)) * life);
            g.m_280509_(x, 0, x + lw, h, (a << 24) | rgb);
        }
    }

    private static final ResourceLocation VIGNETTE = new ResourceLocation("reauthcore", "textures/gui/witch/vignette.png");
    private static final Map<String, Integer> ART = new HashMap<>();
    private static final Map<String, Boolean> ACCENT = new HashMap<>();

    private static ResourceLocation art(String w, int i) {
        return new ResourceLocation("reauthcore", "textures/gui/witch/"
                + w.toLowerCase(Locale.ROOT).replace(' ', '_') + "_" + i + ".png");
    }

    /** Quante tavole {@code <strega>_N} esistono davvero (N contiguo da 0, al
     *  massimo 4); il risultato resta in cache. */
    private static int artCount(String w) {
        // Probes names _0, _1, and so on and stops at the first missing one or at 4, so a gap
        // hides later frames; the count is cached per witch name for the rest of the run.
        return ART.computeIfAbsent(w, k -> {
            int n = 0;
            while (n < 4 && Minecraft.m_91087_().m_91098_().m_213713_(art(k, n)).isPresent()) n++;
            return n;
        });
    }

    /**
     * Smoothstep on the input limited to 0..1: 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    private static void solid(GuiGraphics g, int w, int h, float r, float gg, float b, float a) {
        // Draws a flat-coloured quad over the whole w × h area straight through the tesselator,
        // using the current blend state.
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        buf.m_252986_(m, 0, h, 0).m_85950_(r, gg, b, a).m_5752_();
        buf.m_252986_(m, w, h, 0).m_85950_(r, gg, b, a).m_5752_();
        buf.m_252986_(m, w, 0, 0).m_85950_(r, gg, b, a).m_5752_();
        buf.m_252986_(m, 0, 0, 0).m_85950_(r, gg, b, a).m_5752_();
        // The quad is submitted here, before the next draw call changes the shader or the blend
        // state.
        BufferUploader.m_231202_(buf.m_231175_());
    }

    private static void mask(GuiGraphics g, ResourceLocation tex, float x0, float y0, float dw, float dh,
                              float r, float gg, float b, float a) {
        // Tints the texture through the shader colour.
        RenderSystem.setShaderColor(r, gg, b, a);
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.setShader(GameRenderer::m_172817_);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        buf.m_252986_(m, x0, y0 + dh, 0).m_7421_(0, 1).m_5752_();
        buf.m_252986_(m, x0 + dw, y0 + dh, 0).m_7421_(1, 1).m_5752_();
        buf.m_252986_(m, x0 + dw, y0, 0).m_7421_(1, 0).m_5752_();
        buf.m_252986_(m, x0, y0, 0).m_7421_(0, 0).m_5752_();
        BufferUploader.m_231202_(buf.m_231175_());
        // The shader colour is reset to white afterwards, so later draws are not tinted.
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /** Se esiste il livello d'accento {@code <strega>_0_accent<N>.png}
     *  ({@code N} vuoto per il primo livello, {@code 2} per il secondo). */
    private static boolean hasAccent(String w, String n) {
        // Existence is cached under the witch name joined with the suffix, so each layer is probed
        // only once.
        return ACCENT.computeIfAbsent(w + n, k -> Minecraft.m_91087_().m_91098_()
                .m_213713_(accentOf(w, n)).isPresent());
    }

    private static ResourceLocation accentOf(String w, String n) {
        return new ResourceLocation("reauthcore", "textures/gui/witch/"
                + w.toLowerCase(Locale.ROOT).replace(' ', '_') + "_0_accent" + n + ".png");
    }

    /** Un livello d'accento: prima un alone ingrandito del 6% e centrato, poi
     *  lo strato alla dimensione dell'arte. */
    private static void accent(GuiGraphics g, ResourceLocation acc, float alpha,
                               int w, int h, float x0, float y0, float dw, float dh,
                               float off, float cr, float cgg, float cb) {
        // The halo is centred on the screen and shifted only by off, so it shakes with the art but
        // does not follow the zoom offset of x0 and y0.
        float aw = dw * 1.06f, ah = dh * 1.06f;
        mask(g, acc, (w - aw) / 2f + off, (h - ah) / 2f, aw, ah, cr, cgg, cb, 0.30f * alpha);
        mask(g, acc, x0, y0, dw, dh, cr, cgg, cb, 0.85f * alpha);
    }

    private static boolean artLogged;

    /**
     * Draws the witch frame, preferring the art layers and falling back to the witch name in large
     * text when no art frame exists.
     */
    private static void witchFrame(GuiGraphics g, float pt) {
        int w = g.m_280182_(), h = g.m_280206_();
        float t = tick + pt - witchAt;
        int frames = artCount(witch);

        if (frames > 0) {
            // Ingresso in 6 tick, uscita negli ultimi 8.
            float env = Math.min(smooth(t / 6), 1 - smooth((t - (witchDur - 8f)) / 8));
            // Fades in over the first 6 ticks and out over the last 8; for example, witchDur = 40
            // gives 0.5 at t = 3 and at t = 36; near-zero envelopes skip the draw.
            if (env <= 0.002f) return;
            float r = (sinRgb >> 16 & 255) / 255f, gg = (sinRgb >> 8 & 255) / 255f, b = (sinRgb & 255) / 255f;
            // Cover scale: on an 854 × 480 GUI, 854/512 ≈ 1.668 beats 480/288 ≈ 1.667, so the art
            // fills the width and slightly overflows the height.
            float s0 = Math.max(w / 512f, h / 288f); // arte 512×288 a copertura dello schermo
            // Zoom lento lungo tutta la durata dell'impact frame.
            float zf = Mth.m_14036_(t / Math.max(1, witchDur), 0, 1);
            // The art grows from 1.04× to 1.11× the cover scale across the frame.
            float s = s0 * (1.04f + 0.07f * zf);
            float dw = 512 * s, dh = 288 * s;
            // Da unfit l'arte trema; da fit resta ferma.
            float trem = fit ? 0 : 2.2f * Mth.m_14031_(t * 0.9f);
            // Centred, plus the unfit shake.
            float x0 = (w - dw) / 2f + trem;
            float y0 = (h - dh) / 2f + (fit ? 0 : 1.4f * Mth.m_14031_(t * 1.3f + 1));

            if (!artLogged) {
                artLogged = true;
                ReAuthCore.LOGGER.info("[Box] impact frame: {} (art {}), scena tick {}, gui {}x{}, {}",
                        witch, frames, tick, w, h, fit ? "fit" : "unfit");
            }
            g.m_280262_();
            RenderSystem.disableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Fondo scuro tinto col colore della strega.
            solid(g, w, h, 0.05f + r * 0.10f, 0.03f + gg * 0.06f, 0.09f + b * 0.12f, 0.46f * env);
            // The art frame advances every 8 ticks and cycles through the frames found by
            // artCount.
            ResourceLocation tex = art(witch, (int) (t / 8) % frames);
            // L'arte si somma additivamente a ciò che sta sotto.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            // From here the blend is additive; the unfit red ghost is drawn 5 pixels to the right
            // of the main layer.
            if (!fit) mask(g, tex, x0 + 5, y0, dw, dh, 0.8f, 0.04f, 0.07f, 0.20f * env);
            mask(g, tex, x0, y0, dw, dh, r * 0.85f, gg * 0.85f, b * 0.85f, 0.30f * env);
            float boost = 0.9f + 0.1f * Mth.m_14031_(t * 0.5f);
            // Mixes the sin colour toward white for the first accent, by 0.65 or by 0.25 for
            // PANDORA.
            float lift = witch.equals("PANDORA") ? 0.25f : 0.65f;
            // The first accent fades in from t = 5 to t = 11, pulsing between 0.8 and 1.0 times
            // the envelope.
            if (hasAccent(witch, ""))
                accent(g, accentOf(witch, ""), smooth((t - 5) / 6) * env * boost,
                        w, h, x0, y0, dw, dh, trem,
                        Mth.m_14179_(lift, r, 1), Mth.m_14179_(lift, gg, 1), Mth.m_14179_(lift, b, 1));
            // The second accent starts later, from t = 9 to t = 15, with its own pulse and a fixed
            // tint.
            if (hasAccent(witch, "2"))
                accent(g, accentOf(witch, "2"),
                        smooth((t - 9) / 6) * env * (0.9f + 0.1f * Mth.m_14031_(t * 0.4f + 2)),
                        w, h, x0, y0, dw, dh, trem, 0.4117647f, 0.6431373f, 0.7019608f);
            RenderSystem.defaultBlendFunc();
            // The vignette goes back to normal alpha blending, so it darkens rather than
            // brightens.
            mask(g, VIGNETTE, 0, 0, w, h, 0.02f + r * 0.05f, 0.01f + gg * 0.03f, 0.04f + b * 0.07f, 0.95f * env);
            RenderSystem.enableDepthTest();
            return;
        }

        // Senza arte: il nome della strega a caratteri grandi.
        Font font = Minecraft.m_91087_().f_91062_;
        // The fallback draws at full strength for the whole window, with no envelope.
        g.m_280509_(0, 0, w, h, 0xF2070010);
        // Fits the name to 80% of the width, at most 7×; for example, w = 427 and a text width of
        // 50 gives 0.8 × 427 / 58 ≈ 5.89.
        float scale = Math.min(7, w / (font.m_92895_(witch) + 8f) * 0.8f);
        // When unfit, the red ghost alternates each tick between (3, −1.5) and (−4, 2).
        float jx = fit ? 0 : ((tick - witchAt) % 2 == 0 ? 3 : -4);
        float jy = fit ? 0 : ((tick - witchAt) % 2 == 0 ? -1.5f : 2);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(w / 2f, h / 2f, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        int tw = font.m_92895_(witch);
        if (!fit) g.m_280056_(font, witch, -tw / 2 + (int) jx, -4 + (int) jy, 0xD01020, false);
        g.m_280056_(font, witch, -tw / 2, -4, 0xFF000000 | sinRgb, false);
        g.m_280168_().m_85849_();
        // With no sin name, the header reads "WITCH FACTOR".
        String over = sinName.isEmpty() ? "WITCH FACTOR" : "WITCH OF " + sinName.toUpperCase(Locale.ROOT);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(w / 2f, h / 2f - scale * 7 - 14, 0);
        g.m_280168_().m_85841_(1.5f, 1.5f, 1);
        g.m_280056_(font, over, -font.m_92895_(over) / 2, 0, 0xE8E0F0, false);
        g.m_280168_().m_85849_();
    }

    // --- la mesh -------------------------------------------------------------

    private static boolean load() {
        // Parses at most once while it succeeds; callers ask on every frame.
        if (base != null) return true;
        if (meshFailed) return false;
        // A missing resource or a malformed line throws, and the catch below logs it and sets
        // meshFailed.
        try (BufferedReader in = Minecraft.m_91087_().m_91098_().m_215593_(MESH).m_215508_()) {
            List<float[]> v = new ArrayList<>();
            List<Integer> f = new ArrayList<>();
            String part = null;
            for (String line; (line = in.readLine()) != null; ) {
                // An empty line yields a single empty token and falls to the ignored default case.
                String[] s = line.trim().split(" ");
                switch (s[0]) {
                    case "p" -> {
                        // The previous part is copied out by keep() before the shared lists are
                        // cleared, so the new part starts from index 0.
                        if (part != null) keep(part, v, f);
                        part = s[1];
                        v.clear();
                        f.clear();
                    }
                    case "h" -> {
                        hingeY = Float.parseFloat(s[1]);
                        hingeZ = Float.parseFloat(s[2]);
                    }
                    case "v" -> v.add(new float[]{Float.parseFloat(s[1]), Float.parseFloat(s[2]),
                            Float.parseFloat(s[3]), Float.parseFloat(s[4]), Float.parseFloat(s[5]), Float.parseFloat(s[6])});
                    // Index triples are kept as given; they must refer to vertices of the same
                    // part.
                    case "f" -> {
                        f.add(Integer.parseInt(s[1]));
                        f.add(Integer.parseInt(s[2]));
                        f.add(Integer.parseInt(s[3]));
                    }
                    default -> {
                    }
                }
            }
            // The last part has no following "p" line, so it is stored here.
            if (part != null) keep(part, v, f);
        } catch (Exception e) {
            ReAuthCore.LOGGER.error("[Box] {} non si legge: {}", MESH, e.toString());
            meshFailed = true;
            return false;
        }
        // All three parts are required; base is cleared so a later call does not return true.
        if (base == null || lid == null || seal == null) {
            meshFailed = true;
            base = null;
            return false;
        }
        return true;
    }

    private static void keep(String part, List<float[]> v, List<Integer> f) {
        // Flattens the vertices into one array with six floats per vertex, the layout draw() and
        // inside() index.
        float[] vv = new float[v.size() * 6];
        for (int i = 0; i < v.size(); i++) System.arraycopy(v.get(i), 0, vv, i * 6, 6);
        // Parts with other names are built and then dropped.
        Mesh m = new Mesh(vv, f.stream().mapToInt(Integer::intValue).toArray());
        switch (part) {
            case "base" -> base = m;
            case "lid" -> lid = m;
            case "seal" -> seal = m;
            default -> {
            }
        }
    }

    /**
     * count is the number of vertices, one per six floats in v.
     */
    private record Mesh(float[] v, int[] tris, int count) {
        Mesh(float[] v, int[] tris) {
            this(v, tris, v.length / 6);
        }
    }
}
