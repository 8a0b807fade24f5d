// Stand-in for Minecraft's BlockParticleOption (net.minecraft.core.particles): a block-textured particle (the block state it shows).
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
  private final ParticleType<BlockParticleOption> type;
  private final BlockState state;

  public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) { this.type = type; this.state = state; }

  public BlockState getState() { return state; }
  @Override public ParticleType<BlockParticleOption> m_6012_() { return type; }
  /**
   * The body is empty, so nothing is written; the game writes the block state's id to the buffer
   * here.
   */
  @Override public void m_7711_(FriendlyByteBuf buf) {}
  @Override public String m_5942_() { return BuiltInRegistries.PARTICLE_TYPE.getKey(type) + " " + state; }
}
