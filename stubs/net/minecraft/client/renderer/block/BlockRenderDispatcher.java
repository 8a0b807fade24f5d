// Stand-in for Minecraft's BlockRenderDispatcher (net.minecraft.client.renderer.block): block models are placeholders; rendering does nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Every state gets ModelManager.MISSING and renderSingleBlock draws nothing; Minecraft looks up
 * each state's baked model and draws it.
 */
public class BlockRenderDispatcher {
  public BakedModel getBlockModel(BlockState state) { return ModelManager.MISSING; }

  public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {}

  public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                ModelData data, RenderType type) {}

  public BakedModel m_110910_(BlockState state) { return getBlockModel(state); }
  public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    renderSingleBlock(state, pose, buffers, light, overlay);
  }
}
