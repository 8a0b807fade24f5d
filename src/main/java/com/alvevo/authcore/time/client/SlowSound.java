package com.alvevo.authcore.time.client;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;

/**
 * A sound played inside slowed time: the same sound, its pitch scaled by
 * {@link ClientZones#soundRate} where it plays.
 */
final class SlowSound implements SoundInstance {

    private final SoundInstance sound;
    private final float rate;

    private SlowSound(SoundInstance sound, float rate) {
        this.sound = sound;
        this.rate = rate;
    }

    static void onPlay(PlaySoundEvent event) {
        SoundInstance s = event.getSound();
        // Tickable sounds move and stop themselves each tick, which a wrapper would hide.
        if (s == null || s instanceof TickableSoundInstance) return;
        double rate = ClientZones.soundRate(s.getX(), s.getY(), s.getZ(), s.isRelative());
        // Within 0.001 of full rate the sound is left alone.
        if (rate < 0.999) event.setSound(new SlowSound(s, (float) rate));
    }

    @Override public float getPitch() { return sound.getPitch() * rate; }

    @Override public ResourceLocation getLocation() { return sound.getLocation(); }
    @Override public WeighedSoundEvents resolve(SoundManager manager) { return sound.resolve(manager); }
    @Override public Sound getSound() { return sound.getSound(); }
    @Override public int getDelay() { return sound.getDelay(); }
    @Override public SoundSource getSource() { return sound.getSource(); }
    @Override public float getVolume() { return sound.getVolume(); }
    @Override public double getX() { return sound.getX(); }
    @Override public double getY() { return sound.getY(); }
    @Override public double getZ() { return sound.getZ(); }
    @Override public boolean isLooping() { return sound.isLooping(); }
    @Override public boolean isRelative() { return sound.isRelative(); }
    @Override public Attenuation getAttenuation() { return sound.getAttenuation(); }
}
