// Stand-in for Minecraft's SoundEngine (net.minecraft.client.sounds): no audio device; exists for Forge's sound events.
package net.minecraft.client.sounds;

public class SoundEngine {
}
