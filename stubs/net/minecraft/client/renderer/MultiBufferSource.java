// Stand-in for Minecraft's MultiBufferSource (net.minecraft.client.renderer): hands out vertex consumers per render type; batches end without drawing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;

public interface MultiBufferSource {
  VertexConsumer getBuffer(RenderType type);

  default VertexConsumer m_6299_(RenderType type) { return getBuffer(type); }

  static BufferSource immediate(BufferBuilder builder) { return new BufferSource(builder, Map.of()); }

  static BufferSource immediateWithBuffers(Map<RenderType, BufferBuilder> fixed, BufferBuilder builder) {
    return new BufferSource(builder, fixed);
  }


  static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixed, BufferBuilder builder) {
    return immediateWithBuffers(fixed, builder);
  }

  class BufferSource implements MultiBufferSource {
    protected final BufferBuilder builder;
    protected final Map<RenderType, BufferBuilder> fixedBuffers;

    protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixed) {
      this.builder = builder;
      this.fixedBuffers = fixed;
    }

    public VertexConsumer getBuffer(RenderType type) {
      BufferBuilder b = fixedBuffers.getOrDefault(type, builder);
      if (!b.building()) b.begin(type.mode(), type.format());
      return b;
    }

    /**
     * Discards the built vertices, unlike Minecraft, which draws each batch through its render
     * type; nothing reaches the screen.
     */
    public void endBatch() {
      builder.discard();
      for (BufferBuilder b : fixedBuffers.values()) b.discard();
    }

    public void endBatch(RenderType type) { fixedBuffers.getOrDefault(type, builder).discard(); }
    public void endLastBatch() { builder.discard(); }

    // SRG names (1.20.1)
    public void m_109911_() { endBatch(); }
    public void m_109912_(RenderType type) { endBatch(type); }
  }
}
