// Stand-in for Minecraft's SoundManager (net.minecraft.client.sounds): no audio; remembers which instances are "playing" until stopped.
package net.minecraft.client.sounds;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
  private final Set<SoundInstance> playing = new HashSet<>();
  private final SoundEngine soundEngine = new SoundEngine();

  public SoundEngine getSoundEngine() { return soundEngine; }

  // Forge's hook: PlaySoundEvent may swap the sound or mute it (null).
  public void play(SoundInstance s) {
    if (s == null) return;
    net.minecraftforge.client.event.sound.PlaySoundEvent ev = new net.minecraftforge.client.event.sound.PlaySoundEvent(soundEngine, s);
    net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(ev);
    if (ev.getSound() != null) playing.add(ev.getSound());
  }
  public void playDelayed(SoundInstance s, int delay) { play(s); }
  public void stop(SoundInstance s) { playing.remove(s); }
  public void stop() { playing.clear(); }

  public void stop(ResourceLocation id, SoundSource source) {
    playing.removeIf(s -> (id == null || s.getLocation().equals(id)) && (source == null || s.getSource() == source));
  }

  public boolean isActive(SoundInstance s) { return playing.contains(s); }

  // SRG names (1.20.1)
  public void m_120386_(ResourceLocation id, SoundSource source) { stop(id, source); }
}
