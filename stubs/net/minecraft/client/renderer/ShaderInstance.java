// Stand-in for Minecraft's ShaderInstance (net.minecraft.client.renderer): a named shader with named uniforms (Forge's form reads them from its JSON); apply/clear do nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;

public class ShaderInstance implements AutoCloseable {
  private static final AbstractUniform DUMMY = new AbstractUniform();
  private final String name;
  private final VertexFormat format;
  private final Map<String, Uniform> uniforms = new HashMap<>();
  public final Uniform MODEL_VIEW_MATRIX, PROJECTION_MATRIX, COLOR_MODULATOR, FOG_START, FOG_END, FOG_COLOR, FOG_SHAPE;

  public ShaderInstance(String name, VertexFormat format) {
    this.name = name;
    this.format = format;
    MODEL_VIEW_MATRIX = uniform("ModelViewMat");
    PROJECTION_MATRIX = uniform("ProjMat");
    COLOR_MODULATOR = uniform("ColorModulator");
    FOG_START = uniform("FogStart");
    FOG_END = uniform("FogEnd");
    FOG_COLOR = uniform("FogColor");
    FOG_SHAPE = uniform("FogShape");
  }

  /** Forge's form: a shader named by a resource id, read from shaders/core/PATH.json with its uniforms (a missing file throws). */
  public ShaderInstance(net.minecraft.server.packs.resources.ResourceProvider provider, net.minecraft.resources.ResourceLocation id,
                        VertexFormat format) throws java.io.IOException {
    // Only uniform names are read; Minecraft also reads samplers and compiles the vertex and
    // fragment programs.
    this(id.toString(), format);
    var file = new net.minecraft.resources.ResourceLocation(id.getNamespace(), "shaders/core/" + id.getPath() + ".json");
    try (var in = provider.getResource(file).orElseThrow(() -> new java.io.FileNotFoundException(file.toString())).open()) {
      var json = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
          .getAsJsonObject();
      if (json.has("uniforms")) for (var u : json.getAsJsonArray("uniforms")) uniform(u.getAsJsonObject().get("name").getAsString());
    }
  }

  private Uniform uniform(String n) {
    Uniform u = new Uniform(n);
    uniforms.put(n, u);
    return u;
  }

  public String getName() { return name; }
  public VertexFormat getVertexFormat() { return format; }
  /**
   * Always 0 here, unlike Minecraft, which returns the GL program id.
   */
  public int getId() { return 0; }
  public Uniform getUniform(String n) { return uniforms.get(n); }
  public AbstractUniform safeGetUniform(String n) { Uniform u = uniforms.get(n); return u != null ? u : DUMMY; }
  /**
   * Samplers are ignored and apply and clear do nothing, unlike Minecraft, which binds them and
   * the program.
   */
  public void setSampler(String n, Object tex) {}
  public void apply() {}
  public void clear() {}
  public void close() {}

  // SRG names (1.20.1)
  public void m_173362_() { clear(); }
}
