// Stand-in for Minecraft's ParticleProvider (net.minecraft.client.particle): makes a particle for an options value.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

public interface ParticleProvider<T extends ParticleOptions> {
  // The host calls the SRG name; a provider implements either name.
  default Particle m_6966_(T options, ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
    return createParticle(options, level, x, y, z, vx, vy, vz);
  }

  default Particle createParticle(T options, ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
    return null;
  }

  interface Sprite<T extends ParticleOptions> {
    TextureSheetParticle createParticle(T options, ClientLevel level, double x, double y, double z, double vx, double vy, double vz);
  }
}
