// Stand-in for Minecraft's TextureManager (net.minecraft.client.renderer.texture): textures registered by id; unknown ids get a blank placeholder.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager implements AutoCloseable {
  private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
  private int dynamicCount;

  public void register(ResourceLocation id, AbstractTexture tex) { byPath.put(id, tex); }

  public ResourceLocation register(String name, DynamicTexture tex) {
    // One counter serves all names, so ids run a_1 then b_2; Minecraft numbers each name from 1.
    ResourceLocation id = new ResourceLocation("dynamic/" + name + "_" + (++dynamicCount));
    register(id, tex);
    return id;
  }

  public AbstractTexture getTexture(ResourceLocation id) {
    return byPath.computeIfAbsent(id, SimpleTexture::new);
  }

  public AbstractTexture getTexture(ResourceLocation id, AbstractTexture fallback) { return byPath.getOrDefault(id, fallback); }

  public void bindForSetup(ResourceLocation id) {}
  public void release(ResourceLocation id) {
    AbstractTexture t = byPath.remove(id);
    if (t != null) t.close();
  }
  public void close() { byPath.clear(); }

  // SRG names (1.20.1)
  public AbstractTexture m_118506_(ResourceLocation id) { return getTexture(id); }
  public void m_174784_(ResourceLocation id) { bindForSetup(id); }
}
