// Stand-in for Minecraft's TickableSoundInstance (net.minecraft.client.resources.sounds): a sound that updates and stops itself each tick.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
  boolean isStopped();
  void tick();
}
