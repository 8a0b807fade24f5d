/*
 * Declares the player's graphics settings as a Forge config spec, built once in a static block
 * under a "graphics" section. Each setting is a public handle, and SPEC is the built spec. The
 * package-private helpers and the public getters read a handle and catch IllegalStateException,
 * which these Forge handles throw when read before the config file is loaded, returning a fallback
 * equal to the setting's declared default.
 */
package com.alvevo.authcore.client.fx;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The visual preferences of the player. One file, every Re:Zero mod feeding the
 * same knobs.
 */
public final class GraphicsConfig {

    /**
     * Assigned last in the static block, after every value is defined and the section is popped.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * CINEMATIC = the new renderer (bloom, impact frames...). CLASSIC = the old, lighter
     * effects. AUTO = cinematic if the GPU check passed and no shader pack is active,
     * classic otherwise.
     */
    public enum Mode { AUTO, CINEMATIC, CLASSIC }

    public static final ForgeConfigSpec.EnumValue<Mode> MODE;
    public static final ForgeConfigSpec.DoubleValue SCREEN_SHAKE;
    public static final ForgeConfigSpec.DoubleValue FLASH_STRENGTH;
    public static final ForgeConfigSpec.BooleanValue IMPACT_FRAMES;
    public static final ForgeConfigSpec.BooleanValue ABERRATION;
    public static final ForgeConfigSpec.BooleanValue WORLD_EFFECTS;
    public static final ForgeConfigSpec.BooleanValue RBD_REWIND;
    public static final ForgeConfigSpec.BooleanValue GROUND_SHEET;
    public static final ForgeConfigSpec.BooleanValue MADNESS_LOOKS;
    public static final ForgeConfigSpec.DoubleValue MADNESS_INTENSITY;
    public static final ForgeConfigSpec.BooleanValue MADNESS_MOTION;
    public static final ForgeConfigSpec.BooleanValue HIT_FEEL;
    public static final ForgeConfigSpec.ConfigValue<String> DEATH_SCENE;
    public static final ForgeConfigSpec.BooleanValue DEATH_STILL;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // push and the pop at the end must pair; every key defined between them sits under
        // graphics, e.g. graphics.mode.
        b.comment("Screen effects of every Re:Zero mod (Authorities, Return by Death, Re:Divine, Todd Fang).").push("graphics");

        // The comment strings here are what players see in the generated config file.
        MODE = b.comment("CINEMATIC: the new renderer (true bloom, impact frames, burned-in flashes, the rewind tape, effects drawn in the world).",
                "CLASSIC: the old effects, lighter. AUTO: cinematic when the GPU passes the check and no shaderpack is on, classic otherwise.")
                .defineEnum("mode", Mode.AUTO);

        // Stored in 0..1 with 1 as default, so code reading it can use it directly as a
        // multiplier.
        SCREEN_SHAKE = b.comment("How much the screen and camera shake (0 = never).")
                .defineInRange("screenShake", 1.0D, 0.0D, 1.0D);

        FLASH_STRENGTH = b.comment("How bright full-screen flashes get (0 = no flashes). Lower it if flashes bother you.")
                .defineInRange("flashStrength", 1.0D, 0.0D, 1.0D);

        IMPACT_FRAMES = b.comment("Anime impact frames: a few frames of the world in two inked colours. Off if you are sensitive to flashing images.")
                .define("impactFrames", true);

        ABERRATION = b.comment("Chromatic aberration and radial zoom blur (off if they make you dizzy).")
                .define("aberrationAndZoom", true);

        WORLD_EFFECTS = b.comment("Effects drawn into the world from the depth buffer (light pillars, shock rings, circles on the ground). The heaviest part.")
                .define("worldEffects", true);

        // Off by default, like deathStill below.
        RBD_REWIND = b.comment("Return by Death: the dead loop's last seconds wind back like a videotape before the world returns.",
                "Off by default - a return should feel instant. On for whoever likes to see the rewind.")
                .define("rbdRewindTape", false);

        GROUND_SHEET = b.comment("Ground that gives like rubber under heavy blows (drawn over the blocks; the world is never changed).",
                "Off by itself under shader packs.")
                .define("groundSheet", true);

        MADNESS_LOOKS = b.comment("Madness changes what you see, each Authority in its own way (never what happens).")
                .define("madnessLooks", true);
        MADNESS_INTENSITY = b.comment("How strong those looks are (0 = barely there).")
                .defineInRange("madnessIntensity", 1.0D, 0.0D, 1.0D);
        MADNESS_MOTION = b.comment("Madness may tilt the camera and twitch your hand (off if motion bothers you).")
                .define("madnessMotion", true);
        HIT_FEEL = b.comment("A short freeze, shake and aberration when you land or take a heavy hit.")
                .define("hitFeel", true);
        // define with a String default accepts any string, so the listed names are not enforced
        // here and readers of deathScene must cope with unknown text.
        DEATH_SCENE = b.comment("The scene over the death screen: off, random (a different look each death), glass, sight, slash, burn or seal.")
                .define("deathScene", "random");
        DEATH_STILL = b.comment("A stiller death scene: shorter waits, less motion.")
                .define("deathStill", false);

        b.pop();
        SPEC = b.build();
    }

    private GraphicsConfig() {}

    /**
     * The fallback AUTO is the same as the declared default.
     */
    static Mode mode() {
        try { return MODE.get(); } catch (IllegalStateException notLoaded) { return Mode.AUTO; }
    }

    /**
     * The caller supplies the fallback; madnessIntensity passes 1.0, its declared default.
     */
    static float num(ForgeConfigSpec.DoubleValue v, float fallback) {
        try { return v.get().floatValue(); } catch (IllegalStateException notLoaded) { return fallback; }
    }

    /**
     * Same pattern as num; each public getter below passes its declared default.
     */
    static boolean flag(ForgeConfigSpec.BooleanValue v, boolean fallback) {
        try { return v.get(); } catch (IllegalStateException notLoaded) { return fallback; }
    }

    public static boolean madnessLooks() { return flag(MADNESS_LOOKS, true); }

    public static float madnessIntensity() { return num(MADNESS_INTENSITY, 1.0f); }

    public static boolean madnessMotion() { return flag(MADNESS_MOTION, true); }

    /**
     * A String value has no helper like num or flag, so the same catch is written inline with the
     * declared default "random".
     */
    public static String deathScene() {
        try { return DEATH_SCENE.get(); } catch (IllegalStateException notLoaded) { return "random"; }
    }

    public static boolean deathStill() { return flag(DEATH_STILL, false); }
}
