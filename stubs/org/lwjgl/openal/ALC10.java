// Stand-in for LWJGL's ALC10 (org.lwjgl.openal): the headless game has no sound device; calls do nothing and return neutral values.
package org.lwjgl.openal;

public class ALC10 {
  public static long alcGetContextsDevice(long context) { return 0L; }
  public static long alcGetCurrentContext() { return 0L; }
  public static boolean alcIsExtensionPresent(long deviceHandle, CharSequence extName) { return false; }
}
