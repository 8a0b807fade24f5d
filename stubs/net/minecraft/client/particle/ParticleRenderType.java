// Stand-in for Minecraft's ParticleRenderType (net.minecraft.client.particle): the named sheets; begin/end draw nothing.
package net.minecraft.client.particle;

/**
 * Declares no begin or end methods here, unlike the game's interface, which sets up and flushes
 * each sheet's drawing.
 */
public interface ParticleRenderType {
  ParticleRenderType TERRAIN_SHEET = new Named("TERRAIN_SHEET");
  ParticleRenderType PARTICLE_SHEET_OPAQUE = new Named("PARTICLE_SHEET_OPAQUE");
  ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new Named("PARTICLE_SHEET_TRANSLUCENT");
  ParticleRenderType PARTICLE_SHEET_LIT = new Named("PARTICLE_SHEET_LIT");
  ParticleRenderType CUSTOM = new Named("CUSTOM");
  ParticleRenderType NO_RENDER = new Named("NO_RENDER");

  // SRG names (1.20.1)
  ParticleRenderType f_107429_ = TERRAIN_SHEET;
  ParticleRenderType f_107430_ = PARTICLE_SHEET_OPAQUE;
  ParticleRenderType f_107431_ = PARTICLE_SHEET_TRANSLUCENT;
  ParticleRenderType f_107432_ = PARTICLE_SHEET_LIT;
  ParticleRenderType f_107433_ = CUSTOM;
  ParticleRenderType f_107434_ = NO_RENDER;

  final class Named implements ParticleRenderType {
    private final String name;
    Named(String name) { this.name = name; }
    public String toString() { return name; }
  }
}
