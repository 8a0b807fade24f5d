// Stand-in for Minecraft's Sound (net.minecraft.client.resources.sounds): one sound file an event resolved to (no audio is read).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
  private final ResourceLocation location;

  public Sound(ResourceLocation location) { this.location = location; }

  public ResourceLocation getLocation() { return location; }
}
