// Stand-in for Minecraft's RenderType (net.minecraft.client.renderer): named render types (one object per name and texture, printed as "RenderType[name:state]"); nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
  private static final Map<String, RenderType> TYPES = new HashMap<>();

  private final VertexFormat format;
  private final VertexFormat.Mode mode;
  private final int bufferSize;

  /**
   * The crumbling and sort flags and the setup and clear actions are accepted but not kept for use
   * here.
   */
  public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                    boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
    super(name, setup, clear);
    this.format = format;
    this.mode = mode;
    this.bufferSize = bufferSize;
  }

  public VertexFormat format() { return format; }
  /**
   * Always false and empty here, unlike Minecraft, where some composite types report an outline
   * type.
   */
  public boolean isOutline() { return false; }
  public java.util.Optional<RenderType> outline() { return java.util.Optional.empty(); }
  public VertexFormat.Mode mode() { return mode; }
  public int bufferSize() { return bufferSize; }
  /**
   * Empty body, unlike Minecraft, which uploads and draws the builder's vertices.
   */
  public void end(com.mojang.blaze3d.vertex.BufferBuilder b, com.mojang.blaze3d.vertex.VertexSorting s) {}

  public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                                           boolean crumbling, boolean sort, CompositeState state) {
    return new CompositeRenderType(name, format, mode, size, crumbling, sort, state);
  }

  public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                                           CompositeState state) {
    return create(name, format, mode, size, false, false, state);
  }

  private static RenderType named(String name, VertexFormat format, VertexFormat.Mode mode) {
    // Block layers get the entity vertex format and a 256 buffer here, unlike Minecraft, which
    // uses the block format and far larger buffers.
    return TYPES.computeIfAbsent(name, n -> new CompositeRenderType(n, format, mode, 256, false, false, CompositeState.builder().createCompositeState(false)));
  }

  private static RenderType entity(String kind, ResourceLocation tex) {
    return TYPES.computeIfAbsent(kind + "[" + tex + "]", n -> new CompositeRenderType(kind, DefaultVertexFormat.NEW_ENTITY,
        VertexFormat.Mode.QUADS, 256, false, false, CompositeState.builder().createCompositeState(false), tex));
  }

  public static RenderType solid() { return named("solid", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS); }
  public static RenderType cutout() { return named("cutout", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS); }
  public static RenderType translucent() { return named("translucent", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS); }
  public static RenderType translucentMovingBlock() { return named("translucent_moving_block", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS); }
  public static RenderType armorCutoutNoCull(ResourceLocation t) { return entity("armor_cutout_no_cull", t); }
  public static RenderType entitySolid(ResourceLocation t) { return entity("entity_solid", t); }
  public static RenderType entityCutout(ResourceLocation t) { return entity("entity_cutout", t); }
  public static RenderType entityCutoutNoCull(ResourceLocation t) { return entity("entity_cutout_no_cull", t); }
  public static RenderType entityTranslucent(ResourceLocation t) { return entity("entity_translucent", t); }
  public static RenderType entityTranslucentCull(ResourceLocation t) { return entity("entity_translucent_cull", t); }
  public static RenderType entityTranslucentEmissive(ResourceLocation t) { return entity("entity_translucent_emissive", t); }
  /**
   * The u and v offsets are ignored in this stub, unlike Minecraft, which scrolls the texture by
   * them.
   */
  public static RenderType energySwirl(ResourceLocation t, float u, float v) { return entity("energy_swirl", t); }
  /**
   * Uses the entity vertex format here, unlike Minecraft's text type, which has its own position,
   * color, texture and lightmap format.
   */
  public static RenderType text(ResourceLocation t) { return entity("text", t); }
  public static RenderType lightning() { return named("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS); }
  public static RenderType lines() { return named("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES); }
  public static RenderType debugQuads() { return named("debug_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS); }
  public static RenderType gui() { return named("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS); }

  // SRG names (1.20.1)
  public static RenderType m_110469_() { return translucentMovingBlock(); }
  public static RenderType m_110431_(ResourceLocation t) { return armorCutoutNoCull(t); }
  public static RenderType m_110458_(ResourceLocation t) { return entityCutoutNoCull(t); }
  public static RenderType m_110473_(ResourceLocation t) { return entityTranslucent(t); }
  public static RenderType m_110504_() { return lines(); }
  public static RenderType m_269166_() { return debugQuads(); }
  public static RenderType m_285907_() { return gui(); }

  public static final class CompositeRenderType extends RenderType {
    private final CompositeState state;
    private final ResourceLocation texture;

    CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                        boolean crumbling, boolean sort, CompositeState state) {
      this(name, format, mode, size, crumbling, sort, state, null);
    }

    CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                        boolean crumbling, boolean sort, CompositeState state, ResourceLocation texture) {
      super(name, format, mode, size, crumbling, sort, () -> {}, () -> {});
      this.state = state;
      this.texture = texture;
    }

    /** The name first, then the state with its texture: "RenderType[name:CompositeState[...]]". */
    @Override public String toString() {
      // Shows only the name and texture, unlike Minecraft, which prints every state shard.
      return "RenderType[" + name + ":CompositeState[[texture[Optional[" + (texture == null ? "" : texture) + "]]]]]";
    }
  }

  public static final class CompositeState {
    private CompositeState() {}

    public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

    public static class CompositeStateBuilder {
      /**
       * Every setter ignores its argument here, so a built state holds nothing, unlike Minecraft.
       */
      public CompositeStateBuilder setShaderState(ShaderStateShard s) { return this; }
      public CompositeStateBuilder setTextureState(EmptyTextureStateShard s) { return this; }
      public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) { return this; }
      public CompositeStateBuilder setCullState(CullStateShard s) { return this; }
      public CompositeStateBuilder setLightmapState(LightmapStateShard s) { return this; }
      public CompositeStateBuilder setOverlayState(OverlayStateShard s) { return this; }
      public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) { return this; }
      public CompositeState createCompositeState(boolean outline) { return new CompositeState(); }
    }
  }
}
