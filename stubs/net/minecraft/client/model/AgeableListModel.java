// Stand-in for Minecraft's AgeableListModel (net.minecraft.client.model).
package net.minecraft.client.model;

import java.util.function.Function;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Lacks vanilla's head and body part lists and its scaling for young models.
 */
public abstract class AgeableListModel<E extends Entity> extends EntityModel<E> {
  protected AgeableListModel(Function<ResourceLocation, RenderType> renderType) { super(renderType); }
}
