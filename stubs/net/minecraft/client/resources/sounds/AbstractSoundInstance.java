// Stand-in for Minecraft's AbstractSoundInstance (net.minecraft.client.resources.sounds).
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
  protected final ResourceLocation location;
  protected final SoundSource source;
  protected final RandomSource random;
  protected float volume = 1f, pitch = 1f;
  protected double x, y, z;
  protected boolean looping;
  protected int delay;
  protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
  protected boolean relative;
  protected Sound sound;

  protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
    this.location = location;
    this.source = source;
    this.random = random;
  }

  public ResourceLocation getLocation() { return location; }
  /**
   * This ignores the manager and never gives null, since every id resolves to one sound of its own
   * name. The game looks the id up and may find none.
   */
  public WeighedSoundEvents resolve(SoundManager manager) {
    WeighedSoundEvents events = new WeighedSoundEvents(location);
    sound = events.getSound();
    return events;
  }
  public Sound getSound() { return sound; }
  public int getDelay() { return delay; }
  public SoundSource getSource() { return source; }
  public float getVolume() { return volume; }
  public float getPitch() { return pitch; }
  public double getX() { return x; }
  public double getY() { return y; }
  public double getZ() { return z; }
  public boolean isLooping() { return looping; }
  public boolean isRelative() { return relative; }
  public SoundInstance.Attenuation getAttenuation() { return attenuation; }
}
