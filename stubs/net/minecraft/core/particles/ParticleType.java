// Stand-in for Minecraft's ParticleType (net.minecraft.core.particles): a registered particle kind with its deserializer and codec.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;

public abstract class ParticleType<T extends ParticleOptions> {
  private final boolean overrideLimiter;
  private final ParticleOptions.Deserializer<T> deserializer;

  protected ParticleType(boolean overrideLimiter, ParticleOptions.Deserializer<T> deserializer) {
    this.overrideLimiter = overrideLimiter;
    this.deserializer = deserializer;
  }

  public boolean getOverrideLimiter() { return overrideLimiter; }
  public ParticleOptions.Deserializer<T> getDeserializer() { return deserializer; }
  public abstract Codec<T> m_7652_();
  public Codec<T> codec() { return m_7652_(); }
}
