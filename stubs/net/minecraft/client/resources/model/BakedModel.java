// Stand-in for Minecraft's BakedModel (net.minecraft.client.resources.model, with Forge's additions): quads and a particle sprite.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public interface BakedModel {
  List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand);

  TextureAtlasSprite getParticleIcon();

  default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data, RenderType type) {
    return getQuads(state, side, rand);
  }

  default TextureAtlasSprite getParticleIcon(ModelData data) { return getParticleIcon(); }

  /**
   * Fixed defaults here; in the game useAmbientOcclusion and isGui3d have no default body, so each
   * model declares its own.
   */
  default boolean useAmbientOcclusion() { return true; }
  default boolean isGui3d() { return false; }

}
