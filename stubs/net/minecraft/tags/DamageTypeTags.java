// Stand-in for Minecraft's DamageTypeTags (net.minecraft.tags): vanilla damage-type tag names (membership belongs to DamageSource/DamageType).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
  private DamageTypeTags() {}

  public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion");
  public static final TagKey<DamageType> IS_FALL = create("is_fall");
  public static final TagKey<DamageType> IS_FIRE = create("is_fire");
  public static final TagKey<DamageType> IS_DROWNING = create("is_drowning");
  public static final TagKey<DamageType> IS_FREEZING = create("is_freezing");
  public static final TagKey<DamageType> NO_KNOCKBACK = create("no_knockback");

  // SRG names (1.20.1) used by the mod; which tag each is, is read from the callers.
  public static final TagKey<DamageType> f_268415_ = IS_EXPLOSION;
  public static final TagKey<DamageType> f_268549_ = IS_FALL;
  public static final TagKey<DamageType> f_268745_ = IS_FIRE;
  public static final TagKey<DamageType> f_268419_ = IS_DROWNING;
  public static final TagKey<DamageType> f_268490_ = IS_FREEZING;
  public static final TagKey<DamageType> f_268725_ = NO_KNOCKBACK;

  private static TagKey<DamageType> create(String name) { return TagKey.create(Registries.DAMAGE_TYPE, new ResourceLocation(name)); }
}
