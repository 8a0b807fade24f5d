// Stand-in for LWJGL's AL10 (org.lwjgl.openal): a headless sound device that plays nothing but answers as a working one: a current context on a device with EFX; no source is open.
package org.lwjgl.openal;

public class AL10 {
  public static final int AL_NO_ERROR = 0;
  public static final int AL_PITCH = 4099;

  public static int alGetError() { return AL_NO_ERROR; }
  public static boolean alIsSource(int source) { return false; }
  public static void alSourcef(int source, int param, float value) {}
  public static void alSourcei(int source, int param, int value) {}
}
