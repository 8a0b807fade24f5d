/*
 * Maps an effect name to a fixed recipe of CoreFx calls and starts it, returning whether the name
 * was known. Each case layers several primitives, and the trailing number in most calls is shared
 * across a case so its layers run for the same span. Some recipes defer part of their work through
 * CoreFx.after. Only deflect, devil_trigger and judgement_cut_end use the optional point. Every
 * name in EFFECTS has a case in play, and play matches no other name.
 */
package com.alvevo.authcore.client.fx;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Named screen effects, each built from the CoreFx primitives.
 */
public final class GameFx {

    /** All effect names. */
    public static final List<String> EFFECTS = List.of(
            "you_died", "bonfire_lit", "enemy_felled", "parry", "critical",
            "bleed", "frostbite", "madness", "deflect", "devil_trigger",
            "judgement_cut_end", "bullet_time", "detective_vision", "flashbang",
            "night_vision", "berserk", "drunk", "low_health", "shock");

    /**
     * Colour constants reused across recipes; the other colours are written inline at their call.
     */
    private static final int GOLD = 0xFFC85A, BLOOD = 0x8A0A0E, BLACK = 0x000000;
    /**
     * One shared random source, drawn from at play time, so repeated plays of critical, bleed,
     * deflect and judgement_cut_end come out at different angles and spots.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private GameFx() {}

    /**
     * Plays a named effect, placed at the given point where the effect uses one.
     * Returns false for an unknown name.
     */
    public static boolean play(String effect, @Nullable Vec3 at) {
        // Arrow cases never fall through. A null effect makes the string switch throw
        // NullPointerException rather than return false.
        switch (effect) {
            case "you_died" -> {
                CoreFx.desaturate(0.8F, 120);
                // Shares the 120 of the desaturate call above so the band and the grey-out last
                // together.
                CoreFx.basic(CoreFx.Basic.BAND, 1.0F, BLACK, 0, 0.0F, 0.1F, null, 120);
                CoreFx.fade(BLACK, 1.0F, 40, 40, 20);
            }
            case "bonfire_lit" -> {
                CoreFx.flash(0xFFA040, 0.25F, 20);
                CoreFx.basic(CoreFx.Basic.LEAK, 0.8F, 0xFF9A3C, 0, 0.0F, 0.0F, null, 60);
                CoreFx.bloom(0.6F, 60);
            }
            case "enemy_felled" -> {
                CoreFx.basic(CoreFx.Basic.BAND, 0.8F, 0x100C04, 0, 0.0F, 0.1F, null, 100);
                CoreFx.basic(CoreFx.Basic.LEAK, 0.6F, GOLD, 0, 0.0F, 0.0F, null, 100);
                CoreFx.bloom(0.7F, 100);
            }
            case "parry" -> {
                // The flash and shake start at once, alongside the two-frame freeze; critical
                // instead waits for its freeze to end.
                CoreFx.freeze(2);
                CoreFx.flash(0xFFE8B0, 0.35F, 5);
                CoreFx.shake(0.25F);
            }
            case "critical" -> {
                // This 3 and the delay in the after call below must stay equal, or the burst lands
                // inside the freeze or after a gap.
                CoreFx.freeze(3);
                // Once the freeze ends: a blood-coloured effect, a flash and a shake.
                CoreFx.after(3, () -> {
                    CoreFx.basic(CoreFx.Basic.SPLATTER, 0.9F, BLOOD, 0, RANDOM.m_188501_() * 10F, 0.0F, null, 40);
                    CoreFx.flash(BLOOD, 0.25F, 6);
                    CoreFx.shake(0.5F);
                });
            }
            case "bleed" -> {
                CoreFx.basic(CoreFx.Basic.SPLATTER, 0.7F, BLOOD, 0, RANDOM.m_188501_() * 10F, 0.0F, null, 30);
                CoreFx.flash(0xC0101A, 0.35F, 8);
                CoreFx.shake(0.35F);
            }
            case "frostbite" -> {
                CoreFx.frost(0.5F, 0xCFEFFF, 40);
                CoreFx.flash(0xDDF2FF, 0.3F, 8);
                CoreFx.shake(0.2F);
            }
            case "madness" -> {
                CoreFx.basic(CoreFx.Basic.DUOTONE, 0.7F, 0xFFD21A, 0x1A1200, 0.0F, 0.0F, null, 50);
                CoreFx.basic(CoreFx.Basic.HEAT, 1.0F, BLACK, 0, 0.0F, 0.0F, null, 50);
                CoreFx.vignette(0xFFC000, 0.5F, 50);
                CoreFx.shake(0.3F);
            }
            case "deflect" -> {
                CoreFx.flash(0xFF9A2A, 0.22F, 4);
                // The point is handed on here, so a caller's position places the split effect;
                // most other recipes pass null whatever was given.
                CoreFx.basic(CoreFx.Basic.SPLIT, 0.5F, 0, 0, RANDOM.m_188501_() * 3.14F, 0.0F, at, 3);
                CoreFx.shake(0.15F);
            }
            case "devil_trigger" -> {
                CoreFx.flash(0xD01020, 0.3F, 8);
                CoreFx.basic(CoreFx.Basic.RIPPLE, 1.0F, 0, 0, 0.0F, 0.9F, at, 14);
                CoreFx.vignette(0xA00010, 0.5F, 60);
                CoreFx.shake(0.4F);
            }
            case "judgement_cut_end" -> {
                // Seven slashes at random points around the given spot (or six blocks ahead
                // of the camera), two ticks apart, then an impact and a heavy shake.
                CoreFx.desaturate(0.7F, 40);
                // angle and where are fresh locals per pass, so each deferred slash captures its
                // own values. Delays are 1 + i * 2, giving 1, 3, 5 ... 13 for i = 0..6.
                for (int i = 0; i < 7; i++) {
                    float angle = RANDOM.m_188501_() * 3.14F;
                    // The fallback centre is worked out now, not when a slash fires, so the
                    // slashes stay put if the camera moves during the sequence.
                    Vector3f look = Minecraft.m_91087_().f_91063_.m_109153_().m_253058_();
                    Vec3 centre = at != null ? at
                            : CoreFx.camera().m_82520_(look.x() * 6.0F, look.y() * 6.0F, look.z() * 6.0F);
                    // The offset is scaled by 6 on x and z but only 3 on y, so the slashes spread
                    // wider than they stand tall.
                    Vec3 where = centre.m_82520_((RANDOM.m_188500_() - 0.5) * 6.0,
                            (RANDOM.m_188500_() - 0.5) * 3.0, (RANDOM.m_188500_() - 0.5) * 6.0);
                    CoreFx.after(1 + i * 2, () ->
                            CoreFx.basic(CoreFx.Basic.SLICE, 1.0F, 0xCFE6FF, 0, angle, 0.0F, where, 22));
                }
                CoreFx.after(18, () -> {
                    // Receives the raw point, which is null when none was given, not the
                    // camera-derived centre the slashes used. At 18 it follows the last slash,
                    // which starts at 13, by five.
                    CoreFx.impact(CoreFx.SHATTER, 5, at);
                    CoreFx.shake(0.8F);
                });
            }
            case "bullet_time" -> {
                CoreFx.basic(CoreFx.Basic.TINT, 0.5F, 0xE0C49A, 0, 0.0F, 0.0F, null, 100);
                CoreFx.desaturate(0.4F, 100);
                CoreFx.basic(CoreFx.Basic.FOCUS, 1.0F, 0, 0, 0.0F, 0.35F, null, 100);
            }
            case "detective_vision" -> {
                CoreFx.basic(CoreFx.Basic.DUOTONE, 0.8F, 0x7FC8FF, 0x020814, 0.0F, 0.0F, null, 100);
                CoreFx.basic(CoreFx.Basic.OUTLINE, 0.8F, 0xB8F0FF, 0, 1.0F, 0.0F, null, 100);
            }
            case "flashbang" -> {
                CoreFx.burn(0xFFFFFF, 1.2F, 100);
                CoreFx.basic(CoreFx.Basic.FOCUS, 1.0F, 0, 0, 0.0F, 0.1F, null, 100);
            }
            case "night_vision" -> {
                CoreFx.basic(CoreFx.Basic.DUOTONE, 1.0F, 0xB4FF8C, 0x021004, 0.0F, 0.0F, null, 200);
                CoreFx.basic(CoreFx.Basic.SCANLINES, 0.3F, 0, 0, 3.0F, 0.0F, null, 200);
                CoreFx.basic(CoreFx.Basic.STATIC, 0.12F, 0, 0, 0.0F, 0.0F, null, 200);
                CoreFx.vignette(0x000000, 0.7F, 200);
            }
            case "berserk" -> {
                CoreFx.basic(CoreFx.Basic.TINT, 0.6F, 0xFF4030, 0, 0.0F, 0.0F, null, 100);
            }
            case "drunk" -> {
                CoreFx.basic(CoreFx.Basic.DOUBLE, 0.6F, 0, 0, 0.0F, 0.0F, null, 200);
                CoreFx.basic(CoreFx.Basic.FOCUS, 0.8F, 0, 0, 0.0F, 0.35F, null, 200);
            }
            // A single pulsing layer; no shake or flash is added.
            case "low_health" -> CoreFx.pulse(0x900008, 0.7F, 1.2F, 100);
            case "shock" -> {
                CoreFx.strobe(0xCFE8FF, 0.5F, 8.0F, 20);
                CoreFx.basic(CoreFx.Basic.GLITCH, 0.6F, 0, 0, 0.0F, 0.0F, null, 20);
                CoreFx.shake(0.3F);
            }
            default -> {
                return false;
            }
        }
        // Reached only by matched names, since the default branch returns first.
        return true;
    }
}
