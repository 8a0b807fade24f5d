// Stand-in for Minecraft's RenderStateShard (net.minecraft.client.renderer): named render states; setup/clear do nothing.
package net.minecraft.client.renderer;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
  protected final String name;
  private final Runnable setupState, clearState;

  public RenderStateShard(String name, Runnable setup, Runnable clear) {
    this.name = name;
    this.setupState = setup;
    this.clearState = clear;
  }

  /**
   * Both are empty in this stub and never run the stored setup or clear actions, unlike Minecraft,
   * which runs them.
   */
  public void setupRenderState() {}
  public void clearRenderState() {}
  public String toString() { return name; }

  protected static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency");
  protected static final TransparencyStateShard ADDITIVE_TRANSPARENCY = new TransparencyStateShard("additive_transparency");
  protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency");
  protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
  protected static final CullStateShard CULL = new CullStateShard(true);
  protected static final CullStateShard NO_CULL = new CullStateShard(false);
  protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
  protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
  protected static final WriteMaskStateShard DEPTH_WRITE = new WriteMaskStateShard(false, true);
  protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
  protected static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);
  protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
  protected static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);

  public static class TransparencyStateShard extends RenderStateShard {
    public TransparencyStateShard(String name) { super(name, () -> {}, () -> {}); }
    public TransparencyStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
  }

  public static class ShaderStateShard extends RenderStateShard {
    /**
     * The shader supplier is ignored here, unlike Minecraft, whose setup makes it the active
     * shader.
     */
    public ShaderStateShard(Supplier<ShaderInstance> shader) { super("shader", () -> {}, () -> {}); }
    public ShaderStateShard() { super("shader", () -> {}, () -> {}); }
  }

  public static class EmptyTextureStateShard extends RenderStateShard {
    public EmptyTextureStateShard() { super("texture", () -> {}, () -> {}); }
  }

  public static class TextureStateShard extends EmptyTextureStateShard {
    private final ResourceLocation texture;
    /**
     * Blur and mipmap are ignored and nothing is bound, unlike Minecraft's texture shard.
     */
    public TextureStateShard(ResourceLocation tex, boolean blur, boolean mipmap) { this.texture = tex; }
  }

  public static class BooleanStateShard extends RenderStateShard {
    private final boolean enabled;
    public BooleanStateShard(String name, boolean enabled) { super(name, () -> {}, () -> {}); this.enabled = enabled; }
  }

  public static class CullStateShard extends BooleanStateShard {
    public CullStateShard(boolean cull) { super("cull", cull); }
  }

  public static class LightmapStateShard extends BooleanStateShard {
    public LightmapStateShard(boolean on) { super("lightmap", on); }
  }

  public static class OverlayStateShard extends BooleanStateShard {
    public OverlayStateShard(boolean on) { super("overlay", on); }
  }

  public static class WriteMaskStateShard extends RenderStateShard {
    public WriteMaskStateShard(boolean color, boolean depth) { super("write_mask", () -> {}, () -> {}); }
  }
}
