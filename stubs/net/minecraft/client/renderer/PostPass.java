// Stand-in for Minecraft's PostPass (net.minecraft.client.renderer): one pass of a post chain, holding its effect; process does nothing.
package net.minecraft.client.renderer;

public class PostPass implements AutoCloseable {
  private final EffectInstance effect;

  public PostPass(EffectInstance effect) { this.effect = effect; }

  public EffectInstance getEffect() { return effect; }
  public String getName() { return effect.getName(); }
  public void process(float partial) {}
  public void close() { effect.close(); }

  public EffectInstance m_110074_() { return getEffect(); }
}
