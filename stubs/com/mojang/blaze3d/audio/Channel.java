// Stand-in for Mojang's Channel (com.mojang.blaze3d.audio): an OpenAL source id (none is opened headless).
package com.mojang.blaze3d.audio;

public class Channel {
  private final int source;

  public Channel(int source) { this.source = source; }

  public boolean playing() { return false; }
  public void stop() {}
}
