// Stand-in for Minecraft's PostChain (net.minecraft.client.renderer): reads the chain JSON (passes and their uniform names) like the real one; nothing is drawn.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
  private final RenderTarget screenTarget;
  private final ResourceManager resourceManager;
  private final String name;
  // Mojang name only: the mod's accessor mixin reads it as "passes"
  private final List<PostPass> passes = new ArrayList<>();
  private int screenWidth, screenHeight;

  public PostChain(TextureManager textures, ResourceManager resources, RenderTarget target, ResourceLocation id)
      throws IOException {
    this.resourceManager = resources;
    this.screenTarget = target;
    this.name = id.toString();
    this.screenWidth = target.viewWidth;
    this.screenHeight = target.viewHeight;
    // Only pass program names and uniform names are read; Minecraft also builds the chain's render
    // targets and pass samplers.
    JsonObject json = read(id);
    if (json.has("passes")) {
      for (JsonElement e : json.getAsJsonArray("passes")) {
        JsonObject p = e.getAsJsonObject();
        String program = p.get("name").getAsString();
        Set<String> uniforms = new LinkedHashSet<>();
        ResourceLocation prog = new ResourceLocation(program);
        try {
          JsonObject pj = read(new ResourceLocation(prog.getNamespace(), "shaders/program/" + prog.getPath() + ".json"));
          if (pj.has("uniforms")) for (JsonElement u : pj.getAsJsonArray("uniforms")) uniforms.add(u.getAsJsonObject().get("name").getAsString());
        } catch (IOException missing) {
          // the real chain fails here too; the pass is kept with the uniforms the chain names
        }
        if (p.has("uniforms")) for (JsonElement u : p.getAsJsonArray("uniforms")) uniforms.add(u.getAsJsonObject().get("name").getAsString());
        passes.add(new PostPass(new EffectInstance(program, uniforms)));
      }
    }
  }

  private JsonObject read(ResourceLocation id) throws IOException {
    if (resourceManager == null) throw new IOException("no resource manager: " + id);
    try (InputStream in = resourceManager.getResource(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString())).open()) {
      return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }
  }

  public String getName() { return name; }

  /**
   * Only records the size, unlike Minecraft, which also resizes the chain's render targets and
   * updates each pass.
   */
  public void resize(int w, int h) {
    screenWidth = w;
    screenHeight = h;
  }

  /**
   * Each pass's process is empty here, unlike Minecraft, which runs the shader passes.
   */
  public void process(float partial) {
    for (PostPass p : passes) p.process(partial);
  }

  public void close() {
    for (PostPass p : passes) p.close();
  }

  // SRG names (1.20.1)
  public void m_110025_(int w, int h) { resize(w, h); }
  public void m_110023_(float partial) { process(partial); }
}
