// Stand-in for Minecraft's RenderBuffers (net.minecraft.client.renderer): the shared buffer sources.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

public class RenderBuffers {
  /**
   * One builder for every render type, with no fixed per-type buffers.
   */
  private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new BufferBuilder(256));
  private final MultiBufferSource.BufferSource crumblingBufferSource = MultiBufferSource.immediate(new BufferBuilder(256));

  public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
  public MultiBufferSource.BufferSource crumblingBufferSource() { return crumblingBufferSource; }

  public MultiBufferSource.BufferSource m_110104_() { return bufferSource(); }
}
