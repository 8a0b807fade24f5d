// Stand-in for Forge's SoundEvent (net.minecraftforge.client.event.sound): base of the client sound events.
package net.minecraftforge.client.event.sound;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraftforge.eventbus.api.Event;

public abstract class SoundEvent extends Event {
    private final SoundEngine engine;

    protected SoundEvent(SoundEngine engine) {
        this.engine = engine;
    }

    public SoundEngine getEngine() {
        return engine;
    }

    /** A sound was given a channel (a source) to play on. */
    public abstract static class SoundSourceEvent extends SoundEvent {
        private final SoundInstance sound;
        private final Channel channel;
        private final String name;

        protected SoundSourceEvent(SoundEngine engine, SoundInstance sound, Channel channel) {
            super(engine);
            this.sound = sound;
            this.channel = channel;
            this.name = sound.getLocation().getPath();
        }

        public SoundInstance getSound() {
            return sound;
        }

        public Channel getChannel() {
            return channel;
        }

        public String getName() {
            return name;
        }
    }
}
