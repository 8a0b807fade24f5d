// Stand-in for Minecraft's MobEffects (net.minecraft.world.effect): the vanilla effects the mod uses.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers only slowness, mining fatigue, nausea and invisibility, while the game's class holds
 * every vanilla effect.
 */
public class MobEffects {
  public static final MobEffect MOVEMENT_SLOWDOWN = register("slowness", MobEffectCategory.HARMFUL, 0x5A6C81);
  public static final MobEffect f_19597_ = MOVEMENT_SLOWDOWN;
  public static final MobEffect DIG_SLOWDOWN = register("mining_fatigue", MobEffectCategory.HARMFUL, 0x4A4217);
  public static final MobEffect f_19599_ = DIG_SLOWDOWN;
  public static final MobEffect CONFUSION = register("nausea", MobEffectCategory.HARMFUL, 0x551D4A);
  public static final MobEffect f_19604_ = CONFUSION;
  public static final MobEffect INVISIBILITY = register("invisibility", MobEffectCategory.BENEFICIAL, 0x7F8392);
  public static final MobEffect f_19609_ = INVISIBILITY;

  private static MobEffect register(String path, MobEffectCategory category, int color) {
    MobEffect e = new MobEffect(category, color);
    BuiltInRegistries.MOB_EFFECT.register(ResourceKey.create(Registries.MOB_EFFECT, new ResourceLocation("minecraft", path)), e);
    return e;
  }
}
