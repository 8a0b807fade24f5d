// Stand-in for Minecraft's ModelManager (net.minecraft.client.resources.model): every model is the empty placeholder (no quads).
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
  public static final BakedModel MISSING = new BakedModel() {
    private final TextureAtlasSprite sprite = new TextureAtlasSprite(new ResourceLocation("minecraft", "missingno"));
    public List<BakedQuad> getQuads(BlockState s, Direction d, RandomSource r) { return List.of(); }
    public TextureAtlasSprite getParticleIcon() { return sprite; }
  };

  /**
   * Any id gives the empty placeholder here, whereas the game returns that id's baked model when
   * one exists.
   */
  public BakedModel getModel(ResourceLocation id) { return MISSING; }
  public BakedModel getMissingModel() { return MISSING; }

}
