// Stand-in for Minecraft's EffectInstance (net.minecraft.client.renderer): a post-pass program with named uniforms; nothing runs.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import java.util.HashMap;
import java.util.Map;

public class EffectInstance implements AutoCloseable {
  private static final AbstractUniform DUMMY = new AbstractUniform();
  private final String name;
  private final Map<String, Uniform> uniforms = new HashMap<>();

  public EffectInstance(String name, Iterable<String> uniformNames) {
    this.name = name;
    for (String u : uniformNames) uniforms.put(u, new Uniform(u));
  }

  public String getName() { return name; }
  public Uniform getUniform(String n) { return uniforms.get(n); }
  public AbstractUniform safeGetUniform(String n) { Uniform u = uniforms.get(n); return u != null ? u : DUMMY; }
  /**
   * Does nothing here; the game's version binds the program with its samplers and uniforms for
   * drawing.
   */
  public void apply() {}
  public void clear() {}
  public void close() {}

  // SRG names (1.20.1)
  public Uniform m_108952_(String n) { return getUniform(n); }
  public AbstractUniform m_108960_(String n) { return safeGetUniform(n); }
}
