// Stand-in for LWJGL's ALC10 (org.lwjgl.openal): a headless sound device that plays nothing but answers as a working one: a current context on a device with EFX; no source is open.
package org.lwjgl.openal;

public class ALC10 {
  public static long alcGetContextsDevice(long context) { return context == 0L ? 0L : 1L; }
  public static long alcGetCurrentContext() { return 1L; }
  public static boolean alcIsExtensionPresent(long deviceHandle, CharSequence extName) {
    return deviceHandle != 0L && "ALC_EXT_EFX".contentEquals(extName);
  }
}
