// Stand-in for LWJGL's AL10 (org.lwjgl.openal): a headless sound device that plays nothing but answers as a working one: a current context on a device with EFX; sources opened by the stand-in SoundManager keep the parameters set on them.
package org.lwjgl.openal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AL10 {
  public static final int AL_NO_ERROR = 0;
  public static final int AL_PITCH = 4099;

  /** Open sources, each with its parameters as last set (ints kept as floats). */
  static final Map<Integer, Map<Integer, Float>> SOURCES = new ConcurrentHashMap<>();

  public static int alGetError() { return AL_NO_ERROR; }
  public static int alGenSources() {
    int id = EXTEfx.next();
    SOURCES.put(id, new ConcurrentHashMap<>());
    return id;
  }
  public static void alDeleteSources(int source) { SOURCES.remove(source); }
  public static boolean alIsSource(int source) { return SOURCES.containsKey(source); }
  public static void alSourcef(int source, int param, float value) {
    Map<Integer, Float> p = SOURCES.get(source);
    if (p != null) p.put(param, value);
  }
  public static void alSourcei(int source, int param, int value) { alSourcef(source, param, value); }
  public static float alGetSourcef(int source, int param) { return SOURCES.getOrDefault(source, Map.of()).getOrDefault(param, 0f); }
  public static int alGetSourcei(int source, int param) { return (int) alGetSourcef(source, param); }
}
