// Stand-in for Minecraft's SoundEvent (net.minecraft.sounds): a sound id (nothing is played by the stand-in).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
  private final ResourceLocation location;
  private final float range;
  private final boolean fixedRange;

  private SoundEvent(ResourceLocation location, float range, boolean fixedRange) {
    this.location = location; this.range = range; this.fixedRange = fixedRange;
  }

  /**
   * Only the variable-range factory exists here; vanilla also has createFixedRangeEvent.
   */
  public static SoundEvent createVariableRangeEvent(ResourceLocation id) { return new SoundEvent(id, 16.0F, false); }
  public static SoundEvent m_262824_(ResourceLocation id) { return createVariableRangeEvent(id); }

  public ResourceLocation getLocation() { return location; }
  public float getRange(float volume) { return fixedRange ? range : (volume > 1.0F ? 16.0F * volume : 16.0F); }
  @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
