// Stand-in for Minecraft's EntityModel (net.minecraft.client.model): attack time, riding and young flags; animation set-up is the subclass's.
package net.minecraft.client.model;

import java.util.function.Function;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> extends Model {
  // Mojang and SRG names both exist (the mod writes them; the stand-in draws nothing)
  public float attackTime, f_102608_;
  public boolean riding, f_102609_;
  public boolean young, f_102610_;

  protected EntityModel() { this(RenderType::entityCutoutNoCull); }

  protected EntityModel(Function<ResourceLocation, RenderType> renderType) { super(renderType); }

  public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}
  public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partial) {}

  public void copyPropertiesTo(EntityModel<T> other) {
    other.attackTime = other.f_102608_ = f_102608_;
    other.riding = other.f_102609_ = f_102609_;
    other.young = other.f_102610_ = f_102610_;
  }

  // SRG names (1.20.1): the host calls these
  public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
  }
  public void m_6839_(T entity, float limbSwing, float limbSwingAmount, float partial) { prepareMobModel(entity, limbSwing, limbSwingAmount, partial); }
}
