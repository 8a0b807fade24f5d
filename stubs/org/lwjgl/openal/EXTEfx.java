// Stand-in for LWJGL's EXTEfx (org.lwjgl.openal): the EFX calls of the headless sound device (see ALC10): ids are handed out and filters, effects and slots keep the parameters set on them; nothing is heard.
package org.lwjgl.openal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class EXTEfx {
  public static final int AL_DISTORTION_EDGE = 1;
  public static final int AL_ECHO_DELAY = 1;
  public static final int AL_EFFECTSLOT_EFFECT = 1;
  public static final int AL_EFFECT_REVERB = 1;
  public static final int AL_FILTER_LOWPASS = 1;
  public static final int AL_LOWPASS_GAIN = 1;
  public static final int AL_REVERB_DENSITY = 1;
  public static final int AL_DISTORTION_GAIN = 2;
  public static final int AL_ECHO_LRDELAY = 2;
  public static final int AL_EFFECTSLOT_GAIN = 2;
  public static final int AL_EFFECT_CHORUS = 2;
  public static final int AL_LOWPASS_GAINHF = 2;
  public static final int AL_REVERB_DIFFUSION = 2;
  public static final int AL_CHORUS_RATE = 3;
  public static final int AL_DISTORTION_LOWPASS_CUTOFF = 3;
  public static final int AL_ECHO_DAMPING = 3;
  public static final int AL_EFFECT_DISTORTION = 3;
  public static final int AL_FLANGER_RATE = 3;
  public static final int AL_REVERB_GAIN = 3;
  public static final int AL_CHORUS_DEPTH = 4;
  public static final int AL_DISTORTION_EQCENTER = 4;
  public static final int AL_ECHO_FEEDBACK = 4;
  public static final int AL_EFFECT_ECHO = 4;
  public static final int AL_FLANGER_DEPTH = 4;
  public static final int AL_CHORUS_FEEDBACK = 5;
  public static final int AL_DISTORTION_EQBANDWIDTH = 5;
  public static final int AL_ECHO_SPREAD = 5;
  public static final int AL_EFFECT_FLANGER = 5;
  public static final int AL_FLANGER_FEEDBACK = 5;
  public static final int AL_REVERB_DECAY_TIME = 5;
  public static final int AL_CHORUS_DELAY = 6;
  public static final int AL_FLANGER_DELAY = 6;
  public static final int AL_REVERB_REFLECTIONS_DELAY = 8;
  public static final int AL_REVERB_LATE_REVERB_GAIN = 9;
  public static final int AL_EFFECT_TYPE = 32769;
  public static final int AL_FILTER_TYPE = 32769;
  public static final int AL_DIRECT_FILTER = 131077;
  public static final int AL_AUXILIARY_SEND_FILTER = 131078;

  /** Ids handed out by the alGen calls: a fresh positive int each time, so handles differ. */
  private static final AtomicInteger NAMES = new AtomicInteger();
  /**
   * One counter serves sources, effects, filters and slots, so ids never repeat across kinds,
   * unlike OpenAL's name space per kind.
   */
  static int next() { return NAMES.incrementAndGet(); }
  /** Parameters of every slot, effect and filter by id (ids are unique across the three); ints kept as floats. */
  private static final Map<Integer, Map<Integer, Float>> PARAMS = new ConcurrentHashMap<>();
  /**
   * Stores any parameter on any id, even one never generated, where OpenAL checks both and sets an
   * error.
   */
  private static void set(int id, int param, float value) { PARAMS.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(param, value); }
  /**
   * Unset parameters read 0, where EFX gives the type's default, such as 1 for a low-pass gain.
   */
  private static float get(int id, int param) { return PARAMS.getOrDefault(id, Map.of()).getOrDefault(param, 0f); }

  public static void alAuxiliaryEffectSlotf(int effectSlot, int param, float value) { set(effectSlot, param, value); }
  public static void alAuxiliaryEffectSloti(int effectSlot, int param, int value) { set(effectSlot, param, value); }
  public static void alEffectf(int effect, int param, float value) { set(effect, param, value); }
  public static void alEffecti(int effect, int param, int value) { set(effect, param, value); }
  public static void alFilterf(int filter, int param, float value) { set(filter, param, value); }
  public static void alFilteri(int filter, int param, int value) { set(filter, param, value); }
  public static float alGetAuxiliaryEffectSlotf(int effectSlot, int param) { return get(effectSlot, param); }
  public static int alGetAuxiliaryEffectSloti(int effectSlot, int param) { return (int) get(effectSlot, param); }
  public static int alGetEffecti(int effect, int param) { return (int) get(effect, param); }
  public static float alGetFilterf(int filter, int param) { return get(filter, param); }
  public static int alGenAuxiliaryEffectSlots() { return next(); }
  public static int alGenEffects() { return next(); }
  public static int alGenFilters() { return next(); }
}
