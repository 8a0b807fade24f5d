// Stand-in for Minecraft's WeighedSoundEvents (net.minecraft.client.sounds): the sounds an event id resolves to; here one, of the event's own name.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;

public class WeighedSoundEvents {
  private final Sound sound;

  public WeighedSoundEvents(ResourceLocation id) { this.sound = new Sound(id); }

  public Sound getSound() { return sound; }
}
