// Stand-in for Minecraft's SoundManager (net.minecraft.client.sounds): no audio; remembers which instances are "playing" until stopped, each on an OpenAL source of the headless device (org.lwjgl.openal stand-in) that holds its pitch.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
  private final Set<SoundInstance> playing = new HashSet<>();
  private final SoundEngine soundEngine = new SoundEngine();
  private final Map<SoundInstance, Integer> sources = new HashMap<>();

  public SoundEngine getSoundEngine() { return soundEngine; }

  // Forge's hook: PlaySoundEvent may swap the sound or mute it (null).
  public void play(SoundInstance s) {
    if (s == null) return;
    net.minecraftforge.client.event.sound.PlaySoundEvent ev = new net.minecraftforge.client.event.sound.PlaySoundEvent(soundEngine, s);
    net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(ev);
    SoundInstance played = ev.getSound();
    // The engine resolves the sound it plays from the instance's event id.
    if (played == null || played.resolve(this) == null || !playing.add(played)) return;
    // The engine gives the sound a source at its own pitch, then Forge tells of the channel.
    int source = org.lwjgl.openal.AL10.alGenSources();
    org.lwjgl.openal.AL10.alSourcef(source, org.lwjgl.openal.AL10.AL_PITCH, played.getPitch());
    sources.put(played, source);
    net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
        new net.minecraftforge.client.event.sound.PlaySoundSourceEvent(soundEngine, played, new com.mojang.blaze3d.audio.Channel(source)));
  }
  /** The OpenAL source a playing sound holds, or 0. */
  public int source(SoundInstance s) { return sources.getOrDefault(s, 0); }
  public void playDelayed(SoundInstance s, int delay) { play(s); }
  public void stop(SoundInstance s) { playing.remove(s); free(); }
  public void stop() { playing.clear(); free(); }

  public void stop(ResourceLocation id, SoundSource source) {
    playing.removeIf(s -> (id == null || s.getLocation().equals(id)) && (source == null || s.getSource() == source));
    free();
  }

  private void free() {
    sources.entrySet().removeIf(e -> {
      if (playing.contains(e.getKey())) return false;
      org.lwjgl.openal.AL10.alDeleteSources(e.getValue());
      return true;
    });
  }

  public boolean isActive(SoundInstance s) { return playing.contains(s); }

  // SRG names (1.20.1)
  public void m_120386_(ResourceLocation id, SoundSource source) { stop(id, source); }
}
