/*
 * Static shared state links three paths. Play events record each new OpenAL source with its
 * sound's own pitch, and bend it at once if the madness is active. Each tick() lazily runs setup
 * once, eases the smoothed values toward the wanted Audio, and then either snaps everything back
 * to neutral or updates the shared slot gain and filter before rewriting every known source. The
 * slot, effect and filter are created a single time and shared by all sources.
 */
package com.alvevo.authcore.client.madness;

import com.mojang.blaze3d.audio.Channel;
import com.alvevo.authcore.ReAuthCore;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.client.event.sound.PlayStreamingSourceEvent;
import net.minecraftforge.client.event.sound.SoundEvent;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

/// Bends the game's audio per OpenAL source while a madness look asks
/// for it: pitch on every machine, and with the EFX extension also a
/// low-pass filter and one effect (reverb, echo, chorus, distortion or
/// flanger) on an auxiliary slot. Any EFX failure turns EFX off; the
/// sound keeps playing untouched.
///
/// Sources are learned from the play events; the effect stays bound to
/// one slot and only its type is swapped when a different one is wanted.
@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class MadnessAudio {
    /**
     * These are the effect codes a look's Audio.effect carries. NONE keeps whatever effect is
     * already bound, and any value above FLANGER gets the flanger in setEffect.
     */
    public static final int NONE = 0, REVERB = 1, ECHO = 2,
        CHORUS = 3, DISTORTION = 4, FLANGER = 5;

    private static Field sourceField;     // Channel.source, found reflectively
    /**
     * tried makes setup run at most once, even when it fails.
     */
    private static boolean tried;
    private static boolean efx;
    /**
     * OpenAL names of the single auxiliary slot, effect and low-pass filter. effectType stays -1
     * until an effect is first set.
     */
    private static int slot, effect, filter;
    private static int effectType = -1;
    /**
     * Maps each source id to its sound's own pitch, so the madness pitch is applied as a multiple
     * of that pitch and never compounds from tick to tick.
     */
    private static final Map<Integer, Float> SOURCES = new ConcurrentHashMap<>();

    // the smoothed state
    private static float wet, highs = 1, loud = 1, pitch = 1;
    /**
     * True while every source sits at its base pitch and is detached from the filter and slot.
     */
    private static boolean neutral = true;

    private MadnessAudio() {}

    private static void setup() {
        if (tried) return;
        tried = true;
        try {
            // Without this field no source id can be read, so attach and tick do nothing for the
            // rest of the session.
            sourceField = ObfuscationReflectionHelper.findField(Channel.class, "source");
        } catch (RuntimeException e) {
            ReAuthCore.LOGGER.warn("[madness] no Channel.source: the madness will not bend the sound", e);
            return;
        }
        try {
            long device = ALC10.alcGetContextsDevice(ALC10.alcGetCurrentContext());
            // With no device or no EFX extension, efx stays false and only pitch is bent.
            if (device == 0 || !ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX")) return;
            AL10.alGetError(); // clear anything prior so a clean slate reads true
            slot = EXTEfx.alGenAuxiliaryEffectSlots();
            effect = EXTEfx.alGenEffects();
            filter = EXTEfx.alGenFilters();
            EXTEfx.alFilteri(filter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
            // The slot starts silent, so binding it to a source adds nothing until tick raises the
            // gain.
            EXTEfx.alAuxiliaryEffectSlotf(slot, EXTEfx.AL_EFFECTSLOT_GAIN, 0);
            efx = AL10.alGetError() == AL10.AL_NO_ERROR;
        } catch (Throwable t) {
            efx = false; // the guard: no effects, never a crash
        }
    }

    @SubscribeEvent
    public static void onPlay(PlaySoundSourceEvent event) {
        attach(event);
    }

    @SubscribeEvent
    public static void onStream(PlayStreamingSourceEvent event) {
        attach(event);
    }

    private static void attach(SoundEvent.SoundSourceEvent event) {
        if (sourceField == null) return;
        int source;
        try {
            source = sourceField.getInt(event.getChannel());
        } catch (IllegalAccessException e) {
            return;
        }
        float base = event.getSound().getPitch();
        SOURCES.put(source, base);
        // Past 256 entries only ids OpenAL no longer knows are dropped, so the map can stay above
        // 256 while those sources live.
        if (SOURCES.size() > 256)
            SOURCES.keySet().removeIf(id -> !AL10.alIsSource(id));
        // A sound that starts mid-madness is bent at once rather than on the next tick.
        if (!neutral) apply(source, base);
    }

    /// Write one source's pitch and, with EFX, its filter and effect
    /// send (none while neutral). Sources OpenAL no longer knows are
    /// dropped; errors are cleared.
    private static void apply(int source, float base) {
        if (!AL10.alIsSource(source)) {
            SOURCES.remove(source);
            return;
        }
        // Example: base 1.2 with pitch 1.8 gives 2.16, which is clamped to 2. While neutral, pitch
        // is 1, so only the base is clamped.
        AL10.alSourcef(source, AL10.AL_PITCH, Mth.clamp(base * pitch, 0.5f, 2f));
        if (efx) {
            // Filter 0 and slot 0 detach the source, restoring the direct path and removing the
            // effect send.
            AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, neutral ? 0 : filter);
            AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, neutral ? 0 : slot, 0, 0);
        }
        // Discards any pending error so a later error check starts clean.
        AL10.alGetError();
    }

    /// Ease toward the wanted audio (null = none) and apply it to every
    /// known source.
    static void tick(MadnessLook.Audio want) {
        // Setup runs here, on the first tick rather than at class load.
        setup();
        if (sourceField == null) return;
        float tw = want == null ? 0 : want.wet();
        float th = want == null ? 1 : want.highs();
        float tl = want == null ? 1 : want.loud();
        float tp = want == null ? 1 : want.pitch();
        // attacks fast, releases slow (it fades rather than switching off)
        float in = 0.35f, out = 0.06f;
        // Wet rises at 35% of the gap per tick and falls at 6%: from 0 toward 1 it reaches 0.35
        // after one tick, and from 1 toward 0 it is still 0.94.
        wet = Mth.lerp(tw > wet ? in : out, wet, tw);
        // For highs and loud the fast rate applies when they drop, since dropping is their attack.
        highs = Mth.lerp(th < highs ? in : out, highs, th);
        loud = Mth.lerp(tl < loud ? in : out, loud, tl);
        // Pitch eases at a fixed 30% of the gap in both directions.
        pitch = Mth.lerp(0.30f, pitch, tp);

        // Inside these tolerances the state counts as at rest and snaps to neutral instead of
        // easing the last fraction.
        boolean quiet = wet < 0.01f && highs > 0.99f && loud > 0.99f && Math.abs(pitch - 1f) < 0.005f;
        if (quiet) {
            if (!neutral) toNeutral();
            return;
        }
        neutral = false;
        if (efx) {
            try {
                // A null or NONE request keeps the bound effect, so it keeps sounding while wet
                // releases.
                int type = want != null && want.effect() != NONE ? want.effect() : effectType;
                if (type != effectType && type > NONE) setEffect(type);
                // While effectType is still -1, the slot gain stays 0.
                EXTEfx.alAuxiliaryEffectSlotf(slot, EXTEfx.AL_EFFECTSLOT_GAIN, effectType > NONE ? wet : 0);
                EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, Mth.clamp(loud, 0, 1));
                EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, Mth.clamp(highs, 0.01f, 1));
                AL10.alGetError();
            } catch (Throwable t) {
                // Any throw turns EFX off for the session, but pitch still reaches sources through
                // apply.
                efx = false;
            }
        }
        for (var entry : SOURCES.entrySet())
            apply(entry.getKey(), entry.getValue());
    }

    private static void setEffect(int type) {
        effectType = type;
        switch (type) {
            case REVERB -> {
                EXTEfx.alEffecti(effect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
                EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_DECAY_TIME, 6.0f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_DENSITY, 1.0f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_DIFFUSION, 1.0f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_GAIN, 0.5f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_LATE_REVERB_GAIN, 2.5f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_REFLECTIONS_DELAY, 0.1f);
            }
            case ECHO -> {
                EXTEfx.alEffecti(effect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_ECHO);
                EXTEfx.alEffectf(effect, EXTEfx.AL_ECHO_DELAY, 0.2f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_ECHO_LRDELAY, 0.35f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_ECHO_DAMPING, 0.8f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_ECHO_FEEDBACK, 0.55f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_ECHO_SPREAD, -0.8f);
            }
            case CHORUS -> {
                EXTEfx.alEffecti(effect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_CHORUS);
                EXTEfx.alEffectf(effect, EXTEfx.AL_CHORUS_RATE, 0.8f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_CHORUS_DEPTH, 0.8f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_CHORUS_FEEDBACK, 0.3f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_CHORUS_DELAY, 0.016f);
            }
            case DISTORTION -> {
                EXTEfx.alEffecti(effect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_DISTORTION);
                EXTEfx.alEffectf(effect, EXTEfx.AL_DISTORTION_EDGE, 0.85f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_DISTORTION_GAIN, 0.35f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_DISTORTION_LOWPASS_CUTOFF, 6000f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_DISTORTION_EQCENTER, 1200f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_DISTORTION_EQBANDWIDTH, 2000f);
            }
            default -> {
                // FLANGER and anything unknown
                EXTEfx.alEffecti(effect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_FLANGER);
                EXTEfx.alEffectf(effect, EXTEfx.AL_FLANGER_RATE, 2.5f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_FLANGER_DEPTH, 0.9f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_FLANGER_FEEDBACK, 0.4f);
                EXTEfx.alEffectf(effect, EXTEfx.AL_FLANGER_DELAY, 0.004f);
            }
        }
        // The effect is rebound after its type and parameters change, so the slot uses the new
        // settings.
        EXTEfx.alAuxiliaryEffectSloti(slot, EXTEfx.AL_EFFECTSLOT_EFFECT, effect);
    }

    /**
     * The smoothed values are reset outright, so the next active tick eases up from rest.
     */
    private static void toNeutral() {
        neutral = true;
        wet = 0;
        pitch = 1;
        loud = 1;
        highs = 1;
        if (efx) {
            try {
                EXTEfx.alAuxiliaryEffectSlotf(slot, EXTEfx.AL_EFFECTSLOT_GAIN, 0);
            } catch (Throwable t) {
                efx = false;
            }
        }
        // With neutral already true, apply restores each source's base pitch and detaches it.
        for (var entry : SOURCES.entrySet())
            apply(entry.getKey(), entry.getValue());
    }
}
