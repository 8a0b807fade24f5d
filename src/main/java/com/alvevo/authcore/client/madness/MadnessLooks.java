package com.alvevo.authcore.client.madness;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.math.Axis;
import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.authcore.client.ClientMadness;
import com.alvevo.authcore.client.fx.GraphicsConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client router for Madness: where the camera, the hand, name tags, chat and the audio ask "what
 * does THIS Authority look like right now". Shared plumbing (timing helpers, drawing primitives)
 * lives in {@link SceneLook}; audio in {@link MadnessAudio}.
 *
 * <p>Nothing here changes gameplay: only what the player sees. An Authority without its own look
 * gets no look here ({@link #of} returns null).
 *
 * <p>This class is ALSO the live dev preview. {@code /madnessview <authority> <stage>} overrides
 * which Authority and stage the looks show, and {@code /madnessview all} tours every Authority,
 * stage by stage.
 */
@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class MadnessLooks {

    /**
     * Keyed by Authority id; registering the same id again replaces the earlier look, and the
     * concurrent map lets looks be registered off the client thread.
     */
    private static final Map<ResourceLocation, MadnessLook> LOOKS = new ConcurrentHashMap<>();
    static { SinLooks.registerAll(); } // the shipped sins, installed like any addon

    /** Ticks counted while a world is loaded and not paused: the clock the seeds are built from. */
    private static int clock;

    /**
     * The stage seen on the previous tick; a "stage" beat fires only when the stage rises above
     * it.
     */
    private static int lastStage;

    /** Dev preview: force this Authority and stage instead of your own madness. Null when
     *  previewing is off. */
    private static @Nullable Authority previewSin;
    /**
     * Only read while previewSin is non-null.
     */
    private static int               previewStage;

    /** A borrowed look: another Authority's look shown for a limited number of ticks. */
    private static @Nullable Authority borrowedSin;
    private static int               borrowedStage;
    /**
     * A clock value, not a length: borrowing at clock 100 for 40 ticks shows the look on ticks 100
     * to 139.
     */
    private static int               borrowedUntil;

    /**
     * Expiry is decided by the clock alone; borrowedSin stays set after expiry and is cleared only
     * when the world unloads.
     */
    private static boolean borrowing() { return borrowedSin != null && clock < borrowedUntil; }

    /** Borrow another Authority's look for {@code ticks}. An unknown id does nothing. */
    public static void borrow(String sinId, int stage, int ticks) {
        // A malformed id parses to null and is ignored like an unknown one.
        var id = ResourceLocation.tryParse(sinId);
        var sin = id == null ? null : AuthorityRegistry.get(id);
        if (sin == null) return;
        // Zero or negative ticks still show the look for one tick.
        borrowedSin = sin; borrowedStage = stage; borrowedUntil = clock + Math.max(1, ticks);
    }

    private MadnessLooks() {}

    public static void register(ResourceLocation authority, MadnessLook look) {
        // A null id or look is silently dropped.
        if (authority != null && look != null) LOOKS.put(authority, look);
    }

    /** The look for this Authority, or null. */
    public static @Nullable MadnessLook of(@Nullable Authority sin) {
        return sin == null ? null : LOOKS.get(sin.id());
    }

    /** The Authority currently showing its madness (a dev preview, a borrowed look, or your own),
     *  or null. */
    public static @Nullable Authority sin() {
        // The order is preview, then a running borrow, then the player's own madness.
        if (previewSin != null) return previewSin;      // dev preview always wins
        return borrowing() ? borrowedSin : ClientMadness.sin();
    }

    /** The stage to draw, with the same priorities as {@link #sin()}. */
    public static int stage() {
        if (previewSin != null) return previewStage;
        return borrowing() ? borrowedStage : ClientMadness.stage();
    }

    public static boolean previewing() { return previewSin != null; }

    /** Fire a beat on the look of the Authority now showing, if its id matches {@code sinId}
     *  (an empty id matches any). */
    public static void beat(String sinId, String beat) {
        var sin = sin();
        // A null sinId would throw here; pass "" to match any Authority.
        if (sin == null || !(sinId.isEmpty() || sin.id().toString().equals(sinId))) return;
        var look = active(); var c = ctx(0f);
        if (look != null && c != null) look.beat(c, beat);
    }

    // ---------- the look resolved for NOW ----------

    /** The look to draw now: needs the madness setting on, stage 1+, and either a preview or the
     *  HUD and whispers enabled. */
    static @Nullable MadnessLook active() {
        // An actual preview bypasses the HUD and whispers settings, but not the madness setting.
        if (!GraphicsConfig.madnessLooks()) return null;
        if (!previewing() && (!ClientMadness.showHud() || !CoreConfig.WHISPERS.get())) return null;
        return stage() > 0 ? of(sin()) : null;
    }

    /** A read-only view of right now, or null when there is no Authority or no player. */
    public static @Nullable MadnessLook.Ctx ctx(float partial) {
        var mc = Minecraft.getInstance(); var sin = sin();
        if (sin == null || mc.player == null) return null;
        return new MadnessLook.Ctx(sin, stage(), clock, partial,
                mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
                mc.font, GraphicsConfig.madnessIntensity(), GraphicsConfig.madnessMotion());
    }

    // ---------- tick & camera ----------

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // Leaving the world ends any preview, borrow, tour and audio. The clock keeps counting
            // from where it was.
            previewSin = null; borrowedSin = null; MadnessAudio.tick(null); TOUR.clear(); tourStep = -1; return;
        }
        // While paused the clock stops, so scene schedules, borrow expiry and the tour all freeze.
        if (mc.isPaused()) return;
        clock++;
        // The tour runs before active() so a preview it sets on a step's first tick is drawn that
        // same tick.
        tour();

        var look = active();
        var c = ctx(0f);
        if (look != null && c != null) {
            // Only a rise fires the beat; a drop in stage passes silently.
            if (c.stage() > lastStage) look.beat(c, "stage");
            lastStage = c.stage();
            look.tick(c);
            MadnessAudio.tick(look.audio(c));
        } else {                            // no look: no beats, no audio
            // Kept in step even with no look, so turning the look on later at the same stage fires
            // no "stage" beat.
            lastStage = stage();
            MadnessAudio.tick(null);
        }
    }

    /**
     * LOW priority runs after normal handlers, so the look's offsets are added on top of their
     * angles.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onAngles(ViewportEvent.ComputeCameraAngles e) {
        var look = active();
        var c = look == null ? null : ctx((float) e.getPartialTick());
        if (c == null) return;
        var cam = look.camera(c);
        if (cam == null) return;
        e.setPitch(e.getPitch() + cam[0]);
        e.setRoll(e.getRoll() + cam[1]);
    }

    /** The look's own drawing, over the HUD. */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post e) {
        var look = active();
        var c = look == null ? null : ctx(e.getPartialTick());
        if (c != null) look.render(c, e.getGuiGraphics());
    }

    /** Scales the field of view by the look's factor. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFov(ViewportEvent.ComputeFov e) {
        var look = active();
        var c = look == null ? null : ctx((float) e.getPartialTick());
        if (c == null) return;
        float k = look.fov(c);
        // An exact factor of 1 leaves the FOV untouched.
        if (k != 1f) e.setFOV(e.getFOV() * k);
    }

    /** The main hand's twitch. Pushed at the main-hand event; at the other hand's event we only
     *  undo what the main hand pushed. */
    private static float twitchNow;

    /**
     * The off-hand event undoes the main hand's rotation once and then zeroes it, so a later
     * off-hand event cannot undo it a second time.
     */
    @SubscribeEvent
    public static void onHand(RenderHandEvent e) {
        if (e.getHand() == InteractionHand.MAIN_HAND) {
            var look = active();
            var c = look == null ? null : ctx(e.getPartialTick());
            twitchNow = c == null ? 0f : look.handTwitch(c);
            if (twitchNow != 0f) e.getPoseStack().mulPose(Axis.ZP.rotationDegrees(twitchNow));
        } else if (twitchNow != 0f) {
            e.getPoseStack().mulPose(Axis.ZP.rotationDegrees(-twitchNow));
            twitchNow = 0f;
        }
    }

    /** Lets the look replace the name tag of anyone but the local player. */
    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent e) {
        var look = active();
        var c = look == null ? null : ctx(e.getPartialTick());
        // The local player's own name tag is never replaced.
        if (c == null || e.getEntity() == Minecraft.getInstance().player) return;
        var shown = look.nameTag(c, e.getEntity(), e.getContent());
        if (shown != null) e.setContent(shown);
    }

    // ---------- callbacks ----------

    /** A chat line said by another player: system lines, sender-less lines and your own are
     *  skipped. */
    @SubscribeEvent
    public static void onChat(ClientChatReceivedEvent e) {
        var mc = Minecraft.getInstance();
        if (e.isSystem() || mc.player == null) return;                     // not a line said by someone else
        if (e.getSender() == null || e.getSender().equals(Util.NIL_UUID)   // no real sender
                || e.getSender().equals(mc.player.getUUID())) return;       // your own line
        var look = active();
        var c = look == null ? null : ctx(0f);
        if (c != null) look.chat(c);
    }

    // ---------- dev preview: /madnessview ----------

    private static void say(String s) {
        var mc = Minecraft.getInstance();
        // The § codes colour the prefix and the text.
        if (mc.player != null) mc.player.sendSystemMessage(Component.literal("§5[madness] §7" + s));
    }

    /** Fire one beat of the active look NOW. Used by the command shortcuts. */
    private static int fire(String beat) {
        var look = active(); var c = ctx(0f);
        if (look == null || c == null) {
            say("nothing to play: no madness on screen (try /rezero core dev madness <authority> <stage>)");
            return 0;
        }
        look.beat(c, beat);
        return 1;
    }

    private static void preview(@Nullable Authority sin, int stage) {
        previewSin = sin; previewStage = stage;
        // Without this, previewing a higher stage would fire a "stage" beat on its next tick.
        lastStage = stage();        // the preview's first tick is no "stage rose" event
    }

    // ---------- tour: /madnessview all ----------

    private static final List<Object[]> TOUR = new ArrayList<>();
    /**
     * Index into TOUR of the step now playing.
     */
    private static int tourStep = -1;       // -1 = off; otherwise the step now playing
    /**
     * The clock value on which the current step's tick 0 falls.
     */
    private static int tourAt;
    /**
     * In ticks, at 20 ticks per second.
     */
    private static final int TOUR_STEP = 200;       // 10 s per step

    /** Walk the current step of the tour: a scene half a second in, and a lapse 5.5 s into each
     *  stage-3 step. */
    private static void tour() {
        if (tourStep < 0) return;
        int into = clock - tourAt;
        var step = TOUR.get(tourStep);
        var sin = (Authority) step[0]; int stage = (Integer) step[1];
        if (into == 0) {
            // Reference comparison: the title shows the name only on an Authority's first step.
            boolean newSin = previewSin != sin;
            preview(sin, stage);
            var gui = Minecraft.getInstance().gui;
            // Fade in, stay and fade out, in ticks.
            gui.setTimes(5, newSin ? 50 : 30, 10);
            if (newSin) gui.setTitle(Component.translatable(sin.nameKey()).withStyle(ChatFormatting.DARK_PURPLE));
            gui.setSubtitle(Component.literal("Madness - stage " + stage + "/3"
                    + (LOOKS.containsKey(sin.id()) ? "" : " (generic)")).withStyle(ChatFormatting.GRAY));
            // On later stages of the same Authority the name is not repeated and only the subtitle
            // changes.
            if (!newSin) gui.setTitle(Component.literal(""));
            say(sin.id() + " stage " + stage
                    + (LOOKS.containsKey(sin.id()) ? "" : " (generic: no look)")
                    + " - " + (tourStep + 1) + "/" + TOUR.size());
        }
        var look = active(); var c = ctx(0f);
        if (look != null && c != null) {
            // Tick 10 of the step is half a second in.
            if (into == 10) look.beat(c, "scene");
            // Tick 110 is 5.5 s in, and only on stage-3 steps.
            if (stage >= 3 && into == 110) look.beat(c, "lapse");
        }
        // The step ends when into reaches 200, and tourAt = clock + 1 makes into 0 on the
        // following tick. The last step ends the tour and drops the preview.
        if (into >= TOUR_STEP) {
            if (++tourStep >= TOUR.size()) { tourStep = -1; TOUR.clear(); preview(null, 0); say("tour over, back to your own madness"); }
            else tourAt = clock + 1;
        }
    }

    @SubscribeEvent
    public static void onCommands(RegisterClientCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("madnessview")
                .then(Commands.literal("off").executes(c -> { TOUR.clear(); tourStep = -1; preview(null, 0); say("preview off, back to your own madness"); return 1; }))
                .then(Commands.literal("list").executes(c -> {
                    for (var a : AuthorityRegistry.all())
                        say(a.id() + (LOOKS.containsKey(a.id()) ? " - own look" : " - generic overlay"));
                    return 1;
                }))
                .then(Commands.literal("scene").executes(c -> fire("scene")))
                .then(Commands.literal("lapse").executes(c -> fire("lapse")))
                .then(Commands.literal("beat").then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(new String[]{"scene", "lapse", "fault"}, b))
                        .executes(c -> fire(StringArgumentType.getString(c, "id")))))
                .then(Commands.literal("all").executes(c -> {
                    TOUR.clear();
                    for (var a : AuthorityRegistry.all()) {
                        // Only Authorities with their own look or with voices are toured; the one
                        // with path "vainglory" is always left out.
                        boolean hasIt = LOOKS.containsKey(a.id()) || a.hasVoices();
                        if (!hasIt || a.id().getPath().equals("vainglory")) continue;
                        // Three steps per Authority, for stages 1, 2 and 3.
                        for (int s = 1; s <= 3; s++) TOUR.add(new Object[]{a, s});
                    }
                    if (TOUR.isEmpty()) { say("no Authority with a madness installed"); return 0; }
                    // Starting one tick ahead lets the next tick's tour() see into == 0 and set up
                    // step 0.
                    tourStep = 0; tourAt = clock + 1;
                    say(TOUR.size() + " steps of " + (TOUR_STEP / 20) + " s: every Authority, stages 1-3,"
                            + " a scene each and a lapse at stage 3. /rezero core dev madness off to stop");
                    return 1;
                }))
                .then(Commands.argument("authority", ResourceLocationArgument.id())
                        .suggests((c, b) -> SharedSuggestionProvider.suggestResource(
                                AuthorityRegistry.all().stream().map(Authority::id), b))
                        .then(Commands.argument("stage", IntegerArgumentType.integer(0, 3)).executes(c -> {
                            var id = c.getArgument("authority", ResourceLocation.class);
                            var a = AuthorityRegistry.get(id);
                            if (a == null) { say("no such Authority installed: " + id); return 0; }
                            // A manual preview always stops a running tour.
                            TOUR.clear(); tourStep = -1;
                            int stage = IntegerArgumentType.getInteger(c, "stage");
                            // Stage 0 turns the preview off instead of previewing stage 0.
                            preview(stage == 0 ? null : a, stage);
                            say(stage == 0 ? "preview off" : id + " at stage " + stage
                                    + (LOOKS.containsKey(id) ? "" : " (no own look: generic overlay)")
                                    + ". /rezero core dev madness scene | lapse | off");
                            return 1;
                        }))));
    }
}
