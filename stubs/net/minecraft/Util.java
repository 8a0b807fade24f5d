// Stand-in for Minecraft's Util (net.minecraft): millisecond clock and the nil UUID.
package net.minecraft;

import java.util.UUID;

public final class Util {
  private Util() {}
  public static final UUID NIL_UUID = new UUID(0L, 0L);
  public static long getMillis() { return System.nanoTime() / 1_000_000L; }
  public static long m_137550_() { return getMillis(); }
}
