// Stand-in for LWJGL's AL11 (org.lwjgl.openal): the headless game has no sound device; calls do nothing and return neutral values.
package org.lwjgl.openal;

public class AL11 extends AL10 {
  public static void alSource3i(int source, int param, int v1, int v2, int v3) {}
}
