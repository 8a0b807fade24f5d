// Stand-in for Minecraft's EntityRendererProvider (net.minecraft.client.renderer.entity): a renderer factory and its context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
  EntityRenderer<T> create(Context context);

  /**
   * This Context holds five parts; Minecraft's also carries the block render dispatcher and the
   * resource manager, with getters for both.
   */
  class Context {
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemRenderer itemRenderer;
    private final ItemInHandRenderer itemInHandRenderer;
    private final EntityModelSet modelSet;
    private final Font font;

    public Context(EntityRenderDispatcher d, ItemRenderer ir, ItemInHandRenderer ih, EntityModelSet models, Font font) {
      this.entityRenderDispatcher = d;
      this.itemRenderer = ir;
      this.itemInHandRenderer = ih;
      this.modelSet = models;
      this.font = font;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }
    public EntityModelSet getModelSet() { return modelSet; }
    public ModelPart bakeLayer(ModelLayerLocation layer) { return modelSet.bakeLayer(layer); }
    public Font getFont() { return font; }

  }
}
