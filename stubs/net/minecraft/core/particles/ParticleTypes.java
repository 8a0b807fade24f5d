// Stand-in for Minecraft's ParticleTypes (net.minecraft.core.particles): the vanilla particle types the mod names, registered by id.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ParticleTypes {
  private ParticleTypes() {}

  public static final SimpleParticleType CRIT = simple("crit");
  public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke");
  public static final SimpleParticleType POOF = simple("poof");
  public static final SimpleParticleType SONIC_BOOM = simple("sonic_boom");
  public static final SimpleParticleType SQUID_INK = simple("squid_ink");
  /**
   * Built with no deserializer and with a codec whose unit value is null, so parsing a block
   * particle yields no state; the game's block particle reads its block state in both cases.
   */
  public static final ParticleType<BlockParticleOption> BLOCK = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "block",
      new ParticleType<BlockParticleOption>(false, null) {
        @Override public Codec<BlockParticleOption> m_7652_() { return Codec.unit(() -> null); }
      });

  public static final SimpleParticleType f_123797_ = CRIT;

  private static SimpleParticleType simple(String id) {
    return Registry.register(BuiltInRegistries.PARTICLE_TYPE, id, new SimpleParticleType(false));
  }
}
