/*
 * Connects render-time calls and client events to CoreFx, and registers a client-only /corefx
 * command tree that fires each effect by hand. The render hooks forward their arguments unchanged,
 * and the client tick advances CoreFx and then the client side of Film. Each command handler finds
 * a position from the local player through ahead or ground before it calls an effect. Handlers
 * report back through show and say, which post chat lines to the local player and return 1.
 * Loading the class also registers a client factory under the name coretest with Film.
 */
package com.alvevo.authcore.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * FxHooks: the narrow bridge between render hooks, Forge events and the CoreFx pipeline.
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class FxHooks {

    private FxHooks() {}

    static { com.alvevo.authcore.api.Film.onClient("coretest", FilmTestClient::new); }

    /**
     * capture, beforePostChain, render and shake are plain pass-throughs that add no state or
     * checks of their own.
     */
    public static void capture(Matrix4f view, Matrix4f proj) {
        CoreFx.capture(view, proj);
    }

    public static void beforePostChain() {
        CoreFx.beforePostChain();
    }

    public static void render(Camera camera, float partialTick) {
        CoreFx.render(camera, partialTick);
    }

    public static void shake(PoseStack poseStack) {
        CoreFx.applyShake(poseStack);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so CoreFx and then Film each advance once per client
        // tick.
        if (event.phase == TickEvent.Phase.END) { CoreFx.tick(); com.alvevo.authcore.api.Film.tickClient(); }
    }

    /**
     * Client-side {@code /corefx ...} commands for triggering each effect on its own.
     */
    @SubscribeEvent
    public static void onClientCommands(RegisterClientCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("corefx");
        // status only reads the graphics mode and the two CoreFx switches; it changes nothing.
        root.then(Commands.m_82127_("status").executes(c -> say(
            "mode " + GraphicsConfig.mode() + ", cinematic " + CoreFx.cinematic()
                + ", world effects " + CoreFx.worldEffects())));

        // Screen tinting & whole-frame distortion.
        root.then(Commands.m_82127_("flash").executes(c -> show(CoreFx.flash(0xFFFFFF, 1.0f, 14))));
        root.then(Commands.m_82127_("burn").executes(c -> show(CoreFx.burn(0xFFF2D8, 1.0f, 60))));
        // Cycle through the impact styles to check each one.
        root.then(Commands.m_82127_("impact")
            .then(Commands.m_82129_("style", IntegerArgumentType.integer(0, 47))
                .executes(c -> show(CoreFx.impact(IntegerArgumentType.getInteger(c, "style"), 6, ahead(6))))));
        root.then(Commands.m_82127_("shake").executes(c -> show(CoreFx.shake(0.8f))));
        root.then(Commands.m_82127_("aberration").executes(c -> show(CoreFx.aberration(1.0f, 30))));
        root.then(Commands.m_82127_("zoom").executes(c -> show(CoreFx.zoomBlur(1.0f, 20))));

        // Post grading.
        root.then(Commands.m_82127_("desaturate").executes(c -> show(CoreFx.desaturate(1.0f, 60))));
        root.then(Commands.m_82127_("vignette").executes(c -> show(CoreFx.vignette(0xB3121E, 0.8f, 60))));
        root.then(Commands.m_82127_("bloom").executes(c -> show(CoreFx.bloom(1.0f, 60))));
        root.then(Commands.m_82127_("grade").executes(c -> show(CoreFx.grade(1.0f, 1.0f, 60))));

        // Time effects (world freeze, rewind).
        root.then(Commands.m_82127_("freeze").executes(c -> show(CoreFx.freeze(30))));
        // The tape is switched on before the 40-tick rewind is requested, and nothing in this
        // class switches it off again.
        root.then(Commands.m_82127_("rewind").executes(c -> { CoreFx.keepTape(true); return show(CoreFx.rewind(40, 2.0f)); }));

        // World-placed effects.
        root.then(Commands.m_82127_("pillar").executes(c -> show(CoreFx.pillar(ground(8), 1.6f, 40f, 0xFFD36B, 1.2f, 60))));
        root.then(Commands.m_82127_("ring").executes(c -> show(CoreFx.ring(ground(4), 18f, 0xBFE6FF, 1.0f, 30))));
        root.then(Commands.m_82127_("circle").executes(c -> show(CoreFx.circle(ground(6), 5f, 0xFFE9A8, 1.0f, 100))));
        root.then(Commands.m_82127_("dome").executes(c -> show(CoreFx.dome(ground(6), 4f, 0xDDE8FF, 0.9f, 100))));
        root.then(Commands.m_82127_("vortex")
            .executes(c -> show(CoreFx.vortex(ahead(6), 0.9f, 0.8f, 0.6f, 0x9A7CFF, 30))));
        root.then(Commands.m_82127_("frost").executes(c -> show(CoreFx.frost(0.8f, 0xBFEFFF, 100))));
        root.then(Commands.m_82127_("shroud").executes(c -> show(CoreFx.shroud(0.8f, 0x07040C, 100))));

        // The basic effect bank, by name.
        root.then(Commands.m_82127_("basic")
            .then(Commands.m_82129_("block", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(CoreFx.Basic.NAMES, b))
                .executes(c -> {
                    // indexOf gives -1 for a name that is not in the list, and that case is
                    // reported instead of being passed on.
                    int id = CoreFx.Basic.NAMES.indexOf(StringArgumentType.getString(c, "block"));
                    if (id < 0) return say("unknown block");
                    float range = 0;
                    // Blocks not listed here get range 0. For SPLATTER and CRACK, a random draw of
                    // 0.37 gives a range of 3.7, so every run is different.
                    switch (id) {
                        case CoreFx.Basic.POSTERIZE -> range = 6f;
                        case CoreFx.Basic.PIXELATE -> range = 8f;
                        case CoreFx.Basic.SCANLINES -> range = 3f;
                        case CoreFx.Basic.SPLIT, CoreFx.Basic.MOTION_BLUR, CoreFx.Basic.SLICE -> range = 0.6f;
                        case CoreFx.Basic.OUTLINE, CoreFx.Basic.DITHER -> range = 2f;
                        case CoreFx.Basic.HUE -> range = 0.5f;
                        // SPLATTER and CRACK get a new random range from 0 to 10 on every run.
                        case CoreFx.Basic.SPLATTER, CoreFx.Basic.CRACK -> range = (float) (Math.random() * 10);
                        default -> range = 0;
                    }
                    // LETTERBOX, IRIS, FILL and BAND get colour 0, and SPLATTER gets dark red.
                    // All others get the orange-red default.
                    int color = (id == CoreFx.Basic.LETTERBOX || id == CoreFx.Basic.IRIS || id == CoreFx.Basic.BAND || id == CoreFx.Basic.FILL) ? 0 : (id == CoreFx.Basic.SPLATTER ? 0x7A0A0E : 0xE8341C);
                    // BAND's emitter bias is 0.1 and every other block's is 0.5. All blocks share
                    // the second colour 0x0A0808, strength 1.0, 6 blocks ahead and 60 ticks.
                    float emitterBias = (id == CoreFx.Basic.BAND) ? 0.1f : 0.5f;
                    return show(CoreFx.basic(id, 1.0f, color, 0x0A0808, range, emitterBias, ahead(6), 60));
                })));

        // Game-rendered set pieces.
        root.then(Commands.m_82127_("game")
            .then(Commands.m_82129_("effect", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(GameFx.EFFECTS, b))
                .executes(c -> {
                    // Cinematic mode is checked before play, so classic mode gets the graphics
                    // explanation and not an unknown-effect message.
                    if (!CoreFx.cinematic()) return show(false);
                    String name = StringArgumentType.getString(c, "effect");
                    // An unknown name is reported, but say returns 1, so the command still counts
                    // as a success.
                    return GameFx.play(name, ahead(4)) ? 1 : say("unknown effect " + name);
                })));

        // Limbus effects with an optional sin recolour (defaults to wrath).
        root.then(Commands.m_82127_("limbus")
            .then(Commands.m_82129_("effect", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(LimbusFx.EFFECTS, b))
                .executes(c -> limbus(StringArgumentType.getString(c, "effect"), "wrath"))
                .then(Commands.m_82129_("sin", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.m_82970_(LimbusFx.SINS, b))
                    .executes(c -> limbus(StringArgumentType.getString(c, "effect"), StringArgumentType.getString(c, "sin"))))));

        // ReZero spells.
        root.then(Commands.m_82127_("rezero")
            .then(Commands.m_82129_("spell", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(ReZeroFx.SPELLS, b))
                .executes(c -> {
                    String spell = StringArgumentType.getString(c, "spell");
                    // Cast from the hand (a little ahead of and below the eyes) toward a point ahead.
                    LocalPlayer p = Minecraft.m_91087_().f_91074_;
                    // With no local player, this returns 0 and casts nothing.
                    if (p == null) return 0;
                    if (!CoreFx.cinematic()) return show(false);
                    // The hand point is the eyes plus 0.8 blocks along the look, then 0.3 blocks
                    // down. The target is 10 blocks ahead of the eyes.
                    Vec3 hand = p.m_146892_()
                        .m_82549_(p.m_20154_().m_82490_(0.8)).m_82520_(0, -0.3, 0);
                    return ReZeroFx.cast(spell, hand, ahead(10)) ? 1 : say("unknown spell " + spell);
                })));
        event.getDispatcher().register(root);
    }

    /**
     * Both limbus branches use this; the form with one argument passes wrath as the sin.
     */
    private static int limbus(String name, String sin) {
        if (!CoreFx.cinematic()) return show(false);
        return LimbusFx.play(name, sin, ahead(4)) ? 1 : say("unknown effect " + name);
    }

    /**
     * Returns the eye point plus the look vector scaled by blocks. With no player it returns a
     * fixed constant vector, so the effect still gets a position.
     */
    private static Vec3 ahead(double blocks) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p == null ? Vec3.f_82478_
            : p.m_146892_().m_82549_(p.m_20154_().m_82490_(blocks));
    }

    /** Point at the player's feet level, {@code blocks} ahead horizontally. */
    private static Vec3 ground(double blocks) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return Vec3.f_82478_;
        Vec3 look = p.m_20154_();
        // The vertical part of the look is dropped and the rest is rescaled to the given length.
        // Looking steeply down with ground(8) still lands 8 blocks away horizontally, measured
        // from the player's position and not the eyes.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_().m_82490_(blocks);
        return p.m_20182_().m_82549_(flat);
    }

    /**
     * Turns an effect's accepted flag into a command result; a refusal prints the graphics-mode
     * note and, through say, still returns 1.
     */
    private static int show(boolean accepted) {
        // A refused effect is explained rather than silently ignored.
        return accepted ? 1 : say("classic graphics: the cinematic effect does not play "
            + "([graphics] mode in reauthcore-client.toml)");
    }

    private static int say(String message) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // The message goes only to the local player's chat. With no player nothing is shown, yet
        // the result is still 1.
        if (p != null) p.m_5661_(Component.m_237113_("[corefx] " + message), false);
        return 1;
    }

}
