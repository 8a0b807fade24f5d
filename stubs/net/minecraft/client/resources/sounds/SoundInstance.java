// Stand-in for Minecraft's SoundInstance (net.minecraft.client.resources.sounds): a sound to play (id, source, volume, pitch, position).
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
  ResourceLocation getLocation();
  WeighedSoundEvents resolve(SoundManager manager);
  Sound getSound();
  int getDelay();
  SoundSource getSource();
  float getVolume();
  float getPitch();
  double getX();
  double getY();
  double getZ();
  boolean isLooping();
  boolean isRelative();
  Attenuation getAttenuation();

  static RandomSource createUnseededRandom() { return RandomSource.create(); }


  enum Attenuation { NONE, LINEAR }
}
