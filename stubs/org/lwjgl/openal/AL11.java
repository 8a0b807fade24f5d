// Stand-in for LWJGL's AL11 (org.lwjgl.openal): a headless sound device that plays nothing but answers as a working one: a current context on a device with EFX; no source is open.
package org.lwjgl.openal;

public class AL11 extends AL10 {
  public static void alSource3i(int source, int param, int v1, int v2, int v3) {}
}
