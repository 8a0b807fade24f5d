// Stand-in for Minecraft's SharedConstants (net.minecraft): the running game version (1.20.1).
package net.minecraft;

public class SharedConstants {
  private static final WorldVersion VERSION = type -> 15;

  public static WorldVersion getCurrentVersion() { return VERSION; }
}
