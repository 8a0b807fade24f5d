// Stand-in for LWJGL's AL10 (org.lwjgl.openal): the headless game has no sound device; calls do nothing and return neutral values.
package org.lwjgl.openal;

public class AL10 {
  public static final int AL_NO_ERROR = 0;
  public static final int AL_PITCH = 4099;

  public static int alGetError() { return AL_NO_ERROR; }
  public static boolean alIsSource(int source) { return false; }
  public static void alSourcef(int source, int param, float value) {}
  public static void alSourcei(int source, int param, int value) {}
}
