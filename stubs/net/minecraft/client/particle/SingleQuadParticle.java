// Stand-in for Minecraft's SingleQuadParticle (net.minecraft.client.particle): a camera-facing quad of a size; nothing is drawn.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class SingleQuadParticle extends Particle {
  // quadSize (SRG name)
  protected float f_107663_;

  protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
    super(level, x, y, z);
    this.f_107663_ = 0.1F * (f_107223_.nextFloat() * 0.5F + 0.5F) * 2.0F;
  }

  protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
    super(level, x, y, z, vx, vy, vz);
    this.f_107663_ = 0.1F * (f_107223_.nextFloat() * 0.5F + 0.5F) * 2.0F;
  }

  public float getQuadSize(float partial) { return f_107663_; }

  public Particle scale(float s) {
    f_107663_ *= s;
    return super.scale(s);
  }

}
