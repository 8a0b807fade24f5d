// Stand-in for Minecraft's MusicManager (net.minecraft.client.sounds): no music plays.
package net.minecraft.client.sounds;

public class MusicManager {
  public void stopPlaying() {}
  public void tick() {}
}
