// Stand-in for Minecraft's MobEffect (net.minecraft.world.effect): a status effect type.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffect {
  private final MobEffectCategory category;
  private final int color;

  protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }
  public MobEffectCategory getCategory() { return category; }
  public int getColor() { return color; }
  public String getDescriptionId() {
    ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(this);
    return key == null ? "effect.unregistered" : "effect." + key.getNamespace() + "." + key.getPath();
  }
  /** B files read MobEffectInstance.getEffect() as a 1.21 Holder and call value(); here the effect is its own value. */
  public MobEffect value() { return this; }
  @Override public String toString() { return getDescriptionId(); }
}
