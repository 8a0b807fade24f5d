// Stand-in for LWJGL's AL11 (org.lwjgl.openal): a headless sound device that plays nothing but answers as a working one: a current context on a device with EFX; sources keep what is set on them.
package org.lwjgl.openal;

public class AL11 extends AL10 {
  /** Keeps the first value (for a send: the effect slot). */
  public static void alSource3i(int source, int param, int v1, int v2, int v3) { alSourcei(source, param, v1); }
}
