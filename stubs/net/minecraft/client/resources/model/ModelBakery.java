// Stand-in for Minecraft's ModelBakery (net.minecraft.client.resources.model): the destroy-stage render types and fire materials.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelBakery {
  public static final Material FIRE_0 = new Material(TextureAtlas.LOCATION_BLOCKS, new ResourceLocation("block/fire_0"));
  public static final Material FIRE_1 = new Material(TextureAtlas.LOCATION_BLOCKS, new ResourceLocation("block/fire_1"));
  public static final List<ResourceLocation> DESTROY_STAGES = new ArrayList<>();
  public static final List<RenderType> DESTROY_TYPES = new ArrayList<>();

  static {
    for (int i = 0; i < 10; i++) {
      ResourceLocation tex = new ResourceLocation("block/destroy_stage_" + i);
      DESTROY_STAGES.add(tex);
      // The game builds these with RenderType.crumbling. Here each stage uses entityCutoutNoCull
      // over the same texture.
      DESTROY_TYPES.add(RenderType.entityCutoutNoCull(new ResourceLocation("textures/" + tex.getPath() + ".png")));
    }
  }

  public static final Material f_119219_ = FIRE_0;
  public static final Material f_119220_ = FIRE_1;
  public static final List<RenderType> f_119229_ = DESTROY_TYPES;
}
